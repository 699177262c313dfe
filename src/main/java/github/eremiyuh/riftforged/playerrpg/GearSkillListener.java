/*
 * Keeps per-entity state for gear skills and runs the timed effects built on it: cooldown
 * deadlines keyed by entity UUID and gear id, a repeating per-player feedback task that shows
 * cooldown and ready particles, and repeating bleed tasks that deal damage over time. setCooldown
 * records a wall-clock deadline and, for players, starts the feedback loop, which then polls
 * isOnCooldown and isEquipped on every run rather than being told about changes. All skill damage
 * goes through dealSkillDamage, which flags the wielder in skillDamageInProgress only while the
 * damage call runs, so isSkillDamageInProgress answers correctly from code reached inside that
 * call. Each bleed keeps its pulse count and pulse damage in maps keyed by target UUID, plus an
 * active set, so a second application refreshes the running task instead of starting another. The
 * constructor creates the namespaced keys and then starts the charge-tracker and armor-scan loops.
 */
package github.eremiyuh.riftforged.playerrpg;

import github.eremiyuh.riftforged.Riftforged;
import github.eremiyuh.riftforged.deviant.DeviantEntityListener;
import github.eremiyuh.riftforged.utils.GearFxUtils;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

/**
 * The maps below are plain HashMaps; the tasks shown here are scheduled with runTaskTimer, so they
 * run on the server thread alongside event handling.
 */
public class GearSkillListener implements Listener {

    private static final String SHOT_BY_GEAR_METADATA = "gear_shot_by";
    private final Riftforged plugin;
    /**
     * Entity UUID to gear id to an absolute System.currentTimeMillis deadline; an entry whose time
     * has passed simply reads as not on cooldown, so stale entries do no harm.
     */
    private final Map<UUID, Map<String, Long>> cooldowns = new HashMap<>();
    /**
     * Full length in milliseconds of the most recent cooldown per entity and gear, stored as at
     * least 1.
     */
    private final Map<UUID, Map<String, Long>> cooldownTotalMs = new HashMap<>();

    /**
     * At most one running feedback task per player and gear id; a task removes its own entry when
     * it cancels, which lets a later setCooldown start a fresh one.
     */
    private final Map<UUID, Map<String, BukkitTask>> feedbackLoops = new HashMap<>();

    // Base cooldown for all item skills (seconds)
    public static final Map<String, Double> BASE_COOLDOWNS = Map.ofEntries(
            Map.entry("dark_blade",              20.0),
            Map.entry("dragon_slaying_blade",    10.0),
            Map.entry("creation_splitter",       10.0),
            Map.entry("cyber_katana",            10.0),
            Map.entry("toxic_long_sword",        20.0),
            Map.entry("shadow_veil",              8.0),
            Map.entry("shadow_dash",              6.0),
            Map.entry("servo_legs",               8.0),
            Map.entry("composite_bow",            5.0),
            Map.entry("netherite_crossbow",       6.0),
            Map.entry("riesling_crossbow",        7.0),
            Map.entry("thundering_pulse",         8.0),
            Map.entry("assassination_bow",        6.0),
            Map.entry("ztbow_dante",             20.0),
            Map.entry("ztbow_death_bringer",     10.0),
            Map.entry("ztbow_daedric",            7.0),
            Map.entry("ztbow_yamato",            15.0),
            Map.entry("ztbow_holy_greatsword",   25.0),
            Map.entry("ztbow_bloodthirst",       30.0),
            Map.entry("awakened_lichblade",      10.0),
            Map.entry("murasama",                18.0)
    );

    /** Wielders whose damage is currently being dealt by a skill (see dealSkillDamage). */
    private final Set<UUID> skillDamageInProgress = new HashSet<>();
    /**
     * Backing cache for procRoll, keyed by wielder UUID.
     */
    private final Map<UUID, Double> swingGearProcRoll = new HashMap<>();
    private final Map<UUID, Boolean> swingGearReadyCache = new HashMap<>();

