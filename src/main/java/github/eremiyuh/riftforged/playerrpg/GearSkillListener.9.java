/*
 * Implements bow area skills and the refine-level scaling helpers that gear effects rely on. A
 * nova finds living entities in a sphere around an impact point and damages them at once, or marks
 * them in the shared markedBy and markExpiry maps so a task scheduled 100 ticks later can detonate
 * them. Value helpers turn a gear id's refine level into multipliers, tiered values, potion
 * amplifiers and set bonuses, reading it through a cache keyed by wielder that is cleared each
 * server tick. A repeating task scans players and deviant entities every second, and
 * pulseCooldowns rate-limits repeated effects per entity and key.
 */
package github.eremiyuh.riftforged.playerrpg;

import github.eremiyuh.riftforged.Riftforged;
import github.eremiyuh.riftforged.deviant.DeviantEntityListener;
import github.eremiyuh.riftforged.utils.GearFxUtils;
import github.eremiyuh.riftforged.utils.GearRegistry;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

public class GearSkillListener implements Listener {

    private final Riftforged plugin;
    /**
     * Maps a target's UUID to the epoch millisecond when its mark lapses, which is 6000 ms after
     * marking. The detonation check runs 100 ticks (about 5 s at 20 ticks per second) after the
     * nova, which leaves about one second of margin.
     */
    private final Map<UUID, Long> markExpiry = new HashMap<>();
    /**
     * Maps a target's UUID to the UUID of the entity that marked it last. A later nova from
     * someone else overwrites the entry, so the earlier caster's delayed detonation skips that
     * target.
     */
    private final Map<UUID, UUID> markedBy = new HashMap<>();

    /** Assassination Bow nova: marks every valid target in the radius. After 5s each mark still
     *  held by this player detonates, dealing base * 3.0 damage to the marked target. */
    private void applyAssassinationNova(LivingEntity player, Location impact) {
        String gearId = "assassination_bow";
        double radius = 6.0;
        World world = impact.getWorld();

        // Worked example: refine 7 gives tier multiplier 2, so base = 12 * 2 = 24 and dmg = 72.
        double base = vBase(player, gearId, 12.0);
        double dmg = base * 3.0;

        world.spawnParticle(Particle.SOUL, impact, 30, 1.5, 1.0, 1.5, 0.02);
        playImpactSound(player, impact, Sound.ENTITY_ELDER_GUARDIAN_CURSE, 1.0f, 1.0f);
        playImpactSound(player, impact, Sound.BLOCK_SOUL_SAND_BREAK, 1.0f, 0.9f);
        GearFxUtils.lingerAtLocation(plugin, impact.clone(), Particle.SOUL, 10, 1.5, 0.3, 1.5, null, 6L, 30L);
        GearFxUtils.sphereOutline(plugin, impact.clone(), radius, Particle.SOUL, null,
                GearFxUtils.sphereOutlinePointCount(radius), 24L);

        // This list is captured by the delayed task; only the entities marked by this cast are
        // checked at detonation time.
        List<LivingEntity> marked = new ArrayList<>();
        for (LivingEntity le : sphereLivingEntities(impact, radius)) {
            // The caster and deviant entities are never marked.
            if (le.equals(player) || DeviantEntityListener.isDeviantEntityStatic(le)) continue;
            if (isProtectedNeutral(player, le)) continue;
            UUID id = le.getUniqueId();
            // Marking the same target again refreshes the owner and the expiry. Entries are
            // removed only when a detonation fires.
            markedBy.put(id, player.getUniqueId());
            markExpiry.put(id, System.currentTimeMillis() + 6_000L);
            world.spawnParticle(Particle.SOUL, le.getLocation().add(0, 2.0, 0), 18, 0.3, 0.2, 0.3, 0.02);
            world.spawnParticle(Particle.SOUL_FIRE_FLAME, le.getLocation(), 6, 0.2, 0.3, 0.2, 0.01);
            playImpactSound(player, le.getLocation(), Sound.AMBIENT_SOUL_SAND_VALLEY_MOOD, 0.8f, 1.0f);
            playImpactSound(player, le.getLocation(), Sound.BLOCK_SOUL_SAND_STEP, 0.7f, 1.4f);
            GearFxUtils.lingerOnEntity(plugin, le, Particle.SOUL, 3, 0.2, 0.1, 0.2, 10L, 100L);
            marked.add(le);
        }

        // The delayed task uses the player and dmg captured at cast time, so refine changes after
        // the cast do not alter the detonation damage.
        new BukkitRunnable() {
            @Override public void run() {
                for (LivingEntity le : marked) {
                    // Targets that died or were unloaded during the delay are skipped, and their
                    // map entries are left as they are.
                    if (!le.isValid() || le.isDead()) continue;
                    UUID id = le.getUniqueId();
                    // Detonate only if the mark still belongs to this player and has not expired.
                    boolean stillMarkedByThisPlayer = player.getUniqueId().equals(markedBy.get(id))
                            && markExpiry.getOrDefault(id, 0L) > System.currentTimeMillis();
                    if (!stillMarkedByThisPlayer) continue;
                    // The mark is removed before damage is dealt. If two overlapping casts by the
                    // same player marked this target, only the first task to run detonates it, and
                    // the later one finds no mark.
                    markedBy.remove(id);
                    markExpiry.remove(id);
                    world.spawnParticle(Particle.SOUL_FIRE_FLAME, le.getLocation(), 40, 0.4, 0.6, 0.4, 0.06);
                    world.spawnParticle(Particle.FLAME, le.getLocation(), 15, 0.3, 0.5, 0.3, 0.03);
                    playImpactSound(player, le.getLocation(), Sound.ENTITY_WITHER_SKELETON_DEATH, 1.0f, 1.6f);
                    playImpactSound(player, le.getLocation(), Sound.ENTITY_GENERIC_EXPLODE, 0.9f, 1.8f);
                    playImpactSound(player, le.getLocation(), Sound.ENTITY_WITHER_AMBIENT, 0.5f, 1.7f);
                    GearFxUtils.lingerOnEntity(plugin, le, Particle.SOUL_FIRE_FLAME, 6, 0.3, 0.5, 0.3, 5L, 60L);
                    dealSkillDamage(player, le, dmg);
                }
            }
        }.runTaskLater(plugin, 100L);
    }

