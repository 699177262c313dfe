/*
 * Decides whether a wielder's gear skill would fire right now, and runs the timed buffs and area
 * slashes of several gear pieces. The ready checks read the main-hand gear id and branch on it,
 * consulting per-wielder state maps such as cooldowns, buff end times, charge mode, marks, hit
 * counters and stillness ticks. Both checks memoise their answer in one cache keyed only by
 * wielder. Timed buffs are stamped into buffActiveUntil and cleared by a scheduled task, which
 * then starts the gear's cooldown. The slash methods play sound and particles, filter nearby
 * living entities by shape and relation, and then call the shared skill-damage routine.
 */
package github.eremiyuh.riftforged.playerrpg;

import github.eremiyuh.riftforged.Riftforged;
import github.eremiyuh.riftforged.deviant.DeviantEntityListener;
import github.eremiyuh.riftforged.utils.GearFxUtils;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

public class GearSkillListener implements Listener {

    /**
     * Owner of the delayed buff-end tasks and of the lingering particle effect, so both are tied
     * to this plugin's scheduler.
     */
    private final Riftforged plugin;
    // Per-player, per-gear cooldowns.
    private final Map<UUID, Map<String, Long>> cooldowns = new HashMap<>();

    // Per-wielder cache of the "would this swing fire / can this shot fire" predicate,
    // shared by the melee and ranged checks.
    private final Map<UUID, Boolean> swingGearReadyCache = new HashMap<>();

    // ── Stateful buff / charge skills ──────────────────────────────────────
    /** Mythic Blade / Creation Weaver: gear id currently in "charged" mode per player. */
    private final Map<UUID, String> chargedGear = new HashMap<>();
    /** Assassination Bow: target id -> mark expiry ms. */
    private final Map<UUID, Long> markExpiry = new HashMap<>();
    /** Assassination Bow: target id -> player id whose arrow currently marked them. */
    private final Map<UUID, UUID> markedBy = new HashMap<>();
    /** Rebellion (Dante's Awakening): player -> hit counter; every 4th hit procs. */
    private final Map<UUID, Integer> rebellionHitCount = new HashMap<>();
    /** Death Bringer: wielders whose next swing is empowered. */
    private final Set<UUID> reaperEmpowered = new HashSet<>();
    /** Grim Mark: target id -> wielder that marked them. */
    private final Map<UUID, UUID> grimMarkedBy = new HashMap<>();
    /** Grim Mark: target id -> mark expiry ms. */
    private final Map<UUID, Long> grimMarkExpiry = new HashMap<>();
    /** Yamato: per-player stillness ticks; 100 ticks arm the charged swing. */
    private final Map<UUID, Integer> stillnessTicks = new HashMap<>();
    /** Murasama: NPC wielders whose next swing is armed for a burst. */
    private final Set<UUID> frenzyBurstArmed = new HashSet<>();
    /** Active timed buffs: wielder -> gearId -> buff-end timestamp ms. */
    private final Map<UUID, Map<String, Long>> buffActiveUntil = new HashMap<>();
    /**
     * Set to true for players when the Bloodthirst stance activates.
     */
    private final Map<UUID, Boolean> chargeRelevantCache = new HashMap<>();

    /**
     * Returns true if the wielder's main-hand gear would produce its special melee swing if they
     * attacked right now. The answer is cached per wielder in {@link #swingGearReadyCache}.
     *
     * <p>Proc-based gear calls {@link #procRoll} here, so the answer is a prediction that may
     * differ from the roll made on the actual swing.
     */
    public boolean isMeleeGearSkillReady(LivingEntity wielder, LivingEntity target) {
        // Once a wielder has an entry, it is returned without recomputing and the target argument
        // is ignored. A ranged check that ran first for the same wielder therefore also decides
        // this melee answer.
        return swingGearReadyCache.computeIfAbsent(wielder.getUniqueId(),
                k -> computeMeleeGearSkillReady(wielder, target));
    }