    /** Per-wielder random proc roll, reused until the cached value is removed. */
    private double procRoll(LivingEntity wielder) {
        // computeIfAbsent draws Math.random(), a value in [0, 1), only when no roll is cached;
        // every later call returns that same value, so several proc checks share one roll until
        // the entry is removed.
        return swingGearProcRoll.computeIfAbsent(wielder.getUniqueId(), k -> Math.random());
    }

    private final Map<UUID, String> chargedGear = new HashMap<>();
    private final Map<UUID, Map<String, Integer>> chargeTicks = new HashMap<>();
    private final Map<UUID, Map<String, Location>> chargeLastLoc = new HashMap<>();
    private final Map<UUID, Map<String, Integer>> chargeStillTicks = new HashMap<>();

    private final Map<UUID, Long> markExpiry = new HashMap<>();
    private final Map<UUID, UUID>   markedBy  = new HashMap<>();

    private final Map<UUID, Integer> bloodthirstBleedTicksLeft = new HashMap<>();
    private final Map<UUID, Double> bloodthirstBleedTickDamage = new HashMap<>();
    private final Set<UUID> bloodthirstBleedActive = new HashSet<>();
    /**
     * Number of bloodthirst pulses; with the 20-tick period used in applyBloodthirstBleed that is
     * 10 × 20 = 200 ticks, or 10 s at 20 ticks per second.
     */
    private static final int BLOODTHIRST_BLEED_TICKS = 10;

    private final Map<UUID, Integer> ruptureStacks      = new HashMap<>();
    private final Map<UUID, Integer> ruptureTicksLeft   = new HashMap<>();
    private final Set<UUID>          ruptureActive      = new HashSet<>();

    private final Map<UUID, Integer> devilTriggerBanked       = new HashMap<>();
    private final Map<UUID, Double>  devilTriggerBankedDamage = new HashMap<>();

    private final Map<UUID, Integer> rebellionHitCount = new HashMap<>();

    private final Set<UUID> reaperEmpowered = new HashSet<>();
    private final Set<UUID> suppressPairedOffHandInteract = new HashSet<>();

    private final Map<UUID, UUID>  grimMarkedBy  = new HashMap<>();
    private final Map<UUID, Long>  grimMarkExpiry = new HashMap<>();

    private final Map<UUID, List<Long>> aegisShieldExpiry = new HashMap<>();

    private final Map<UUID, List<Long>> radiantFocusStacks = new HashMap<>();
    private final Map<UUID, Long> exposedUntil = new HashMap<>();

    private final Map<UUID, Integer> packAlphaStacks = new HashMap<>();
    private final Map<UUID, Long>    packAlphaExpiry = new HashMap<>();

    private final Map<UUID, Integer>  stillnessTicks     = new HashMap<>();
    private final Map<UUID, Location> stillnessLastLoc   = new HashMap<>();
    private final Set<UUID>           stillnessAnnounced = new HashSet<>();
    private static final int STILLNESS_MAX_TICKS = 100; // 5s

    private final org.bukkit.NamespacedKey yamatoKbKey;
    private static final String DRAW_FORCE_METADATA = "gear_draw_force";

    /**
     * Every id here also appears in RANGED_DRAW_GEAR_IDS; the two crossbows are the ranged draw
     * gear left out of this set.
     */
    private static final Set<String> FULL_DRAW_GATED_BOWS = Set.of("composite_bow", "thundering_pulse", "assassination_bow", "ztbow_daedric");
    private static final Set<String> RANGED_DRAW_GEAR_IDS = Set.of(
            "composite_bow","thundering_pulse","assassination_bow","ztbow_daedric",
            "netherite_crossbow","riesling_crossbow");

    private static final Set<String> CHARGE_RELEVANT_MAINHAND_GEAR_IDS;

    private final Map<UUID, Boolean> rangedReadyFired = new HashMap<>();
    private final Map<UUID, Long>    rangedDrawStartTick = new HashMap<>();

