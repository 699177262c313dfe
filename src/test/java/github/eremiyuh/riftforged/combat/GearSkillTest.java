/*
 * Drives GearSkillListener through the server: right-clicks are sent as raw PlayerInteractEvents,
 * attacks and shots go through server.attack and server.shoot, and time passes through tick and
 * walk. Each test equips one weapon or armour set, then checks health, potion effects or
 * attributes after exact steps. These include a cooldown blocking a second trigger, and charges,
 * stacks and shields ending when the item leaves the hand or a window runs out. Expected damage is
 * built on the server's base melee damage and compared within EPS.
 */
package github.eremiyuh.riftforged.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import github.eremiyuh.riftforged.utils.ItemUtils;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.standin.EntityState;
import org.bukkit.standin.PlayerState;
import org.bukkit.standin.StandInServer;
import org.junit.jupiter.api.Test;

/** GearSkillListener: melee skills, bow novas, right-click actives and armour passives. */
class GearSkillTest extends CombatTestBase {

    private static final double EPS = 1e-6;

    /**
     * Fires the interact event straight to listeners with the current main-hand item and no
     * clicked block or face.
     */
    private void rightClick(Player player) {
        server.callEvent(new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR,
                player.getInventory().getItemInMainHand(), null, null, EquipmentSlot.HAND));
    }

    @Test
    void aChargedHitFiresTheWeaponsMeleeSkill() {
        Player steve = join("Steve");
        steve.getInventory().setItemInMainHand(ItemUtils.getBlackSaber());
        // Read before any hit: the base melee damage the expectations below build on.
        double base = StandInServer.<EntityState>state(steve).meleeDamage();
        LivingEntity zombie = mob(EntityType.ZOMBIE, 3.5, 500);
        rightClick(steve); // starts the buff

        // Attack strength 0.3 counts as uncharged: a quarter of base damage and no skill.
        server.attack(steve, zombie, 0.3f);
        assertEquals(500 - base * 0.25, zombie.getHealth(), EPS, "an uncharged hit fires no skill");
        assertFalse(zombie.hasPotionEffect(PotionEffectType.BLINDNESS));
        server.attack(steve, zombie);
        // The charged hit deals base plus the skill's 16, on top of the earlier quarter hit.
        assertEquals(500 - base * 0.25 - (base + 16), zombie.getHealth(), EPS, "a charged hit: +16");
        assertTrue(zombie.hasPotionEffect(PotionEffectType.BLINDNESS));
    }

    @Test
    void aRightClickActiveFiresThenWaitsForItsCooldown() {
        Player steve = join("Steve");
        steve.getInventory().setItemInMainHand(ItemUtils.getDragonSlayer());
        // Spawned at z 4.5 instead of through mob(), so the zombie stands ahead of the player
        // where the slash reaches.
        LivingEntity ahead = (LivingEntity) server.spawn(EntityType.ZOMBIE, 0.5, 65, 4.5);
        ahead.getAttribute(org.bukkit.attribute.Attribute.MAX_HEALTH).setBaseValue(500);
        ahead.setHealth(500);

        rightClick(steve);
        double afterSlash = ahead.getHealth();
        assertTrue(afterSlash < 500, "the slash hits the zombie ahead");
        rightClick(steve);
        // Compared exactly: a second click within the cooldown leaves health unchanged.
        assertEquals(afterSlash, ahead.getHealth(), "on cooldown: the next click does nothing");
    }

    @Test
    void aBowsNovaFiresOnImpact() {
        Player steve = join("Steve");
        steve.getInventory().setItemInMainHand(ItemUtils.getRieslingCrossBow());
        LivingEntity target = mob(EntityType.ZOMBIE, 3.5, 500);
        // Three blocks past the target, close to the impact but not the shot's target.
        LivingEntity near = mob(EntityType.ZOMBIE, 6.5, 500);

        server.shoot(steve, target);
        // 470 means the nova dealt 30 to the bystander.
        assertEquals(470, near.getHealth(), EPS, "the freezing nova hits what stands near the impact");
        assertTrue(near.hasPotionEffect(PotionEffectType.SLOWNESS));
        // Shot again with no ticks in between, so the cooldown is still running.
        server.shoot(steve, target);
        assertEquals(470, near.getHealth(), EPS, "the next nova waits for the cooldown");
    }

    @Test
    void theArmourScanGivesSetPassivesAndTheSetsBossHitStrengthHasItsOwnPulse() {
        Player steve = join("Steve");
        steve.getEquipment().setHelmet(ItemUtils.getDragHelm());
        steve.getEquipment().setChestplate(ItemUtils.getDragChest());
        steve.getEquipment().setLeggings(ItemUtils.getDragLeg());
        steve.getEquipment().setBoots(ItemUtils.getDragBoots());
        // One second of ticks lets the per-second armour scan run and grant the absorption.
        tick(20);
        assertEquals(4, steve.getAbsorptionAmount(), EPS, "dragonhide_ward's absorption on the per-second scan");

        // Spawned right after the scan, so its hit arrives just after the chest's pulse has run.
        LivingEntity boss = mob(EntityType.ZOMBIE, 1.5, 100);
        server.attack(boss, steve);
        assertTrue(steve.hasPotionEffect(PotionEffectType.STRENGTH),
                "hit by a boss: the set's Strength, though the chest's pulse has just run");
    }

    @Test
    void wolfbladeStacksFallAwayOnceTheirWindowHasPassed() throws InterruptedException {
        Player steve = join("Steve");
        steve.getInventory().setItemInMainHand(ItemUtils.getZtWolfblade());
        LivingEntity zombie = mob(EntityType.ZOMBIE, 3.5, 500);
        // Four hits, but the cap is three stacks, so Speed amplifier 2.
        for (int i = 0; i < 4; i++) server.attack(steve, zombie);
        assertEquals(2, steve.getPotionEffect(PotionEffectType.SPEED).getAmplifier(), "three stacks at most");

        // Real time must pass because the stack window is not aged by ticks; the extra 100 ms
        // keeps the check clear of the four-second edge.
        Thread.sleep(4_100); // the 4-second stack window at refine 0
        tick(80);
        server.attack(steve, zombie);
        // Amplifier 0 is a single stack: the old three were dropped.
        assertEquals(0, steve.getPotionEffect(PotionEffectType.SPEED).getAmplifier(), "a new window starts at one stack");
    }

    @Test
    void theStillnessShieldEndsOnceTheSwordLeavesTheHand() {
        Player steve = join("Steve");
        // Baseline knockback resistance, taken before the sword is held.
        double before = steve.getAttribute(Attribute.KNOCKBACK_RESISTANCE).getValue();
        steve.getInventory().setItemInMainHand(ItemUtils.getZtYamato());
        tick(30);
        // Holding still for 30 ticks adds 1 knockback resistance.
        assertEquals(before + 1, steve.getAttribute(Attribute.KNOCKBACK_RESISTANCE).getValue(), EPS, "still: immune");

        steve.getInventory().setItem(1, new ItemStack(Material.IRON_SWORD));
        // Selecting slot 1 puts the iron sword in the hand; 60 ticks later the bonus is gone.
        StandInServer.<PlayerState>state(steve).selectSlot(1);
        tick(60);
        assertEquals(before, steve.getAttribute(Attribute.KNOCKBACK_RESISTANCE).getValue(), EPS);
    }

    @Test
    void aHoldChargesProgressEndsOnceTheWeaponLeavesTheHand() {
        Player steve = join("Steve");
        PlayerState state = StandInServer.state(steve);
        LivingEntity zombie = mob(EntityType.ZOMBIE, 3.5, 500);
        steve.getInventory().setItemInMainHand(ItemUtils.getCreationWeaver());
        steve.getInventory().setItem(1, new ItemStack(Material.IRON_SWORD));
        // 40 moving ticks with the weaver held, then 40 with the sword in hand.
        walk(steve, 40);
        state.selectSlot(1);
        walk(steve, 40);
        state.selectSlot(0);
        // After switching back, 21 ticks: with the first 40 kept this would make 61 and charge, so
        // no Regeneration proves the switch reset it.
        walk(steve, 21);
        server.attack(steve, zombie);
        assertFalse(steve.hasPotionEffect(PotionEffectType.REGENERATION), "the switch discarded the progress");
        // Another 40 makes 61 moving ticks since the switch back, past the 60 needed.
        walk(steve, 40);
        server.attack(steve, zombie);
        assertTrue(steve.hasPotionEffect(PotionEffectType.REGENERATION), "charged after 60 moving ticks");
    }

    @Test
    void aHoldChargeKeepsBuildingAfterThePlayerChangesWorld() {
        Player steve = join("Steve");
        steve.getInventory().setItemInMainHand(ItemUtils.getCreationWeaver());
        walk(steve, 10);
        World elsewhere = server.createWorld(new WorldCreator("elsewhere"));
        steve.teleport(elsewhere.getSpawnLocation());
        LivingEntity zombie = (LivingEntity) elsewhere.spawnEntity(elsewhere.getSpawnLocation().add(3, 0, 0), EntityType.ZOMBIE);
        // 70 moving ticks in the new world alone exceed the 60 needed; the zombie spawned there is
        // the target.
        walk(steve, 70);
        server.attack(steve, zombie);
        assertTrue(steve.hasPotionEffect(PotionEffectType.REGENERATION), "charged by walking in the new world");
    }

    @Test
    void aFrostFieldKeepsHittingMonstersAfterItsCasterLeavesTheWorld() {
        Player steve = join("Steve");
        steve.getInventory().setItemInMainHand(ItemUtils.getZtBlueRose());
        LivingEntity zombie = mob(EntityType.ZOMBIE, 3.5, 500);
        // Casts the frost field, then moves the caster to another world while the zombie stays in
        // it.
        rightClick(steve);
        steve.teleport(server.createWorld(new WorldCreator("elsewhere")).getSpawnLocation());
        tick(20);
        assertTrue(zombie.getHealth() < 500, "the field still hits the zombie in it");
        // 220 ticks in all since the cast; the health read here is final.
        tick(200);
        double ended = zombie.getHealth();
        // 40 more ticks with no damage prove the field has ended.
        tick(40);
        assertEquals(ended, zombie.getHealth(), EPS, "the field has ended after ten seconds");
    }

    /**
     * Moves the player half a block along z and back on alternate ticks, so they count as moving
     * while staying in place; after an even count they are back where they started.
     */
    private void walk(Player player, int ticks) {
        for (int i = 0; i < ticks; i++) {
            player.teleport(player.getLocation().add(0, 0, i % 2 == 0 ? 0.5 : -0.5));
            tick(1);
        }
    }

    @Test
    void aDodgedHitAppliesNoneOfTheAttackersOnHitSkill() {
        Player steve = join("Steve");
        Player alex = join("Alex");
        // The full fox set gives Steve the dodge chance these hits test.
        steve.getEquipment().setHelmet(ItemUtils.getFoxHelmet());
        steve.getEquipment().setChestplate(ItemUtils.getFoxChestPlate());
        steve.getEquipment().setLeggings(ItemUtils.getFoxLeggings());
        steve.getEquipment().setBoots(ItemUtils.getFoxBoots());
        alex.getInventory().setItemInMainHand(ItemUtils.getIceWhisper());
        int dodged = 0;
        // Up to 500 hits until five dodges; the final assertion fails if fewer than five come.
        for (int hit = 0; hit < 500 && dodged < 5; hit++) {
            // Cleared and healed each round, so Weakness or damage from the previous round cannot
            // carry into this check.
            steve.removePotionEffect(PotionEffectType.WEAKNESS);
            steve.setHealth(steve.getAttribute(Attribute.MAX_HEALTH).getValue());
            // attack returns whether the hit landed rather than being dodged.
            boolean landed = server.attack(alex, steve);
            assertEquals(landed, steve.hasPotionEffect(PotionEffectType.WEAKNESS), "Weakness V only on a landed hit");
            if (!landed) dodged++;
        }
        assertEquals(5, dodged);
    }
}