    private boolean computeMeleeGearSkillReady(LivingEntity wielder, LivingEntity target) {
        String gearId = mainHand(wielder);
        // No recognised main-hand gear id means no skill, so the result is false.
        if (gearId == null) return false;
        boolean isPlayer = wielder instanceof Player;
        UUID wid = wielder.getUniqueId();
        return switch (gearId) {
            // Players fire only while their charged mode holds this exact gear id. Non-player
            // wielders always qualify.
            case "creation_weaver", "mythic_blade" ->
                    !isPlayer || gearId.equals(chargedGear.get(wid));
            case "ztbow_wolfblade", "ztbow_bloodvein", "ztbow_demonic_greatsword",
                 "flamatic_katana", "ztbow_lumberjack", "ztbow_holy_sword" -> true;
            // True when the wielder has any cooldown entry at all, for any gear, not only for this
            // one. A missing or empty map counts as false.
            case "ztbow_infinity" -> {
                Map<String, Long> m = cooldowns.get(wid);
                yield m != null && !m.isEmpty();
            }
            case "dark_blade" -> isBuffActive(wielder, gearId);
            case "ztbow_dante" -> isBuffActive(wielder, gearId);
            case "herosword" -> isBuffActive(wielder, gearId);
            // These fire only for non-player wielders that are off cooldown, so a player wielder
            // always gets false here.
            case "dragon_slaying_blade", "creation_splitter", "cyber_katana",
                 "toxic_long_sword" -> !isPlayer && !isOnCooldown(wielder, gearId);
            case "ztbow_blue_rose" -> !isPlayer && !isOnCooldown(wielder, gearId);
            case "ztbow_holy_greatsword" -> !isOnCooldown(wielder, gearId);
            case "ztbow_golden_splitter" -> false;
            case "ztbow_bloodthirst" -> isBuffActive(wielder, gearId);
            // 5 * 20 is 100 ticks, which is five seconds at 20 ticks per second. A player with 99
            // stillness ticks gets false and one with 100 gets true. Non-player wielders use the
            // cooldown instead.
            case "ztbow_yamato" -> isPlayer
                    ? stillnessTicks.getOrDefault(wid, 0) >= 5 * 20
                    : !isOnCooldown(wielder, gearId);
            case "ztbow_death_bringer" -> reaperEmpowered.contains(wid);
            case "murasama" -> isPlayer
                    ? isBuffActive(wielder, gearId)
                    : frenzyBurstArmed.contains(wid);
            // Fires only while the target is above 30% health. A missing max-health attribute
            // gives 0, which returns false and also avoids dividing by zero. For example, 12 of 40
            // HP is exactly 30.0 and gives false, while 13 of 40 is 32.5 and gives true.
            case "ztbow_corrupted_greatsword" -> {
                if (target == null) yield false;
                AttributeInstance maxHpAttr = target.getAttribute(Attribute.MAX_HEALTH);
                double maxHp = maxHpAttr != null ? maxHpAttr.getValue() : 0;
                yield maxHp > 0 && (100.0 * target.getHealth() / maxHp) > 30.0;
            }
            // toWielder points from the target to the wielder. A dot product near -1 means the
            // wielder is opposite the way the target faces.
            case "ztbow_dagger" -> {
                if (target == null) yield false;
                Vector toWielder = wielder.getLocation().toVector()
                        .subtract(target.getLocation().toVector()).setY(0);
                Vector targetFacing = target.getLocation().getDirection().setY(0);
                // dot <= 0.2: the wielder stands roughly behind the target.
                if (toWielder.lengthSquared() < 0.0001 || targetFacing.lengthSquared() < 0.0001) yield false;
                // Example: the target faces +Z and the wielder stands at -Z, so the dot is -1 and
                // the check passes. A wielder directly in front gives 1 and fails. A wielder at
                // 90° to the side gives 0, which still passes the 0.2 limit.
                yield toWielder.normalize().dot(targetFacing.normalize()) <= 0.2;
            }
            // Predicts the hit that is about to land. With 3 hits counted, (3 + 1) % 4 is 0, so
            // the swing is ready. With 4 hits counted it is (4 + 1) % 4 = 1, so it is not.
            case "ztbow_danteawk" ->
                    ((rebellionHitCount.getOrDefault(wid, 0)) + 1) % 4 == 0;
            // Chance gear compares the value from procRoll against a threshold here. The actual
            // swing makes its own roll.
            case "ztbow_demonic_sword" ->
                    procRoll(wielder) < 0.15;
            case "ztbow_ender_blade" ->
                    target != null && procRoll(wielder) < 0.12;
            case "ztbow_grim" -> {
                if (target == null) yield false;
                UUID tid = target.getUniqueId();
                // A missing expiry defaults to 0, so a target with no mark entry always counts as
                // expired.
                boolean markedByThisPlayer = wid.equals(grimMarkedBy.get(tid))
                        && grimMarkExpiry.getOrDefault(tid, 0L) > System.currentTimeMillis();
                // A live mark from this wielder guarantees the skill. Without one, it falls back
                // to a 0.2 threshold on procRoll.
                yield markedByThisPlayer || procRoll(wielder) < 0.2;
            }
            case "ztbow_royal_slash" ->
                    procRoll(wielder) < 0.12;
            case "stars_edge" ->
                    procRoll(wielder) < 0.3;
            // Gear ids not listed here never report a ready melee skill.
            default -> false;
        };
    }