    /** Daedric Bow nova: needs at least the minimum draw. Deals tiered base * 2.0 in the radius;
     *  a full draw uses the higher tier values and roots the targets. */
    private void applyDaedricNova(LivingEntity player, Location impact, float heldFraction) {
        String gearId = "ztbow_daedric";
        // A draw below the gear's minimum fraction produces no nova at all.
        if (heldFraction < minProcFraction(gearId)) return;
        // Only a fraction of 1.0 or more counts as a full draw, which picks the higher tier values
        // and the root.
        boolean fullDraw = heldFraction >= 1.0f;
        double radius = 7.0;
        World world = impact.getWorld();

        // Worked example at refine 6: a full draw picks 48, so dmg = 96; a partial draw picks 24,
        // so dmg = 48.
        double tierBase = fullDraw ? vTiered(player, gearId, 24.0, 48.0, 72.0) : vTiered(player, gearId, 12.0, 24.0, 36.0);
        double dmg = tierBase * 2.0;

        world.spawnParticle(Particle.SMOKE, impact, 15, 0.3, 0.3, 0.3, 0.02);
        world.spawnParticle(Particle.FIREWORK, impact, 10, 0.3, 0.3, 0.3, 0.05);
        world.spawnParticle(Particle.WITCH, impact, 12, 0.3, 0.3, 0.3, 0.02);
        playImpactSound(player, impact, Sound.ENTITY_BREEZE_SHOOT, 1.1f, fullDraw ? 0.8f : 1.2f);
        playImpactSound(player, impact, Sound.ENTITY_ILLUSIONER_CAST_SPELL, 1.0f, fullDraw ? 0.9f : 1.3f);
        GearFxUtils.lingerAtLocation(plugin, impact.clone(), Particle.SMOKE, 10, 1.5, 0.3, 1.5, null, 5L, 30L);
        GearFxUtils.sphereOutline(plugin, impact.clone(), radius, Particle.SMOKE, null,
                GearFxUtils.sphereOutlinePointCount(radius), 24L);

        for (LivingEntity le : sphereLivingEntities(impact, radius)) {
            if (le.equals(player) || DeviantEntityListener.isDeviantEntityStatic(le)) continue;
            if (isProtectedNeutral(player, le)) continue;
            world.spawnParticle(Particle.WITCH, le.getLocation().add(0, 1.0, 0), 10, 0.3, 0.3, 0.3, 0.02);
            world.playSound(le.getLocation(), Sound.ENTITY_ILLUSIONER_CAST_SPELL, 0.7f, 1.4f);
            dealSkillDamage(player, le, dmg);
            // 100 ticks of rooting, which is about five seconds.
            if (fullDraw) rootFor(le, 100);
        }
    }