    private final Map<UUID, List<Long>>   sunderStacks           = new HashMap<>();
    private final Map<UUID, Double>         sunderPercentPerStack = new HashMap<>();
    private final Map<UUID, Integer>        soulStacks            = new HashMap<>();
    private static final int                SOULREAP_MAX_STACKS = 15;

    private final Map<UUID, Integer>        frenzyStacks       = new HashMap<>();
    private final Map<UUID, Long>            frenzyStackExpiry = new HashMap<>();
    private final Set<UUID>                   frenzyBurstArmed  = new HashSet<>();

    private final Map<UUID, Long>           brambleWardLastProc = new HashMap<>();

    private final Map<UUID, Long>  lichbladeCurseExpiry = new HashMap<>();
    private final org.bukkit.NamespacedKey lichbladeCurseKey;

    private final Map<UUID, Integer> claymoreHitCount = new HashMap<>();

    private final Map<UUID, Integer> voidRendTicksLeft = new HashMap<>();
    private final Map<UUID, Double> voidRendTickDamage = new HashMap<>();
    private final Set<UUID> voidRendActive = new HashSet<>();

    private final Map<UUID, Integer> emberStacks = new HashMap<>();
    private final Map<UUID, List<Long>>      soulRendStacks = new HashMap<>();
    private final Set<UUID>                   soulStealerArmed = new HashSet<>();

    private final Map<UUID, Location>        stormsEdgeLastHitLoc = new HashMap<>();

    private final Map<UUID, Long>            thunderbrandExpiry = new HashMap<>();

    private final Map<UUID, Integer> overchargeStacks = new HashMap<>();
    private final Map<UUID, List<Long>> waxweaverStacks = new HashMap<>();

    private static final Set<EntityType> UNDEAD_TYPES;

    private final Map<UUID, Integer> compositeBleedTicksLeft = new HashMap<>();
    private final Map<UUID, Double> compositeBleedTickDamage = new HashMap<>();
    private final Set<UUID> compositeBleedActive = new HashSet<>();

    private static final long CHARGE_WALK_TICKS_MYTHIC     = 60; // 3.0 s
    private static final long CHARGE_WALK_TICKS_WEAVER     = 60; // 3.0 s
    private static final double CHARGE_MOVE_THRESHOLD      = 0.02;
    private static final int CHARGE_GRACE_TICKS                   = 6; // 0.3 s

    private final Map<UUID, Map<String, Long>> buffActiveUntil = new HashMap<>();

    private final java.util.Map<UUID, Integer> sneakChargeTicks = new java.util.HashMap<>();
    private final Set<UUID> flamaticCharged = new HashSet<>();
    private static final long SNEAK_CHARGE_TICKS_FLAMATIC = 160L; // 8.0 s

    private long chargeLoopTick = 0;
    private final Map<UUID, Boolean> chargeRelevantCache = new HashMap<>();

    private final Map<UUID, Long> rootedUntil = new HashMap<>();

    private static final Set<EntityType> NEUTRAL_MOB_TYPES;

    private static final Set<String> RIGHT_CLICK_ACTIVATED_SWORDS;

    /**
     * 100 ticks is 5 s at 20 ticks per second.
     */
    private static final long ASSASSINATION_MARK_LINGER_TICKS = 100L;

    /**
     * The keys are assigned before either loop is started, so anything those loops touch already
     * sees the final key fields.
     */
    public GearSkillListener(Riftforged plugin) {
        this.plugin = plugin;
        this.yamatoKbKey = new org.bukkit.NamespacedKey(plugin, "yamato_perfect_cut_kb");
        this.lichbladeCurseKey = new org.bukkit.NamespacedKey(plugin, "lichblade_withering_curse");
        startChargeTrackerLoop();
        startArmorScanLoop();
    }

    // ── Cooldown helpers ──────────────────────────────────────────────────────────────────────