    /**
     * Ranged half of the check: would firing the held bow / crossbow trigger its gear skill?
     * Shares {@link #swingGearReadyCache} with the melee check.
     */
    public boolean isRangedGearSkillReady(LivingEntity wielder, LivingEntity target) {
        // Uses the same cache as the melee check, so whichever check runs first for a wielder
        // fixes the answer for both.
        return swingGearReadyCache.computeIfAbsent(wielder.getUniqueId(),
                k -> computeRangedGearSkillReady(wielder, target));
    }

    private boolean computeRangedGearSkillReady(LivingEntity wielder, LivingEntity target) {
        String gearId = mainHand(wielder);
        if (gearId == null) return false;
        return switch (gearId) {
            // Players must hold the draw fully, with a fraction of at least 1.0. Non-player
            // wielders use the cooldown instead.
            case "thundering_pulse", "composite_bow" -> wielder instanceof Player p
                    ? rangedHoldFraction(p, gearId) >= 1.0f
                    : !isOnCooldown(wielder, gearId);
            case "riesling_crossbow", "netherite_crossbow" ->
                    !isOnCooldown(wielder, gearId);
            // Needs a target that this same wielder marked and whose mark has not expired. Only
            // after that does the draw or cooldown test apply.
            case "assassination_bow" -> {
                if (target == null) yield false;
                UUID tid = target.getUniqueId();
                boolean markedByThisPlayer = wielder.getUniqueId().equals(markedBy.get(tid))
                        && markExpiry.getOrDefault(tid, 0L) > System.currentTimeMillis();
                if (!markedByThisPlayer) yield false;
                yield wielder instanceof Player p
                        ? rangedHoldFraction(p, gearId) >= 1.0f
                        : !isOnCooldown(wielder, gearId);
            }
            // A half draw is enough here: a fraction of 0.5 passes.
            case "ztbow_daedric" -> wielder instanceof Player p
                    ? rangedHoldFraction(p, gearId) >= 0.5f
                    : !isOnCooldown(wielder, gearId);
            default -> false;
        };
    }

    /**
     * Melee damage for skills: the attack damage attribute (1 if absent) plus a Sharpness
     * bonus read from the main-hand item's enchantments.
     */
    private double safeAttackDamage(LivingEntity entity) {
        // getEnchantmentLevel returns 0 when the enchantment is absent, so Sharpness adds nothing
        // then. For example, a base of 7 with Sharpness III gives 7 + 0.5 * 3 + 0.5 = 9.0.
        AttributeInstance attr = entity.getAttribute(Attribute.ATTACK_DAMAGE);
        double base = attr != null ? attr.getValue() : 1;
        EntityEquipment equipment = entity.getEquipment();
        ItemStack weapon = equipment != null ? equipment.getItemInMainHand() : null;
        if (weapon != null) {
            int sharpness = weapon.getEnchantmentLevel(Enchantment.SHARPNESS);
            if (sharpness > 0) base += 0.5 * sharpness + 0.5;
        }
        return base;
    }

    // ── Buff / charge helpers ──────────────────────────────────────────────

    private boolean isBuffActive(LivingEntity wielder, String gearId) {
        // A missing map or a missing gear entry defaults to 0, which reads as inactive.
        Map<String, Long> m = buffActiveUntil.get(wielder.getUniqueId());
        return m != null && m.getOrDefault(gearId, 0L) > System.currentTimeMillis();
    }

