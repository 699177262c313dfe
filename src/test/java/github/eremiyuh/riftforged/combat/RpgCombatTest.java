/*
 * Checks DamageListener's stat maths with exact numbers: stones socketed at level 20 through
 * stones(), stat points set on the profile, and hits made with server.attack, server.shoot and
 * direct hurt calls. Each expectation is built from the server's base melee damage plus the flat
 * bonuses named in the assertion messages. Later assertions in a test subtract from the health
 * left by earlier ones. Extra attacks are checked two ticks after the hit and again later, to
 * prove there is a single replay.
 */
package github.eremiyuh.riftforged.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import github.eremiyuh.riftforged.playerrpg.RollableStat;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.ThrownPotion;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.inventory.ItemStack;
import org.bukkit.standin.EntityState;
import org.bukkit.standin.StandInServer;
import org.junit.jupiter.api.Test;

/** DamageListener: a player's hits and the hits they take follow their stats and stones. */
class RpgCombatTest extends CombatTestBase {

    private static final double EPS = 1e-6;

    @Test
    void meleeArrowAndSplashFollowStatsAndStones() {
        Player steve = join("Steve");
        profile(steve).setVDex(99);
        profile(steve).setVInt(99);
        steve.getInventory().setItemInMainHand(stones(new ItemStack(Material.IRON_SWORD), 20,
                RollableStat.MELEE_DAMAGE, RollableStat.HIT_RATE));
        steve.getEquipment().setHelmet(stones(new ItemStack(Material.IRON_HELMET), 20,
                RollableStat.RANGED_DAMAGE, RollableStat.SPLASH_DAMAGE));
        double base = StandInServer.<EntityState>state(steve).meleeDamage();
        LivingEntity zombie = mob(EntityType.ZOMBIE, 3.5, 500);

        server.attack(steve, zombie);
        // Each level-20 stone adds 6 here: base + 12.
        assertEquals(500 - (base + 6 + 6), zombie.getHealth(), EPS, "charged swing: + Melee Damage + Hit Rate stones");
        server.attack(steve, zombie, 0.3f);
        // Running total: the charged hit plus a quarter of base, the stones not applying to an
        // uncharged swing.
        assertEquals(500 - (base + 12) - base * 0.25, zombie.getHealth(), EPS, "uncharged swing: a quarter, no stones");

        double before = zombie.getHealth();
        steve.getInventory().setItemInMainHand(new ItemStack(Material.BOW));
        server.shoot(steve, zombie);
        // The arrow's 6, 10 from 99 DEX and 6 from the Ranged Damage stone on the helmet.
        assertEquals(before - (6 + 10 + 6), zombie.getHealth(), EPS, "arrow: + DEX bonus + Ranged Damage stone");

        before = zombie.getHealth();
        // A thrown potion with Steve as shooter, so the magic hurt below counts as Steve's splash.
        ThrownPotion potion = steve.getWorld().spawn(steve.getLocation(), ThrownPotion.class);
        potion.setShooter(steve);
        StandInServer.<EntityState>state(zombie).hurt(potion, 6, DamageCause.MAGIC);
        // 6 magic plus 10 from 99 INT plus 6 from the Splash Damage stone.
        assertEquals(before - (6 + 10 + 6), zombie.getHealth(), EPS, "splash: + INT bonus + Splash Damage stone");
    }