    /** Rooting: target is held in place by setting velocity to zero for durationTicks. */
    private void rootFor(LivingEntity target, int durationTicks) {
        // One zero vector is reused on every run. The timer starts immediately and repeats every 2
        // ticks; with 100 ticks it zeroes velocity 50 times and cancels on the 51st run.
        Vector zero = new Vector(0, 0, 0);
        new BukkitRunnable() {
            int remaining = durationTicks;
            @Override
            public void run() {
                // The task stops early if the target dies or is no longer valid, so it does not
                // keep running for a removed entity.
                if (remaining <= 0 || !target.isValid() || target.isDead()) {
                    cancel();
                    return;
                }
                target.setVelocity(zero);
                remaining -= 2;
            }
        }.runTaskTimer(plugin, 0L, 2L);
    }

    // ===== ARMOR PASSIVES =====

    private void startArmorScanLoop() {
        // Runs once per second, with a first delay of one second, and covers every online player
        // plus every deviant entity that is still loaded and alive.
        new BukkitRunnable() {
            @Override
            public void run() {
                for (Player player : plugin.getServer().getOnlinePlayers()) {
                    scanArmorPassives(player);
                }
                for (UUID deviantId : DeviantEntityListener.getDeviantEntityIds()) {
                    Entity entity = Bukkit.getEntity(deviantId);
                    // Bukkit.getEntity returns null for entities that are not loaded. The
                    // instanceof pattern rejects null, so those ids are skipped.
                    if (entity instanceof LivingEntity living && living.isValid()) {
                        scanArmorPassives(living);
                    }
                }
            }
        }.runTaskTimer(plugin, 20L, 20L);
    }

    private EntityEquipment equipment(LivingEntity e) {
        return e.getEquipment();
    }

    /**
     * Each slot reader returns the gear id of the item in that slot, or null when the slot is
     * empty, has no meta or holds broken gear.
     */
    private String helm(LivingEntity p)  { return gearIdIfNotBroken(equipment(p).getHelmet()); }
    private String chest(LivingEntity p) { return gearIdIfNotBroken(equipment(p).getChestplate()); }
    private String legs(LivingEntity p)  { return gearIdIfNotBroken(equipment(p).getLeggings()); }
    private String boots(LivingEntity p) { return gearIdIfNotBroken(equipment(p).getBoots()); }
    private String mainHand(LivingEntity p) { return gearIdIfNotBroken(equipment(p).getItemInMainHand()); }
    private String offHand(LivingEntity p)  { return gearIdIfNotBroken(equipment(p).getItemInOffHand()); }

    private String gearIdIfNotBroken(ItemStack item) {
        // Items with no meta cannot carry a gear id, so they are treated as no gear.
        if (item == null || !item.hasItemMeta()) return null;
        ItemMeta meta = item.getItemMeta();
        //Broken gear counts as no gear.
        if (GearRegistry.isBroken(meta)) return null;
        return GearRegistry.getGearId(meta);
    }

    // --- Per-wielder item and refine lookup cache ---------------------------------------------
    //
    // Both caches are cleared whenever Bukkit's server tick advances, so lookups within one tick
    // are shared and never go stale across ticks.
    private final Map<UUID, Map<String, Optional<ItemStack>>> gearItemLookupCache = new HashMap<>();

    /**
     * The sentinel never equals a real tick, so the first lookup always starts from empty caches.
     */
    private int gearItemLookupCacheTick = Integer.MIN_VALUE;
    private final Map<UUID, Map<String, Integer>> refineLevelCache = new HashMap<>();

    /**
     * Both caches are cleared together, which keeps refine levels consistent with the cached item
     * lookups for the same tick.
     */
    private void ensureTickCache() {
        int tick = Bukkit.getServer().getCurrentTick();
        if (tick != gearItemLookupCacheTick) {
            gearItemLookupCache.clear();
            refineLevelCache.clear();
            gearItemLookupCacheTick = tick;
        }
    }

    private ItemStack itemWithGearId(LivingEntity wielder, String gearId) {
        ensureTickCache();
        Map<String, Optional<ItemStack>> perWielder = gearItemLookupCache.computeIfAbsent(
                wielder.getUniqueId(), k -> new HashMap<>());
        // The result is wrapped in Optional because computeIfAbsent stores nothing for a null
        // result. Without the wrapper, a missing item would be searched for again on every call in
        // the same tick.
        return perWielder.computeIfAbsent(gearId,
                id -> Optional.ofNullable(resolveItemWithGearId(wielder, id))).orElse(null);
    }