    private boolean isOnCooldown(LivingEntity player, String gearId) {
        // A missing per-entity map or a missing gear entry counts as ready: getOrDefault returns
        // 0, which is never greater than the current time.
        Map<String, Long> m = cooldowns.get(player.getUniqueId());
        // The strict comparison means a deadline equal to the current millisecond already counts
        // as ready.
        return m != null && m.getOrDefault(gearId, 0L) > System.currentTimeMillis();
    }

    private void setCooldown(LivingEntity player, String gearId, double baseSeconds) {
        // Seconds become whole milliseconds, e.g. 8.0 → 8000 and 0.0125 → 13 after rounding.
        long ms = Math.round(baseSeconds * 1000.0);
        // put overwrites any earlier deadline, so calling again while on cooldown restarts the
        // cooldown from now instead of extending it.
        cooldowns.computeIfAbsent(player.getUniqueId(), k -> new HashMap<>())
                .put(gearId, System.currentTimeMillis() + ms);
        // Math.max keeps the stored total at least 1 ms even when baseSeconds is zero or negative.
        cooldownTotalMs.computeIfAbsent(player.getUniqueId(), k -> new HashMap<>())
                .put(gearId, Math.max(1L, ms));
        // Start cooldown feedback loop
        if (player instanceof Player p) startFeedbackLoop(p, gearId);
    }
    /**
     * Start a self-terminating cooldown + readiness feedback loop for a player + gear.
     * Phase-aware:
     *   - During cooldown:      per-gear charge particle at the weapon point every 0.5s
     *   - Moment of ready:      per-gear ready particle burst + ready sound
     *   - Idle afterwards:      subtle glint at the weapon point every 1.5s
     * Self-terminates when the player goes offline or the gear stays unequipped for 5s.
     */
    private void startFeedbackLoop(Player player, String gearId) {
        // Gear without a theme gets no feedback loop at all.
        GearFxUtils.GearTheme theme = GearFxUtils.THEMES.get(gearId);
        if (theme == null) return;
        UUID pid = player.getUniqueId();
        Map<String, BukkitTask> playerLoops = feedbackLoops.computeIfAbsent(pid, k -> new HashMap<>());
        // If a loop is already running for this gear, it is not replaced; because it polls
        // isOnCooldown, it picks up the new deadline on its next run.
        if (playerLoops.containsKey(gearId)) return;
        BukkitTask task = new BukkitRunnable() {
            int tick = 0;
            int unequippedTicks = 0;
            // Evaluated once, when the task is created; setCooldown stores the deadline before
            // calling this method, so it starts false and the ready burst plays when the cooldown
            // ends.
            boolean wasReady = !isOnCooldown(player, gearId);
            @Override public void run() {
                if (!player.isOnline()) {
                    cancel();
                    Map<String, BukkitTask> m = feedbackLoops.get(pid);
                    if (m != null) m.remove(gearId);
                    return;
                }
                // The task runs every 5 game ticks, so tick goes 5, 10, 15, …; it advances even
                // while the gear is unequipped.
                tick += 5;
                if (!isEquipped(player, gearId)) {
                    unequippedTicks += 5;
                    // 100 ticks is 20 consecutive unequipped runs, i.e. 5 s.
                    if (unequippedTicks >= 100) {
                        cancel();
                        Map<String, BukkitTask> m = feedbackLoops.get(pid);
                        if (m != null) m.remove(gearId);
                    }
                    return;
                }
                // Re-equipping resets the counter, so only a continuous 5 s without the gear ends
                // the loop.
                unequippedTicks = 0;
                if (isOnCooldown(player, gearId)) {
                    wasReady = false;
                    // tick is a multiple of 10 on every second run, so charge particles appear
                    // every 10 ticks (0.5 s) during the cooldown.
                    if (tick % 10 == 0) {
                        org.bukkit.Location p = GearFxUtils.weaponPoint(player);
                        org.bukkit.World world = player.getWorld();
                        // Themes that carry dust options pass them straight to spawnParticle; the
                        // others go through GearFxUtils.spawnSafe with a small speed value
                        // instead.
                        if (theme.chargeDust() != null) {
                            world.spawnParticle(theme.chargeParticle(), p, 2, 0.05, 0.05, 0.05, 0.0, theme.chargeDust());
                        } else {
                            GearFxUtils.spawnSafe(world, theme.chargeParticle(), p, 2, 0.05, 0.05, 0.05, 0.01);
                        }
                    }
                } else if (!wasReady) {
                    wasReady = true;
                    org.bukkit.Location p = GearFxUtils.weaponPoint(player);
                    org.bukkit.World world = player.getWorld();
                    if (theme.readyDust() != null) {
                        world.spawnParticle(theme.readyParticle(), p, 8, 0.1, 0.1, 0.1, 0.0, theme.readyDust());
                    } else {
                        GearFxUtils.spawnSafe(world, theme.readyParticle(), p, 8, 0.1, 0.1, 0.1, 0.02);
                    }
                    world.playSound(p, theme.readySound(), theme.readySoundVolume(), theme.readySoundPitch());
                } else if (tick % 30 == 0) {
                    spawnIdleReadyParticle(player, gearId);
                }
            }
        }.runTaskTimer(plugin, 0, 5);
        // runTaskTimer with delay 0 runs the task on a later tick, not during this call, so the
        // entry is stored before the first run could remove it.
        playerLoops.put(gearId, task);
    }

