/*
 * Checks the downed state behind revive_system: fatalHit puts Steve at 1 health under a zombie's
 * hit, then each test ticks time, brings a teamed ally or an unteamed player close, or restarts
 * with other features.yml or totem.yml settings. Being downed is read from
 * DamageListener.isDowned, and a real death shows as the sword dropped into the world.
 */
package github.eremiyuh.riftforged.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import github.eremiyuh.riftforged.playerrpg.DamageListener;
import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

/** Feature revive_system: a fatal hit downs a player; an ally revives them, or they bleed out. */
class ReviveTest extends CombatTestBase {

    /**
     * Set by fatalHit, so each test calls it before using these, and again after every restart,
     * which leaves the old entities behind.
     */
    private Player steve;
    private LivingEntity zombie;

    /** Steve, holding a sword (and the off-hand item), at 1 health next to a zombie, which hits him. */
    private void fatalHit(ItemStack offHand) {
        steve = join("Steve");
        steve.getInventory().setItemInMainHand(new ItemStack(Material.IRON_SWORD));
        steve.getInventory().setItemInOffHand(offHand);
        steve.setHealth(1);
        // A zombie at x 1.5 with 20 health, close enough to land the hit.
        zombie = mob(EntityType.ZOMBIE, 1.5, 20);
        server.attack(zombie, steve);
    }

    private boolean droppedSword() {
        // An iron sword lying as an Item entity means Steve died and dropped his inventory.
        return steve.getWorld().getEntities().stream()
                .anyMatch(e -> e instanceof Item item && item.getItemStack().getType() == Material.IRON_SWORD);
    }

    @Test
    void anAllyNearbyRevivesADownedPlayer() {
        restartWith("features.yml", "revive_system: true\n");
        fatalHit(null);
        assertTrue(DamageListener.isDowned(steve.getUniqueId()), "down instead of dead");
        assertEquals(1, steve.getHealth());
        assertTrue(steve.hasPotionEffect(PotionEffectType.SLOWNESS));
        // A second zombie hit while downed leaves health at 1.
        server.attack(zombie, steve);
        assertEquals(1, steve.getHealth(), "a downed player takes no hits");

        Player alex = join("Alex");
        server.team(false, "Steve", "Alex");
        alex.teleport(steve.getLocation().add(2, 0, 0));
        // 100 ticks with the ally two blocks away complete the revive.
        tick(100);
        assertFalse(DamageListener.isDowned(steve.getUniqueId()));
        assertEquals(6, steve.getHealth(), "revive-health");
        assertFalse(steve.hasPotionEffect(PotionEffectType.SLOWNESS));
        assertTrue(messages(steve).contains("§aYou were revived by Alex!"));
        assertFalse(droppedSword());
    }

    @Test
    void aDownedPlayerAloneOrWithoutTheFeatureDies() {
        restartWith("features.yml", "revive_system: true\n");
        fatalHit(null);
        Player stranger = join("Alex");
        // Alex is not teamed with Steve, so standing a block away does not revive him.
        stranger.teleport(steve.getLocation().add(1, 0, 0));
        // 580 ticks are one second short of the 30-second bleed-out; the next 20 ticks finish it.
        tick(30 * 20 - 20);
        assertTrue(DamageListener.isDowned(steve.getUniqueId()), "no ally: still bleeding out");
        tick(20);
        assertFalse(DamageListener.isDowned(steve.getUniqueId()));
        assertTrue(droppedSword(), "bled out after bleed-out-seconds");

        // Restarts with the feature off; fatalHit rejoins Steve and spawns a new zombie.
        restartWith("features.yml", "revive_system: false\n");
        fatalHit(null);
        assertFalse(DamageListener.isDowned(steve.getUniqueId()));
        assertTrue(droppedSword(), "off: the fatal hit kills");
    }

    @Test
    void theTotemSettingsAreHonoured() {
        restartWith("features.yml", "revive_system: true\n");
        fatalHit(new ItemStack(Material.TOTEM_OF_UNDYING));
        // With the default totem settings, the held totem saves him before he is downed.
        assertFalse(DamageListener.isDowned(steve.getUniqueId()), "totem-saves-before-down: the held totem saves");
        assertEquals(Material.AIR, steve.getInventory().getItemInOffHand().getType(), "and is used up");

        // Only totem.yml is written; features.yml keeps revive_system on from the earlier restart.
        restartWith("totem.yml", "totem-saves-before-down: false\nrevive-seconds: 1\nrevive-health: 10\n");
        fatalHit(new ItemStack(Material.TOTEM_OF_UNDYING));
        assertTrue(DamageListener.isDowned(steve.getUniqueId()), "down, the totem kept");
        assertEquals(Material.TOTEM_OF_UNDYING, steve.getInventory().getItemInOffHand().getType());
        Player alex = join("Alex");
        server.team(false, "Steve", "Alex");
        alex.teleport(steve.getLocation().add(2, 0, 0));
        // 20 ticks are the one revive-second just configured.
        tick(20);
        assertFalse(DamageListener.isDowned(steve.getUniqueId()), "revived after revive-seconds");
        assertEquals(10, steve.getHealth(), "with revive-health");
    }
}