    /**
     * A refine level is cached per wielder and gear id. The first call in a tick resolves the item
     * through itemWithGearId and reads its refine level from GearRegistry.
     */
    private int refineLevelFor(LivingEntity wielder, String gearId) {
        ensureTickCache();
        Map<String, Integer> perWielder = refineLevelCache.computeIfAbsent(
                wielder.getUniqueId(), k -> new HashMap<>());
        Integer cached = perWielder.get(gearId);
        if (cached != null) return cached;
        int refine = GearRegistry.getRefineLevel(itemWithGearId(wielder, gearId));
        perWielder.put(gearId, refine);
        return refine;
    }

    /**
     * The search order is main hand, off hand, then helmet to boots, and the first item with a
     * matching id wins. Unlike the slot readers above, this search does not check whether the item
     * is broken.
     */
    private ItemStack resolveItemWithGearId(LivingEntity wielder, String gearId) {
        EntityEquipment eq = equipment(wielder);
        ItemStack[] candidates = new ItemStack[] {
                eq.getItemInMainHand(),
                eq.getItemInOffHand(),
                eq.getHelmet(),
                eq.getChestplate(),
                eq.getLeggings(),
                eq.getBoots()
        };
        for (ItemStack item : candidates) {
            if (item == null) continue;
            if (gearId.equals(GearRegistry.getGearId(item))) return item;
        }
        return null;
    }

    /**
     * Refine tier multiplier:
     * refine >= 12 gives 3x base, refine >= 6 gives 2x, otherwise 1x base.
     */
    private int tierMultiplier(int refine) {
        // Worked example: refine 12 or higher gives 3, refine 6 to 11 gives 2, and anything lower,
        // including negative values, gives 1.
        if (refine >= 12) return 3;
        if (refine >= 6) return 2;
        return 1;
    }

    /** Scales a base value by the wielder's refine tier (see tierMultiplier). */
    private double vBase(LivingEntity wielder, String gearId, double base) {
        return base * tierMultiplier(refineLevelFor(wielder, gearId));
    }

    //Scales {@code base} by the gear's refine tier (vBase) but never above {@code ceiling}.
    private double vBasePercent(LivingEntity wielder, String gearId, double base, double ceiling) {
        // Worked example: base 10 at refine 12 scales to 30, and a ceiling of 25 caps the result
        // at 25.
        return Math.min(ceiling, vBase(wielder, gearId, base));
    }

    /** Negation chance by refine: below 6 gives 0.4, 6 or more gives 0.5, 12 or more gives 0.6. */
    private double vNegationChance(LivingEntity wielder, String gearId) {
        int refine = refineLevelFor(wielder, gearId);
        if (refine >= 12) return 0.6;
        if (refine >= 6)  return 0.5;
        return 0.4;
    }

    /** Regen duration by refine: below 6 gives 10, 6 or more gives 15, 12 or more gives 20. */
    private double vRegenDuration(LivingEntity wielder, String gearId) {
        int refine = refineLevelFor(wielder, gearId);
        if (refine >= 12) return 20.0;
        if (refine >= 6)  return 15.0;
        return 10.0;
    }

    //Picks one of three explicit values by the gear's refine level (0+, 6+, 12+).
    private double vTiered(LivingEntity wielder, String gearId, double atRefine0, double atRefine6, double atRefine12) {
        int refine = refineLevelFor(wielder, gearId);
        if (refine >= 12) return atRefine12;
        if (refine >= 6)  return atRefine6;
        return atRefine0;
    }

    //Bound by the LOWEST refine among the listed gear ids.
    //If any listed piece is not equipped, the bonus falls back to the base value.
    private double vSetBase(LivingEntity wielder, double base, String... gearIds) {
        // minRefine stays null only when no gear ids are passed, and in that case the base value
        // is returned unscaled.
        Integer minRefine = null;
        for (String id : gearIds) {
            // The early return means the whole set must be worn. Worked example: helmet at refine
            // 12 and chestplate at refine 7 give a minimum of 7, which means multiplier 2.
            if (itemWithGearId(wielder, id) == null) return base;
            int refine = refineLevelFor(wielder, id);
            minRefine = (minRefine == null) ? refine : Math.min(minRefine, refine);
        }
        return (minRefine == null) ? base : base * tierMultiplier(minRefine);
    }

    //Potion amplifier by refine: +1 level at refine 6 or more, +2 levels at refine 12 or more.
    private int vAmplifier(LivingEntity wielder, String gearId, int baseAmplifier) {
        int refine = refineLevelFor(wielder, gearId);
        if (refine >= 12) return baseAmplifier + 2;
        if (refine >= 6) return baseAmplifier + 1;
        return baseAmplifier;
    }