    /**
     * True if the given gearId is currently equipped by the player in any slot
     * (mainhand, offhand, or one of the four armor slots). Used by the feedback
     * loop to detect de-equip and self-terminate.
     */
    private boolean isEquipped(Player player, String gearId) {
        // Slots are checked main hand first, then off hand, then helm, chest, legs and boots; the
        // first match returns true.
        if (gearId.equals(mainHand(player)))                       return true;
        if (gearId.equals(gearIdIfNotBroken(player.getInventory().getItemInOffHand()))) return true;
        return gearId.equals(helm(player))
            || gearId.equals(chest(player))
            || gearId.equals(legs(player))
            || gearId.equals(boots(player));
    }

    /** Low-intensity idle glint at the held arm's weapon — subtle enough not to spam. */
    private void spawnIdleReadyParticle(Player player, String gearId) {
        GearFxUtils.GearTheme theme = GearFxUtils.THEMES.get(gearId);
        if (theme == null) return;
        // One particle with a 0.03 spread, against 8 with a 0.1 spread for the ready burst, keeps
        // the idle glint faint.
        org.bukkit.Location p = GearFxUtils.weaponPoint(player);
        org.bukkit.World world = player.getWorld();
        if (theme.readyDust() != null) {
            world.spawnParticle(theme.readyParticle(), p, 1, 0.03, 0.03, 0.03, 0.0, theme.readyDust());
        } else {
            GearFxUtils.spawnSafe(world, theme.readyParticle(), p, 1, 0.03, 0.03, 0.03, 0.0);
        }
    }

    /**
     * True when the wielder is a Deviant entity and the candidate is one of the neutral
     * mob types that has not been aggro'd yet (no attackerList metadata).
     */
    private boolean isProtectedNeutral(LivingEntity wielder, LivingEntity candidate) {
        if (!DeviantEntityListener.isDeviantEntityStatic(wielder)) return false;
        if (!NEUTRAL_MOB_TYPES.contains(candidate.getType())) return false;
        return !candidate.hasMetadata("attackerList");
    }

