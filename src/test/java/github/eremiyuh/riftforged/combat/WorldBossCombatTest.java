/*
 * Checks that hits on a boss made by worldBoss() feed its damage report, threat, boss bar and
 * attacker list. A boss's death must drop one gear piece and one elytra, where an ordinary mob of
 * the same type drops nothing.
 */
package github.eremiyuh.riftforged.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import github.eremiyuh.riftforged.playerrpg.WorldBossDamageTracker;
import github.eremiyuh.riftforged.playerrpg.WorldBossGearDropTable;
import github.eremiyuh.riftforged.playerrpg.WorldBossThreatTracker;
import github.eremiyuh.riftforged.utils.GearRegistry;
import java.util.List;
import org.bukkit.Material;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.standin.Stand;
import org.junit.jupiter.api.Test;

/** World bosses in combat: hits are tracked (DamageListener), a death drops gear and an elytra (DeadMobListener). */
class WorldBossCombatTest extends CombatTestBase {

    @Test
    void hitsOnAWorldBossAreTrackedAndItsBarFollowsItsHealth() {
        Player steve = join("Steve");
        Monster boss = worldBoss(EntityType.ZOMBIE, 200);
        // The newest bar, the one worldBoss just registered.
        BossBar bar = server.bossBars.get(server.bossBars.size() - 1);

        server.attack(steve, boss);
        server.attack(steve, boss);
        double dealt = 200 - boss.getHealth();
        assertTrue(dealt > 0);
        // Steve is the only attacker, so his line carries all the damage dealt and 100.0.
        assertEquals(List.of(new WorldBossDamageTracker.ReportLine("Steve", dealt, 100.0)),
                WorldBossDamageTracker.buildReport(boss));
        assertEquals(steve, WorldBossThreatTracker.getValidThreat(boss, System.currentTimeMillis()));
        // Progress is health over the 200 maximum.
        assertEquals(boss.getHealth() / 200, Stand.<Double>prop(bar, "Progress"), 1e-9);
        assertEquals(List.of("Steve"), boss.getMetadata("attackerList").get(0).value());
    }

    private List<ItemStack> drops(LivingEntity near) {
        // Items lying within one block of the entity, so the drops of the two witches, three
        // blocks apart, stay separate.
        return near.getWorld().getEntities().stream()
                .filter(e -> e instanceof Item && e.getLocation().distance(near.getLocation()) < 1)
                .map(e -> ((Item) e).getItemStack()).toList();
    }

    @Test
    void aWorldBossDropsOneGearPieceAndOneElytraOrdinaryMobsNothing() {
        Player steve = join("Steve");
        // With 1 health, one hit kills.
        LivingEntity witch = mob(EntityType.WITCH, 6.5, 1);
        server.attack(steve, witch);
        assertTrue(witch.isDead());
        assertEquals(List.of(), drops(witch), "an ordinary witch");

        Monster boss = worldBoss(EntityType.WITCH, 1);
        server.attack(steve, boss);
        List<ItemStack> drops = drops(boss);
        // Exactly two items, the gear piece listed first and the elytra second.
        assertEquals(2, drops.size(), drops.toString());
        List<String> pool = WorldBossGearDropTable.getDrops(EntityType.WITCH).stream().map(GearRegistry::getGearId).toList();
        assertTrue(pool.contains(GearRegistry.getGearId(drops.get(0))), "a piece of the witch's gear table");
        assertEquals(Material.ELYTRA, drops.get(1).getType(), "an elytra of its elytra table");
    }
}
