/*
 * Tests a summoned deviant's behaviour. A zombie deviant is bought, set to GUARDIAN behaviour with
 * the JUGGERNAUT preset and summoned with a right click, then moved by teleporting its master and
 * ticking. server.attack drives the combat. The combat listener keeps a target per deviant, looked
 * up by UUID, which is set when the master hits a mob or is hit by one; the following tick makes
 * it the mob's AI target. Damage is checked as the vanilla base plus the STR bonus from
 * VanillaAttributeSystem.
 */
package github.eremiyuh.riftforged.deviant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import github.eremiyuh.riftforged.playerrpg.VanillaAttributeSystem;

import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** A summoned deviant follows its master, takes up the master's fights, deals and takes RPG damage, spares its owner. */
class DeviantCombatTest extends DeviantTestBase {

    @Test
    void followsItsMasterAndFightsTheMastersTargetWithRpgDamage() {
        Player steve = join("Steve");
        state(steve).setLevel(50); // a pool of 10: STR 5, VIT 5
        buy(steve, DeviantType.ZOMBIE);
        setTraits(steve, DeviantBehavior.GUARDIAN, DeviantPreset.JUGGERNAUT);
        rightClick(steve);
        LivingEntity deviant = summoned(held(steve));

        steve.teleport(steve.getLocation().add(12, 0, 0));
        tick(1);
        // One tick after its master jumps 12 blocks away, the deviant must be within 3 blocks of
        // them.
        assertTrue(deviant.getLocation().distance(steve.getLocation()) <= 3, "follows: " + deviant.getLocation());

        // The target mob is spawned 30 blocks along x from where Steve started.
        LivingEntity husk = (LivingEntity) server.spawn(EntityType.ZOMBIE, 30.5, 65, 0.5);
        assertTrue(server.attack(steve, husk));
        // The listener records the target at the moment of the hit, before any tick passes.
        assertEquals(husk.getUniqueId(), DeviantRpgCombatListener.getDeviantTarget(deviant.getUniqueId()));
        tick(1);
        assertEquals(husk, ((Mob) deviant).getTarget());
        assertTrue(deviant.getLocation().distance(husk.getLocation()) <= 3, "closes in on its target");

        double before = husk.getHealth();
        assertTrue(server.attack(deviant, husk));
        // The expected damage is the vanilla base of 2 plus the STR bonus scaled for 5 points
        // against the cap value.
        double rpg = 2 + VanillaAttributeSystem.scaled(5, VanillaAttributeSystem.STR_GENERIC_DMG_AT_CAP);
        assertEquals(rpg, before - husk.getHealth(), 1e-6, "vanilla 2 plus the STR bonus");

        double own = deviant.getHealth();
        // The owner protection does not cover monsters; a hostile hit still lowers the deviant's
        // health.
        assertTrue(server.attack(husk, deviant), "a monster's hit lands on the deviant");
        assertTrue(deviant.getHealth() < own);
    }

    @Test
    void takesUpTheMastersAttackerAndNeverHurtsOrIsHurtByItsOwner() {
        Player steve = join("Steve");
        buy(steve, DeviantType.ZOMBIE);
        setTraits(steve, DeviantBehavior.GUARDIAN, DeviantPreset.JUGGERNAUT);
        rightClick(steve);
        LivingEntity deviant = summoned(held(steve));

        LivingEntity attacker = (LivingEntity) server.spawn(EntityType.SKELETON, 3.5, 65, 3.5);
        // Being hit is enough: the skeleton becomes the deviant's target without Steve striking
        // back.
        assertTrue(server.attack(attacker, steve));
        assertEquals(attacker.getUniqueId(), DeviantRpgCombatListener.getDeviantTarget(deviant.getUniqueId()));

        double owner = steve.getHealth();
        double own = deviant.getHealth();
        assertFalse(server.attack(deviant, steve), "the deviant never hurts its owner");
        assertFalse(server.attack(steve, deviant), "nor the owner it");
        // Both refused attacks leave health unchanged on each side.
        assertEquals(owner, steve.getHealth());
        assertEquals(own, deviant.getHealth());
        // The refused owner hit does not replace the target the skeleton set.
        assertEquals(attacker.getUniqueId(), DeviantRpgCombatListener.getDeviantTarget(deviant.getUniqueId()));
    }
}