    /**
     * A repeat call overwrites the end timestamp and schedules a further end task of its own. The
     * delay buffMs / 50 converts milliseconds to ticks at 50 ms per tick, so 10 000 ms becomes 200
     * ticks.
     */
    private void activateTimedBuff(LivingEntity wielder, String gearId,
                                   long buffMs, double cooldownAfterSeconds) {
        buffActiveUntil.computeIfAbsent(wielder.getUniqueId(), k -> new HashMap<>())
                .put(gearId, System.currentTimeMillis() + buffMs);
        // When the buff ends: clear it, play the end FX and start the cooldown.
        new BukkitRunnable() {
            @Override public void run() {
                Map<String, Long> m = buffActiveUntil.get(wielder.getUniqueId());
                if (m != null) m.remove(gearId);
                // The effects play only for a wielder still in the world, but the buff entry is
                // cleared and the cooldown is set either way.
                if (wielder.isValid()) {
                    wielder.getWorld().playSound(wielder.getLocation(),
                            Sound.BLOCK_BEACON_DEACTIVATE, 0.35f, 1.0f);
                    wielder.getWorld().spawnParticle(Particle.SMOKE,
                            wielder.getLocation().add(0, 1.0, 0), 15, 0.3, 0.5, 0.3, 0.02);
                }
                // The cooldown only starts when the buff ends, so total downtime runs buff plus
                // cooldown. For this sword that is 10 s + 20 s = 30 s between activations.
                setCooldown(wielder, gearId, cooldownAfterSeconds);
            }
        }.runTaskLater(plugin, buffMs / 50L);
    }

    // ── Individual gear FX ─────────────────────────────────────────────────

    private void activateBuffSword(LivingEntity wielder, String gearId) {
        World world = wielder.getWorld();
        // 10 s buff followed by a 20 s cooldown.
        activateTimedBuff(wielder, gearId, 10_000L, 20.0);
        world.playSound(wielder.getLocation(), Sound.ENTITY_ENDERMAN_SCREAM,  0.6f, 0.6f);
        world.playSound(wielder.getLocation(), Sound.BLOCK_SCULK_CATALYST_BLOOM, 0.7f, 0.8f);
        world.playSound(wielder.getLocation(), Sound.ENTITY_WITHER_AMBIENT,   0.4f, 1.4f);
        // Ink burst plus an outward smoke ring around the wielder.
        world.spawnParticle(Particle.SQUID_INK, wielder.getLocation().add(0, 1.0, 0),
                40, 0.4, 0.6, 0.4, 0.05);
        // Sixteen points spiral outward. The angle steps by 22.5° and the radius grows from 0.5
        // toward 2.0. At ring 8 the angle is π and the radius is 1.25.
        for (int ring = 0; ring < 16; ring++) {
            double angle = (double) ring / 16 * Math.PI * 2;
            double radius = 0.5 + ((double) ring / 16) * 1.5;
            Location p = wielder.getLocation().add(
                    Math.cos(angle) * radius, 1.0, Math.sin(angle) * radius);
            world.spawnParticle(Particle.SMOKE, p, 1, 0, 0, 0, 0);
        }
        world.spawnParticle(Particle.DRAGON_BREATH,
                wielder.getLocation().add(0, 1.0, 0), 10, 0.4, 0.5, 0.4, 0.01, 1.0f);
        // Lingering ink wisps on the wielder.
        GearFxUtils.lingerOnEntity(plugin, wielder, Particle.SQUID_INK,
                3, 0.3, 0.5, 0.3, 4L, 200L);
    }

    private void activateBloodthirstStance(LivingEntity wielder, String gearId) {
        World world = wielder.getWorld();
        // 30 s stance followed by a 30 s cooldown.
        activateTimedBuff(wielder, gearId, 30_000L, 30.0);
        if (wielder instanceof Player p) chargeRelevantCache.put(p.getUniqueId(), true);
        // Crimson burst on activation.
        world.spawnParticle(Particle.DUST,
                wielder.getLocation().add(0, 1.0, 0), 30, 0.3, 0.5, 0.3, 0.0,
                new Particle.DustOptions(Color.fromRGB(150, 0, 40), 1.3f));
        world.spawnParticle(Particle.CRIMSON_SPORE,
                wielder.getLocation().add(0, 1.0, 0), 15, 0.4, 0.6, 0.4, 0.02);
        world.playSound(wielder.getLocation(), Sound.ENTITY_WOLF_GROWL,                0.6f, 0.6f);
        world.playSound(wielder.getLocation(), Sound.ENTITY_PLAYER_ATTACK_CRIT,        0.4f, 0.6f);
    }

