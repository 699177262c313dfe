/*
 * Checks the damage-indicator feature: with the default features.yml no hologram appears; after a
 * restart with it on, a TextDisplay shows the rounded-up damage and is gone 50 ticks later.
 */
package github.eremiyuh.riftforged.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.junit.jupiter.api.Test;

/** Feature damage_indicators: a hologram shows the damage of a hit while it is on. */
class DamageIndicatorTest extends CombatTestBase {

    /**
     * Reads every TextDisplay in the first world as plain text, stripping crit stars and spaces so
     * a crit and a normal hit both compare as a bare number.
     */
    private List<String> holograms() {
        return server.plugin().getServer().getWorlds().get(0).getEntities().stream()
                .filter(e -> e instanceof TextDisplay)
                .map(e -> PlainTextComponentSerializer.plainText().serialize(((TextDisplay) e).text()))
                .map(text -> text.replace("✦", "").trim()) // a crit's stars
                .toList();
    }

    @Test
    void aHitShowsItsDamageOnlyWhileIndicatorsAreOn() {
        Player steve = join("Steve");
        LivingEntity zombie = mob(EntityType.ZOMBIE, 3.5, 100);
        server.attack(steve, zombie);
        assertEquals(List.of(), holograms(), "off by default");

        // The restart stops the server, so Steve rejoins and a fresh zombie is spawned.
        restartWith("features.yml", "damage_indicators: true\n");
        steve = join("Steve");
        zombie = mob(EntityType.ZOMBIE, 3.5, 100);
        server.attack(steve, zombie);
        // Damage is rounded up: a zombie left at 93.5 health shows "7".
        assertEquals(List.of(String.valueOf((int) Math.ceil(100 - zombie.getHealth()))), holograms());
        tick(50);
        assertEquals(List.of(), holograms(), "the hologram goes once its arc is done");
    }
}