    /**
     * Set version of {@link #vAmplifier}: scaled by the lowest refine among the listed gear ids.
     * If any listed piece is not equipped, the base amplifier is returned.
     */
    private int vSetAmplifier(LivingEntity wielder, int baseAmplifier, String... gearIds) {
        // Follows the same lowest-refine rule as vSetBase, but adds amplifier levels instead of
        // multiplying.
        Integer minRefine = null;
        for (String id : gearIds) {
            // A missing piece returns the base amplifier at once, even if the other pieces are
            // highly refined.
            if (itemWithGearId(wielder, id) == null) return baseAmplifier;
            int refine = refineLevelFor(wielder, id);
            minRefine = (minRefine == null) ? refine : Math.min(minRefine, refine);
        }
        if (minRefine == null) return baseAmplifier;
        if (minRefine >= 12) return baseAmplifier + 2;
        if (minRefine >= 6) return baseAmplifier + 1;
        return baseAmplifier;
    }

    private boolean wearsSet(LivingEntity p, String h, String c, String l, String b) {
        // The expected ids must be non-null. The actual slot values may be null, and equals then
        // returns false, so an empty slot fails the match.
        return h.equals(helm(p)) && c.equals(chest(p)) && l.equals(legs(p)) && b.equals(boots(p));
    }

    /** Overload for event handlers that already captured equipment on entry. */
    private boolean wearsSet(String actualHelm, String actualChest, String actualLegs, String actualBoots,
                                    String h, String c, String l, String b) {
        // Compares against slot values read earlier, so equipment is not read again and the answer
        // matches what the caller already saw.
        return h.equals(actualHelm) && c.equals(actualChest) && l.equals(actualLegs) && b.equals(actualBoots);
    }

    /** Reapply a short-duration effect only when missing or about to expire — avoids 1-tick flicker. */
    private void refresh(LivingEntity player, PotionEffectType type, int amplifier) {
        PotionEffect existing = player.getPotionEffect(type);
        // Reapplies the effect only when it is missing or has 20 ticks or fewer left. The new
        // 60-tick effect is ambient, with particles hidden, so an effect refreshed about once a
        // second never lapses.
        if (existing == null || existing.getDuration() <= 20) {
            player.addPotionEffect(new PotionEffect(type, 60, amplifier, true, false));
        }
    }

    /**
     * Maps an entity UUID and a cooldown key to the epoch millisecond when that key becomes ready
     * again.
     */
    private final Map<UUID, Map<String, Long>> pulseCooldowns = new HashMap<>();
    /**
     * The set of potion effect types that isNegative checks.
     */
    private static final Set<PotionEffectType> NEGATIVE_EFFECTS;

    //Cooldown gate: returns true (and arms cooldown) only if cooldown elapsed for (player,key).
    private boolean pulseReady(LivingEntity player, String key, long intervalMs) {
        UUID pid = player.getUniqueId();
        long now = System.currentTimeMillis();
        Map<String, Long> m = pulseCooldowns.computeIfAbsent(pid, k -> new HashMap<>());
        // A key that has never been used defaults to 0, so the first call for any key is always
        // ready.
        if (m.getOrDefault(key, 0L) > now) return false;
        // The cooldown is armed only when the gate opens, so calls made during the cooldown do not
        // extend it.
        m.put(key, now + intervalMs);
        return true;
    }

    /** Raises max absorption and current absorption to at least {@code points}, never lowering them. */
    private void giveAbsorption(LivingEntity player, double points, int durationTicks) {
        AttributeInstance absorptionAttr = player.getAttribute(Attribute.MAX_ABSORPTION);
        if (absorptionAttr != null) {
            // The maximum absorption is raised first, so the current amount set next does not
            // exceed it. Neither value is ever lowered here.
            absorptionAttr.setBaseValue(Math.max(absorptionAttr.getBaseValue(), points));
        }
        player.setAbsorptionAmount(Math.max(player.getAbsorptionAmount(), points));
    }

    private void scheduleUnglow(LivingEntity entity, long delayTicks) {
        new BukkitRunnable() {
            @Override
            public void run() {
                // Dead entities are skipped. A living entity that became invalid still has
                // setGlowing called.
                if (!entity.isDead()) entity.setGlowing(false);
            }
        }.runTaskLater(plugin, delayTicks);
    }

    private boolean isNegative(PotionEffectType type) {
        // Membership in NEGATIVE_EFFECTS alone decides whether an effect type counts as negative.
        return NEGATIVE_EFFECTS.contains(type);
    }

}