    /**
     * Wide half-moon slash — REVERSE_PORTAL arc (with END_ROD accents) projected in front of the
     * wielder at head height: 41 samples across a 140° arc, at radii 3 and 6, ending in a flash
     * straight ahead.
     */
    private void spawnHalfMoonSlash(LivingEntity wielder) {
        World world = wielder.getWorld();
        Location center = wielder.getLocation().add(0, 1.2, 0);
        Vector facing = wielder.getLocation().getDirection().setY(0).normalize();
        double halfArc = 70.0; // total 140° half-moon
        // 41 samples, from i = 0 at -70° through i = 20 straight ahead (t = 0.5, angle 0) to i =
        // 40 at +70°.
        for (int i = 0; i <= 40; i++) {
            double t = (double) i / 40;
            double angle = Math.toRadians(-halfArc + t * (halfArc * 2));
            Vector dir = facing.clone().rotateAroundY(angle);
            // Two depth rings — inner at radius 3, outer at radius 6.
            for (double radius : new double[]{3.0, 6.0}) {
                Location point = center.clone().add(dir.clone().multiply(radius));
                world.spawnParticle(Particle.REVERSE_PORTAL, point, 3, 0.15, 0.15, 0.15, 0.01);
                // Only i = 0, 4, …, 40 qualify, so 11 samples per ring get the extra END_ROD
                // accent.
                if (i % 4 == 0) {
                    world.spawnParticle(Particle.END_ROD, point, 2, 0.1, 0.1, 0.1, 0.01);
                }
            }
        }
        // A single bright flash 6 blocks straight ahead.
        world.spawnParticle(Particle.FLASH, center.clone().add(facing.clone().multiply(6)),
                1, 0, 0, 0, 0, Color.WHITE);
    }