    /** Deals skill damage attributed to the wielder, ignoring invulnerability frames and
     *  keeping the target's velocity unchanged. */
    private void dealSkillDamage(LivingEntity player, LivingEntity target, double amount) {
        // The flag is set before target.damage because Bukkit fires the damage event synchronously
        // inside that call, so handlers can see that the hit comes from a skill.
        skillDamageInProgress.add(player.getUniqueId());
        try {
            // Clearing the no-damage ticks lets a bleed pulse 10 ticks after the previous hit
            // still register instead of being absorbed by the invulnerability window.
            target.setNoDamageTicks(0);
            Vector preDamageVelocity = target.getVelocity();
            // Passing the wielder as source attributes the damage to it.
            target.damage(amount, player);
            // Putting back the velocity read just before the hit cancels the knockback the damage
            // would otherwise add.
            target.setVelocity(preDamageVelocity);
        } finally {
            // The finally block clears the flag even if damage throws; otherwise the wielder would
            // stay flagged and all its later hits would read as skill damage.
            skillDamageInProgress.remove(player.getUniqueId());
        }
    }

    /**
     * UUID lookup, so the answer holds only while a dealSkillDamage call for this wielder is on
     * the stack.
     */
    public boolean isSkillDamageInProgress(LivingEntity wielder) {
        return skillDamageInProgress.contains(wielder.getUniqueId());
    }

    /** Composite Bow bleed. Fires every 10 ticks for up to 10 ticks. */
    private void applyCompositeBleed(LivingEntity wielder, LivingEntity target, double tickDamage) {
        java.util.UUID tid = target.getUniqueId();
        // Ten pulses, each 10 ticks apart, give 100 ticks, or about 5 s of bleeding, counted from
        // the latest application.
        compositeBleedTicksLeft.put(tid, 10);
        compositeBleedTickDamage.put(tid, tickDamage);
        // The running task reads both maps on every pulse, so the reset count and the new pulse
        // damage take effect on its next run.
        if (!compositeBleedActive.add(tid)) return; // already running — just refresh the timer
        LivingEntity bleeding = target;
        new BukkitRunnable() {
            @Override public void run() {
                // A missing entry reads as 0, which ends the task on this run.
                int ticksLeft = compositeBleedTicksLeft.getOrDefault(tid, 0);
                // The task stops when the pulses run out or the target is gone or dead; clearing
                // all three structures lets the next hit start a new task.
                if (ticksLeft <= 0 || !bleeding.isValid() || bleeding.isDead()) {
                    compositeBleedTicksLeft.remove(tid);
                    compositeBleedTickDamage.remove(tid);
                    compositeBleedActive.remove(tid);
                    cancel();
                    return;
                }
                double dmg = compositeBleedTickDamage.getOrDefault(tid, 0.0);
                // Each pulse goes through dealSkillDamage, so it ignores invulnerability frames
                // and adds no knockback.
                dealSkillDamage(wielder, bleeding, dmg);
                bleeding.getWorld().spawnParticle(org.bukkit.Particle.DUST,
                        bleeding.getLocation().add(0, 1.0, 0), 4, 0.2, 0.2, 0.2, 0,
                        new org.bukkit.Particle.DustOptions(Color.fromRGB(150, 10, 10), 0.8f));
                // The count drops after damage is dealt, so a count of 10 yields exactly 10
                // pulses.
                compositeBleedTicksLeft.put(tid, ticksLeft - 1);
            }
        }.runTaskTimer(plugin, 10L, 10L);
    }