    @Test
    void critsLifestealAndExtraAttacksHappen() {
        Player steve = join("Steve");
        profile(steve).setVAgi(99);
        steve.getInventory().setItemInMainHand(stones(new ItemStack(Material.IRON_SWORD), 20,
                RollableStat.CRIT_CHANCE, RollableStat.CRIT_DAMAGE, RollableStat.LIFESTEAL));
        steve.getEquipment().setHelmet(stones(new ItemStack(Material.IRON_HELMET), 20, RollableStat.CRIT_CHANCE));
        steve.getEquipment().setChestplate(stones(new ItemStack(Material.IRON_CHESTPLATE), 20, RollableStat.CRIT_CHANCE));
        steve.getEquipment().setLeggings(stones(new ItemStack(Material.IRON_LEGGINGS), 20, RollableStat.CRIT_CHANCE));
        steve.getEquipment().setBoots(stones(new ItemStack(Material.IRON_BOOTS), 20, RollableStat.CRIT_CHANCE));
        steve.setHealth(5); // crit chance 10% + 5 x 20%; all points in AGI: one sure extra attack
        double base = StandInServer.<EntityState>state(steve).meleeDamage();
        LivingEntity zombie = mob(EntityType.ZOMBIE, 3.5, 500);

        server.attack(steve, zombie);
        // 4.8 is the level-20 Crit Damage stone.
        double hit = base + 4.8;
        assertEquals(500 - hit, zombie.getHealth(), EPS, "a sure crit adds the Crit Damage stone");
        // 40% of the hit is healed on top of the 5 health.
        assertEquals(5 + hit * 0.4, steve.getHealth(), EPS, "lifesteal heals 40% of the damage dealt");
        tick(2);
        // Two ticks later the extra attack has dealt the same hit again.
        assertEquals(500 - 2 * hit, zombie.getHealth(), EPS, "the extra attack replays the hit");
        tick(10);
        // Ten more ticks: still only two hits.
        assertEquals(500 - 2 * hit, zombie.getHealth(), EPS, "and only one");
    }

    @Test
    void defenceStonesAndIntReduceDamageTaken() {
        Player steve = join("Steve");
        profile(steve).setVInt(99);
        steve.getEquipment().setChestplate(stones(new ItemStack(Material.IRON_CHESTPLATE), 20,
                RollableStat.FLEE, RollableStat.DAMAGE_REDUCTION));
        LivingEntity zombie = mob(EntityType.ZOMBIE, 1.5, 20);
        // The zombie's raw melee damage, before Steve's defences.
        double zombieHit = StandInServer.<EntityState>state(zombie).meleeDamage();

        server.attack(zombie, steve);
        // One hit less 1.0 in all: 0.6 Flee and 0.4 Damage Reduction.
        assertEquals(20 - (zombieHit - 1.0), steve.getHealth(), EPS, "Flee 0.6 + Damage Reduction 0.4 off a hit");
        steve.setHealth(20);
        steve.damage(10);
        // damage() with no source keeps the full 10, the flat reduction needing an attacker.
        assertEquals(10, steve.getHealth(), EPS, "no flat reduction without an attacker");
        steve.setHealth(20);
        StandInServer.<EntityState>state(steve).hurt(null, 10, DamageCause.MAGIC);
        // 10 magic minus 20% is 8, leaving 12.
        assertEquals(12, steve.getHealth(), EPS, "99 INT takes 20% off magic damage");
    }

    @Test
    void anExtraAttackOnAPlayerTakesTheirDefenceOffOnlyOnce() {
        Player steve = join("Steve");
        Player alex = join("Alex");
        steve.getAttribute(Attribute.MAX_HEALTH).setBaseValue(100);
        steve.setHealth(100);
        steve.getEquipment().setChestplate(stones(new ItemStack(Material.IRON_CHESTPLATE), 20,
                RollableStat.FLEE, RollableStat.DAMAGE_REDUCTION));
        profile(alex).setVAgi(99); // all points in AGI: one sure extra attack
        alex.getAttribute(Attribute.ATTACK_DAMAGE).setBaseValue(10);

        server.attack(alex, steve);
        // The first hit is measured rather than computed, so the check does not depend on the
        // defence formula; the replay must deal exactly as much again.
        double hit = 100 - steve.getHealth();
        tick(2);
        assertEquals(100 - 2 * hit, steve.getHealth(), EPS, "the replay deals what the hit dealt");
    }
}