    /**
     * Creation Splitter trigger — a wide half-moon slash: END_ROD + REVERSE_PORTAL arc in front
     * of the wielder + CRIT spray and damage on every mob inside a 70° half-angle / 6-block radius.
     */
    private void castCreationSplitterSlash(LivingEntity wielder) {
        World world = wielder.getWorld();
        Location center = wielder.getLocation();
        Vector forward = center.getDirection().setY(0).normalize();
        world.playSound(center, Sound.BLOCK_AMETHYST_BLOCK_CHIME,  0.8f, 1.2f);
        world.playSound(center, Sound.ENTITY_ILLUSIONER_CAST_SPELL, 0.7f, 1.0f);
        world.playSound(center, Sound.BLOCK_END_PORTAL_FRAME_FILL, 0.6f, 1.6f);
        spawnHalfMoonSlash(wielder);
        // Damage: half-moon arc, 6 block radius, 70° half-angle.
        double dmg = safeAttackDamage(wielder) + vBase(wielder, "creation_splitter", 16.0);
        boolean first = true;
        // The query box is ±6 horizontally and ±4 vertically. The checks below narrow it to a
        // 6-block horizontal radius, a height band of -1 to +4, and the frontal cone.
        for (Entity e : wielder.getNearbyEntities(6, 4, 6)) {
            if (!(e instanceof LivingEntity le) || le.equals(wielder)) continue;
            if (DeviantEntityListener.isDeviantEntityStatic(le)) continue;
            if (isProtectedNeutral(wielder, le)) continue;
            Vector toEntity = le.getLocation().toVector().subtract(center.toVector());
            // Distance is measured on the horizontal plane only, so height is handled separately
            // by the band check.
            if (Math.sqrt(toEntity.getX() * toEntity.getX() + toEntity.getZ() * toEntity.getZ()) > 6) continue;
            double up = le.getLocation().getY() - center.getY();
            if (up < -1 || up > 4) continue;
            Vector horizontal = new Vector(toEntity.getX(), 0, toEntity.getZ());
            // An entity standing on the wielder's own column has no defined bearing, so it is
            // skipped rather than normalised to NaN.
            if (horizontal.lengthSquared() < 1e-4) continue;
            horizontal.normalize();
            // The dot product is clamped to [-1, 1] because rounding can push it slightly outside,
            // where acos returns NaN. An entity 45° off forward (dot ≈ 0.707) is hit; one directly
            // to the side (90°) is skipped.
            double angle = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, forward.dot(horizontal)))));
            if (angle > 70.0) continue;
            world.spawnParticle(Particle.CRIT, le.getLocation().add(0, 1.0, 0),
                    18, 0.4, 0.5, 0.4, 0.06);
            world.spawnParticle(Particle.REVERSE_PORTAL, le.getLocation().add(0, 1.0, 0),
                    16, 0.4, 0.5, 0.4, 0.03);
            // Only the first entity hit plays the glass-break sound.
            if (first) {
                world.playSound(le.getLocation(), Sound.BLOCK_GLASS_BREAK, 1.0f, 1.0f);
                first = false;
            }
            dealSkillDamage(wielder, le, dmg);
        }
    }

    /** Dragon Slaying Blade trigger — a flame strip 10 blocks deep, 1.5 blocks to each side, 5 high. */
    private void castDragonSlash(LivingEntity wielder) {
        World world = wielder.getWorld();
        Location eye = wielder.getEyeLocation();
        Vector forward = eye.getDirection().setY(0).normalize();
        // Perpendicular horizontal axis. The hit test uses its absolute value, so which side it
        // points to does not affect damage.
        Vector right   = forward.clone().rotateAroundY(-Math.PI / 2);
        world.playSound(wielder.getLocation(), Sound.ENTITY_GHAST_SHOOT,             1.0f, 1.2f);
        world.playSound(wielder.getLocation(), Sound.ENTITY_GENERIC_BURN,            0.8f, 1.0f);
        world.playSound(wielder.getLocation(), Sound.ENTITY_DRAGON_FIREBALL_EXPLODE, 0.5f, 1.6f);
        // Brief flash just in front of the wielder's eyes.
        world.spawnParticle(Particle.FLASH, eye.clone().add(forward.clone().multiply(1)),
                1, 0, 0, 0, 0, Color.WHITE);
        // Flame wall with random lava sparks.
        for (double d = 1; d <= 10; d += 0.5) {
            for (double w = -1.5; w <= 1.5; w += 0.75) {
                for (double h = 0; h <= 5; h += 1.25) {
                    Location point = wielder.getLocation().clone()
                            .add(forward.clone().multiply(d))
                            .add(right.clone().multiply(w))
                            .add(0, h, 0);
                    if (Math.random() < 0.35) world.spawnParticle(Particle.FLAME, point, 1, 0, 0, 0, 0);
                    if (Math.random() < 0.08) world.spawnParticle(Particle.LAVA,  point, 1, 0, 0, 0, 0);
                    // A few sweep-attack flashes along the centre line.
                    if (Math.abs(w) < 0.4 && Math.random() < 0.15) {
                        world.spawnParticle(Particle.SWEEP_ATTACK, point, 1, 0, 0, 0, 0);
                    }
                }
            }
        }
        // Damage: 10 blocks depth, 1.5 side offset, 5 height.
        double dmg = safeAttackDamage(wielder) + vBase(wielder, "dragon_slaying_blade", 16.0);
        boolean first = true;
        // The query box is ±10, ±5, ±10. The projections below cut it down to the forward strip.
        for (Entity e : wielder.getNearbyEntities(10, 5, 10)) {
            if (!(e instanceof LivingEntity le) || le.equals(wielder)) continue;
            if (DeviantEntityListener.isDeviantEntityStatic(le)) continue;
            if (isProtectedNeutral(wielder, le)) continue;
            Vector toEntity = le.getLocation().toVector().subtract(wielder.getLocation().toVector());
            // Offsets are measured from the wielder's feet, not the eye used for the flash.
            // Example: an entity 4 blocks ahead and 1 to the side is hit, while one 2 to the side
            // is skipped, as is anything behind, where along is negative.
            double along = toEntity.dot(forward);
            double side  = toEntity.dot(right);
            double up    = le.getLocation().getY() - wielder.getLocation().getY();
            if (along < 0 || along > 10 || Math.abs(side) > 1.5 || up < -1 || up > 5) continue;
            world.spawnParticle(Particle.FLAME, le.getLocation().add(0, 1, 0), 12, 0.3, 0.4, 0.3, 0.03);
            world.spawnParticle(Particle.LAVA,  le.getLocation().add(0, 1, 0),  4, 0.2, 0.3, 0.2, 0);
            if (first) {
                // Only the first hit plays the impact sounds.
                world.playSound(le.getLocation(), Sound.ENTITY_PLAYER_ATTACK_SWEEP, 1.0f, 1.0f);
                world.playSound(le.getLocation(), Sound.ENTITY_GENERIC_EXPLODE,     0.4f, 1.5f);
                first = false;
            }
            // Every entity in the strip takes the same precomputed damage.
            dealSkillDamage(wielder, le, dmg);
        }
    }

}
