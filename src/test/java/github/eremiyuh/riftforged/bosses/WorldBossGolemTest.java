package github.eremiyuh.riftforged.bosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.attribute.Attribute;
import org.bukkit.entity.IronGolem;
import org.bukkit.entity.Zombie;
import org.junit.jupiter.api.Test;

/** Iron-golem punishment: a world boss strikes back at a golem that hit it, once per cooldown. */
class WorldBossGolemTest extends WorldBossTestBase {

    @Test
    void aGolemThatAttacksABossIsPunishedAtMostOncePerCooldown() {
        tankyPlayer();
        Zombie boss = boss(Zombie.class);
        IronGolem golem = player.getWorld().spawn(boss.getLocation().add(2, 0, 0), IronGolem.class);
        golem.getAttribute(Attribute.MAX_HEALTH).setBaseValue(100);
        golem.setHealth(100);

        server.attack(golem, boss);
        tick(20);
        double punished = golem.getHealth();
        assertTrue(punished < 100);

        server.attack(golem, boss); // within the 5 s cooldown
        tick(40);
        assertEquals(punished, golem.getHealth());
    }
}