    /** Void Rend bleed. Fires every 10 ticks for up to 8 ticks (4 s total). */
    private void applyVoidRendBleed(LivingEntity wielder, LivingEntity target, double tickDamage) {
        java.util.UUID tid = target.getUniqueId();
        voidRendTicksLeft.put(tid, 8);
        voidRendTickDamage.put(tid, tickDamage);
        // As with the composite bleed, a re-hit only resets the count to 8 and swaps in the new
        // pulse damage.
        if (!voidRendActive.add(tid)) return; // already running — just refresh the timer
        LivingEntity wounded = target;
        new BukkitRunnable() {
            @Override public void run() {
                int ticksLeft = voidRendTicksLeft.getOrDefault(tid, 0);
                // The same stop-and-cleanup rule as the composite bleed: an exhausted count or a
                // gone or dead target ends the task.
                if (ticksLeft <= 0 || !wounded.isValid() || wounded.isDead()) {
                    voidRendTicksLeft.remove(tid);
                    voidRendTickDamage.remove(tid);
                    voidRendActive.remove(tid);
                    cancel();
                    return;
                }
                double dmg = voidRendTickDamage.getOrDefault(tid, 0.0);
                dealSkillDamage(wielder, wounded, dmg);
                wounded.getWorld().spawnParticle(org.bukkit.Particle.SMOKE,
                        wounded.getLocation().add(0, 1.0, 0), 4, 0.15, 0.25, 0.15, 0.01);
                voidRendTicksLeft.put(tid, ticksLeft - 1);
            }
        }.runTaskTimer(plugin, 10L, 10L);
    }

    /**
     * Bleeds the target for BLOODTHIRST_BLEED_TICKS pulses, 20 ticks apart, starting 20 ticks
     * after the first application; each pulse also heals the wielder if it still holds
     * ztbow_bloodthirst.
     */
    private void applyBloodthirstBleed(LivingEntity wielder, LivingEntity target, double tickDamage) {
        java.util.UUID tid = target.getUniqueId();
        bloodthirstBleedTicksLeft.put(tid, BLOODTHIRST_BLEED_TICKS);
        bloodthirstBleedTickDamage.put(tid, tickDamage);
        // The add fails when a bleed is already running on this target; the refreshed count and
        // damage are then used by that task.
        if (!bloodthirstBleedActive.add(tid)) return;
        LivingEntity bleeding = target;
        new BukkitRunnable() {
            @Override public void run() {
                int ticksLeft = bloodthirstBleedTicksLeft.getOrDefault(tid, 0);
                if (ticksLeft <= 0 || !bleeding.isValid() || bleeding.isDead()) {
                    bloodthirstBleedTicksLeft.remove(tid);
                    bloodthirstBleedTickDamage.remove(tid);
                    bloodthirstBleedActive.remove(tid);
                    cancel();
                    return;
                }
                double dmg = bloodthirstBleedTickDamage.getOrDefault(tid, 0.0);
                dealSkillDamage(wielder, bleeding, dmg);
                // Checked on each pulse, so switching the main hand away from ztbow_bloodthirst
                // stops the healing but not the bleed.
                if (wielder.isValid() && "ztbow_bloodthirst".equals(mainHand(wielder))) {
                    double maxHealth = wielder.getAttribute(Attribute.MAX_HEALTH).getValue();
                    // The heal equals the stored pulse damage, not the damage actually taken, and
                    // is capped at max health: max 20, health 18, pulse 4 → 20.
                    wielder.setHealth(Math.min(maxHealth, wielder.getHealth() + dmg));
                    wielder.getWorld().spawnParticle(org.bukkit.Particle.DUST,
                            wielder.getLocation().add(0, 1.0, 0), 4, 0.2, 0.3, 0.2, 0,
                            new org.bukkit.Particle.DustOptions(Color.fromRGB(150, 0, 40), 0.7f));
                    wielder.getWorld().playSound(wielder.getLocation(), Sound.ENTITY_GENERIC_DRINK, 0.25f, 1.1f);
                }
                bleeding.getWorld().spawnParticle(org.bukkit.Particle.DUST,
                        bleeding.getLocation().add(0, 1.0, 0), 6, 0.2, 0.3, 0.2, 0,
                        new org.bukkit.Particle.DustOptions(Color.fromRGB(150, 0, 40), 0.9f));
                bleeding.getWorld().playSound(bleeding.getLocation(), Sound.ENTITY_PLAYER_HURT, 0.25f, 0.8f);
                bloodthirstBleedTicksLeft.put(tid, ticksLeft - 1);
            }
        }.runTaskTimer(plugin, 20L, 20L);
    }

}
