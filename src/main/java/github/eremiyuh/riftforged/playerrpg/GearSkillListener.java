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

import com.destroystokyo.paper.event.player.PlayerJumpEvent;
import github.eremiyuh.riftforged.Riftforged;
import github.eremiyuh.riftforged.deviant.DeviantEntityListener;
import github.eremiyuh.riftforged.deviant.DeviantRpgCombatListener;
import github.eremiyuh.riftforged.utils.FallDebugManager;
import github.eremiyuh.riftforged.utils.GearFxUtils;
import github.eremiyuh.riftforged.utils.GearRegistry;
import github.eremiyuh.riftforged.utils.TeamUtils;
import github.eremiyuh.riftforged.utils.WorldUtils;
import io.papermc.paper.event.entity.EntityLoadCrossbowEvent;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.damage.DamageType;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Boss;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.ThrownPotion;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.event.player.PlayerToggleSprintEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.EquipmentSlotGroup;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.CrossbowMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.tag.DamageTypeTags;
import org.bukkit.util.Vector;

/**
 * The maps below are plain HashMaps; the tasks shown here are scheduled with runTaskTimer, so they
 * run on the server thread alongside event handling.
 */
public class GearSkillListener implements Listener {

    private static final String SHOT_BY_GEAR_METADATA = "gear_shot_by";
    // ── Cooldown & charge infrastructure ─────────────────────────────────────
    /**
     * Owner of every task scheduled in this listener and of the rpgCrit FixedMetadataValue. Each
     * delayed effect (bleeds, echoes, burn zones, roots, curse timers) is registered against it.
     */
    /**
     * Owning plugin, used to list online players and to schedule the tick task.
     */
    /**
     * Used for logging and to leave this plugin's own listeners out of the fall report's listener
     * list.
     */
    /**
     * Owner of the delayed buff-end tasks and of the lingering particle effect, so both are tied
     * to this plugin's scheduler.
     */
    private final Riftforged plugin;
    // Per-player, per-gear cooldowns.
    /* Per-entity cooldown store: playerUUID → (gearId → expiry epoch ms). */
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

    // ----------------------------------------------------------------
    // Feedback loop tasks
    // ----------------------------------------------------------------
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

    /**
     * UUIDs listed here are ignored both as damage victims for reactive effects and as attackers,
     * so their hits skip every gear effect in this class.
     */
    /** Wielders whose damage is currently being dealt by a skill (see dealSkillDamage). */
    private final Set<UUID> skillDamageInProgress = new HashSet<>();
    /**
     * Per-swing values keyed by wielder UUID; cleanupSwingGearDecision removes both entries on
     * every damage event the wielder causes, so each hit starts with neither cached.
     */
    /**
     * Backing cache for procRoll, keyed by wielder UUID.
     */
    private final Map<UUID, Double> swingGearProcRoll = new HashMap<>();
    // Per-wielder cache of the "would this swing fire / can this shot fire" predicate,
    // shared by the melee and ranged checks.
    private final Map<UUID, Boolean> swingGearReadyCache = new HashMap<>();

    /** Per-wielder random proc roll, reused until the cached value is removed. */
    private double procRoll(LivingEntity wielder) {
        // computeIfAbsent draws Math.random(), a value in [0, 1), only when no roll is cached;
        // every later call returns that same value, so several proc checks share one roll until
        // the entry is removed.
        return swingGearProcRoll.computeIfAbsent(wielder.getUniqueId(), k -> Math.random());
    }

    // ID of gear currently fully charged; absent when idle or still charging.
    // ── Stateful buff / charge skills ──────────────────────────────────────
    /** Mythic Blade / Creation Weaver: gear id currently in "charged" mode per player. */
    private final Map<UUID, String> chargedGear = new HashMap<>();
    // ----------------------------------------------------------------
    // Charge tracking
    // ----------------------------------------------------------------
    // Charge progress in ticks, per gear.
    private final Map<UUID, Map<String, Integer>> chargeTicks   = new HashMap<>();
    // Last location seen during charge — for movement detection.
    /**
     * Per player, the location last seen for each charge skill, keyed by gear id; cleared together
     * with the other charge maps in clearChargeProgress.
     */
    private final Map<UUID, Map<String, Location>> chargeLastLoc   = new HashMap<>();
    // How many consecutive checks this player has stood still while charging this gear.
    /**
     * Per player, a count of ticks for each stillness-based charge skill, keyed by gear id.
     */
    private final Map<UUID, Map<String, Integer>> chargeStillTicks = new HashMap<>();

    /**
     * Maps a target's UUID to the epoch millisecond when its mark lapses, which is 6000 ms after
     * marking. The detonation check runs 100 ticks (about 5 s at 20 ticks per second) after the
     * nova, which leaves about one second of margin.
     */
    /** Assassination Bow: target id -> mark expiry ms. */
    private final Map<UUID, Long> markExpiry = new HashMap<>();
    /**
     * Maps a target's UUID to the UUID of the entity that marked it last. A later nova from
     * someone else overwrites the entry, so the earlier caster's delayed detonation skips that
     * target.
     */
    /** Assassination Bow: target id -> player id whose arrow currently marked them. */
    private final Map<UUID, UUID> markedBy = new HashMap<>();

    private final Map<UUID, Integer> bloodthirstBleedTicksLeft = new HashMap<>();
    private final Map<UUID, Double> bloodthirstBleedTickDamage = new HashMap<>();
    private final Set<UUID> bloodthirstBleedActive = new HashSet<>();
    /**
     * Number of bloodthirst pulses; with the 20-tick period used in applyBloodthirstBleed that is
     * 10 × 20 = 200 ticks, or 10 s at 20 ticks per second.
     */
    private static final int BLOODTHIRST_BLEED_TICKS = 10;

    /* ztbow_bloodvein: per-target bleed-stack state and per-target ticker guard. */
    private final Map<UUID, Integer> ruptureStacks     = new HashMap<>();
    /**
     * Remaining ticker runs for a target's bloodvein bleed. Every hit resets it to 4 and the
     * ticker lowers it by one per damaging run, so the bleed always lasts four more ticks after
     * the latest hit, whatever the stack count.
     */
    private final Map<UUID, Integer> ruptureTicksLeft  = new HashMap<>();
    /**
     * Guards against a second ticker. Set.add returns true only when no ticker is running for this
     * target. The ticker removes the entry when it stops, so the next hit after that starts a
     * fresh ticker.
     */
    private final Set<UUID>          ruptureActive     = new HashSet<>();

    /* ztbow_dante: player UUID → hits banked while the buff is active. */
    /**
     * Reset to 0 whenever Devil Trigger starts and removed when its expiry task runs, so an entry
     * exists only while that buff is live.
     */
    private final Map<UUID, Integer> devilTriggerBanked = new HashMap<>();
    /* ztbow_dante: player UUID → summed damage of the banked hits. */
    /**
     * Damage total banked during the Devil Trigger buff; reset to 0.0 on activation and read once
     * at expiry as the damage each nearby hostile takes from the blast.
     */
    private final Map<UUID, Double> devilTriggerBankedDamage = new HashMap<>();

    /* ztbow_danteawk: player UUID → hit counter. Every 4th hit lands a
     * phantom copy of that hit's damage on the target a beat later. */
    /** Rebellion (Dante's Awakening): player -> hit counter; every 4th hit procs. */
    private final Map<UUID, Integer> rebellionHitCount = new HashMap<>();

    /* ztbow_death_bringer: player UUIDs whose next full-charge strike gets bonus
     * damage; cleared when it fires. */
    /**
     * UUIDs whose next Reaper's Bow shot has already been paid for in health. This method only
     * adds to it, and while an id stays present the companion branch will not spend health again.
     */
    /** Death Bringer: wielders whose next swing is empowered. */
    private final Set<UUID> reaperEmpowered = new HashSet<>();
    /**
     * Players whose main-hand right-click just cast a skill; an entry lives at most until the next
     * scheduler tick, long enough to swallow the matching off-hand event.
     */
    private final Set<UUID> suppressPairedOffHandInteract = new HashSet<>();

    /* ztbow_grim: target UUID → wielder who marked it + mark expiry
     * (epoch ms). The wielder's next hit inside the window shatters the mark. */
    /** Grim Mark: target id -> wielder that marked them. */
    private final Map<UUID, UUID> grimMarkedBy = new HashMap<>();
    /**
     * Read together with grimMarkedBy. A missing entry defaults to 0 in the check, so a target
     * with no expiry never counts as marked. Both entries are removed together when the mark
     * shatters. An expired entry simply stays until a later proc overwrites it.
     */
    /** Grim Mark: target id -> mark expiry ms. */
    private final Map<UUID, Long> grimMarkExpiry = new HashMap<>();

    /* ztbow_holy_greatsword: wielder UUID → expiry epoch ms per active
     * absorption stack (max 3). */
    /**
     * A list of expiry times per player, discarded whole on death and on quit.
     */
    private final Map<UUID, List<Long>> aegisShieldExpiry = new HashMap<>();

    /* ztbow_holy_sword: wielder UUID → expiry epoch ms per active
     * stack; the 5th stack detonates them and resets the count. */
    private final Map<UUID, List<Long>> radiantFocusStacks = new HashMap<>();
    /* ztbow_royal_slash: target UUID → expiry epoch ms while exposed. */
    private final Map<UUID, Long> exposedUntil = new HashMap<>();

    /* ztbow_wolfblade: wielder UUID → current stack count
     * (0..3) plus the expiry of the active buff (epoch ms). */
    private final Map<UUID, Integer> packAlphaStacks = new HashMap<>();
    /**
     * Written on every wolfblade hit as now plus the tiered duration in milliseconds. Within this
     * method the stack count beside it is only ever raised, capped at 3.
     */
    private final Map<UUID, Long>    packAlphaExpiry = new HashMap<>();

    /**
     * Current stillness charge per player, from 0 to 100; movement resets it to 0 rather than
     * removing the entry.
     */
    /* ztbow_yamato: player UUID → accrued stationary ticks. */
    /** Yamato: per-player stillness ticks; 100 ticks arm the charged swing. */
    private final Map<UUID, Integer> stillnessTicks = new HashMap<>();
    /**
     * Location seen on the previous stillness call; the next call compares against it to decide
     * whether the player moved.
     */
    private final Map<UUID, Location> stillnessLastLoc = new HashMap<>();
    /**
     * Players whose full-charge cue has already played during the current still stretch, so the
     * cue fires once until they move.
     */
    private final Set<UUID> stillnessAnnounced = new HashSet<>();
    private static final int STILLNESS_MAX_TICKS = 100; // 5s

    /**
     * Key of the +1.0 knockback-resistance modifier; finding it by key keeps adding idempotent and
     * lets removal target only this modifier.
     */
    private final NamespacedKey yamatoKbKey;
    private static final String DRAW_FORCE_METADATA = "gear_draw_force";

    // ----------------------------------------------------------------
    // Ranged weapon detection
    // ----------------------------------------------------------------
    // Bows whose skill only procs when the player holds the draw long enough
    /**
     * Bows that only show their "ready" burst once they have been drawn for the full
     * hold time (see {@link #requiredHoldTicks}).
     */
    /**
     * Every id here also appears in RANGED_DRAW_GEAR_IDS; the two crossbows are the ranged draw
     * gear left out of this set.
     */
    private static final Set<String> FULL_DRAW_GATED_BOWS = Set.of("composite_bow", "thundering_pulse", "assassination_bow", "ztbow_daedric");
    /**
     * Bow and crossbow gear IDs, which also seed the larger charge-relevant set below.
     */
    /**
     * Every gear id that gets draw feedback in tickRangedDraw: the gated bows plus two crossbow
     * ids. Which branch runs depends on the item's material, not on which set an id is in.
     */
    private static final Set<String> RANGED_DRAW_GEAR_IDS = Set.of(
            "composite_bow",
            "thundering_pulse",
            "assassination_bow",
            "ztbow_daedric",
            "netherite_crossbow",
            "riesling_crossbow"
    );

    /**
     * Main-hand gear ids that need the per-tick charge work in the charge tracker loop.
     */
    private static final Set<String> CHARGE_RELEVANT_MAINHAND_GEAR_IDS;

    /**
     * True once the ready burst has played for the current draw, so it plays only once. It is
     * removed with the draw start tick when drawing stops, which lets the next draw play it again.
     */
    /**
     * Both ranged maps are keyed by shooter UUID: rangedReadyFired is cleared on every gear shot,
     * and rangedDrawStartTick only on shots from full-draw-gated bows by players.
     */
    private final Map<UUID, Boolean> rangedReadyFired = new HashMap<>();
    /** Charge-loop tick at which the wielder started drawing a ranged weapon. */
    private final Map<UUID, Long>    rangedDrawStartTick = new HashMap<>();

    /**
     * Each victim's list holds one expiry timestamp in epoch milliseconds per sunder stack; the
     * stack count is the list size.
     */
    /* ztbow_lumberjack: target UUID → expiry epoch ms per active mark,
     * plus the bonus percent per stack applied to that target. */
    private final Map<UUID, List<Long>> sunderStacks = new HashMap<>();
    /**
     * Per-victim percent bonus for each stack, removed together with the stack list once every
     * stack has expired.
     */
    /**
     * Holds one value per target, replaced by whichever lumberjack wielder hit it last. Two
     * wielders on different tiers therefore share the most recent percent for all marks on that
     * target.
     */
    private final Map<UUID, Double> sunderPercentPerStack = new HashMap<>();
    /**
     * Per-wielder stack count; this method only ever removes an entry, never adds or changes one.
     */
    /**
     * Counter keyed by entity UUID, so an entity's entry survives equipment changes but is removed
     * when that entity dies.
     */
    /* Frostmorne: player UUID → collected soul count (0–15). */
    private final Map<UUID, Integer> soulStacks = new HashMap<>();
    private static final int                SOULREAP_MAX_STACKS = 15;

    /* Murasama: player UUID → current frenzy stack count (0–5). */
    private final Map<UUID, Integer> frenzyStacks = new HashMap<>();
    /* Murasama: player UUID → epoch ms at which the current frenzy stack expires.
     * Each hit pushes this forward 2 s; if a hit lands after it has already passed,
     * the stack count resets to 1 instead of accumulating. */
    private final Map<UUID, Long> frenzyStackExpiry = new HashMap<>();
    /* Murasama: wielders whose next hit releases the burst; consumed on a
     * non-player wielder's hit. */
    /**
     * UUIDs with an armed Murasama frenzy burst. As with reaperEmpowered, membership blocks
     * re-arming, and removal happens elsewhere.
     */
    /** Murasama: NPC wielders whose next swing is armed for a burst. */
    private final Set<UUID> frenzyBurstArmed = new HashSet<>();

    /**
     * Victim UUID to the millis of its last successful thorned_blade proc, used for the 1-second
     * cooldown. A missing entry reads as 0, so a holder's first hit always passes the cooldown
     * check.
     */
    private final Map<UUID, Long>  brambleWardLastProc = new HashMap<>();

    /* Awakened Lichblade: target UUID → epoch ms at which the max-HP debuff
     * expires. The AttributeModifier itself is keyed under lichbladeCurseKey so it
     * can be located and removed. */
    /**
     * Keyed by the cursed target's UUID rather than the wielder's, so non-player entities can
     * appear here too.
     */
    private final Map<UUID, Long> lichbladeCurseExpiry = new HashMap<>();
    /**
     * A single key for the whole listener. A target can carry at most one lichblade max-health
     * modifier, because each new curse first removes the one filed under this key and then adds
     * its own.
     */
    /**
     * Key of the max-health modifier the curse applies; removing by this key leaves other
     * max-health modifiers intact.
     */
    private final NamespacedKey lichbladeCurseKey;

    /* Brimstone Claymore: player UUID → hit counter (every 3rd strike spawns the burn zone). */
    private final Map<UUID, Integer> claymoreHitCount = new HashMap<>();

    private final Map<UUID, Integer> voidRendTicksLeft = new HashMap<>();
    private final Map<UUID, Double> voidRendTickDamage = new HashMap<>();
    private final Set<UUID> voidRendActive = new HashSet<>();

    /** Player UUID → ember stacks (emberblade), lost when the holder is struck */
    /* Emberblade: player UUID → stored ember stack count (0–5). */
    private final Map<UUID, Integer> emberStacks = new HashMap<>();
    /* Soulrender: target UUID → list of per-stack expiry timestamps (epoch ms). */
    private final Map<UUID, List<Long>> soulRendStacks = new HashMap<>();
    /* Soulstealer: wielders armed by a killing blow — their NEXT strike detonates. */
    private final Set<UUID> soulStealerArmed = new HashSet<>();

    /* Storms_edge: player UUID -> position at the last hit, feeding the
     * 0-10 block distance ramp. The first hit has no baseline and gets no bonus. */
    private final Map<UUID, Location> stormsEdgeLastHitLoc = new HashMap<>();

    /* Thunderbrand: target UUID -> mark expiry (epoch ms). */
    /**
     * Expiry times in epoch milliseconds; an expired entry is removed only when that entity next
     * deals damage.
     */
    private final Map<UUID, Long> thunderbrandExpiry = new HashMap<>();

    /* Thunderbringer: wielder UUID -> overcharge stack count (0-5). The 5th hit
     * releases an AoE, then clears the pool. */
    private final Map<UUID, Integer> overchargeStacks = new HashMap<>();
    /* Waxweaver: target UUID -> stack expiry timestamps (epoch ms). */
    private final Map<UUID, List<Long>> waxweaverStacks = new HashMap<>();

    private final Map<UUID, Integer> compositeBleedTicksLeft = new HashMap<>();
    private final Map<UUID, Double> compositeBleedTickDamage = new HashMap<>();
    private final Set<UUID> compositeBleedActive = new HashSet<>();

    private static final long CHARGE_WALK_TICKS_MYTHIC     = 60; // 3.0 s
    private static final long CHARGE_WALK_TICKS_WEAVER     = 60; // 3.0 s
    private static final double CHARGE_MOVE_THRESHOLD      = 0.02;
    private static final int CHARGE_GRACE_TICKS                   = 6; // 0.3 s

    // ── Buff state store: playerUUID → (gearId → expiry epoch ms) ────────
    /**
     * Per wielder, maps gear id to the epoch-millisecond time its buff ends; the buff's own expiry
     * task also deletes entries.
     */
    /** Active timed buffs: wielder -> gearId -> buff-end timestamp ms. */
    private final Map<UUID, Map<String, Long>> buffActiveUntil = new HashMap<>();

    /**
     * Consecutive calls of tickFlamaticCharge made while sneaking with the katana; cleared when
     * the player stops sneaking, swaps weapon or completes the charge.
     */
    private final Map<UUID, Integer> sneakChargeTicks = new HashMap<>();
    /**
     * Flamatic Katana: UUID set of players with an active Flame Charge.
     */
    private final Set<UUID> flamaticCharged = new HashSet<>();
    private static final long SNEAK_CHARGE_TICKS_FLAMATIC = 160L; // 8.0 s

    // ----------------------------------------------------------------
    // Tick counter of the charge tracker loop
    // ----------------------------------------------------------------
    /**
     * Shared counter, used here only modulo 30 to pace the idle particle for every charged player
     * at once.
     */
    // Tick counter of the charge loop.
    /**
     * Read only as a multiple-of-30 check that spaces out the idle ready pulse at full charge.
     */
    private long chargeLoopTick = 0L;
    /**
     * Per-player charge-relevance cache — see {@link #CHARGE_RELEVANT_MAINHAND_GEAR_IDS}.
     * Absent key = unknown, treated as relevant (fail-open); refreshed by the 1 s reconcile sweep.
     */
    /**
     * Set to true for players when the Bloodthirst stance activates.
     */
    private final Map<UUID, Boolean> chargeRelevantCache = new HashMap<>();

    /** Rooted players: UUID → System.currentTimeMillis() expiry. Rooted players can't jump. */
    /**
     * Root expiry per player in System.currentTimeMillis() milliseconds; written only for Player
     * targets.
     */
    private final Map<UUID, Long> rootedUntil = new HashMap<>();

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

    /*
     * Decides whether a wielder's gear skill would fire right now, and runs the timed buffs and area
     * slashes of several gear pieces. The ready checks read the main-hand gear id and branch on it,
     * consulting per-wielder state maps such as cooldowns, buff end times, charge mode, marks, hit
     * counters and stillness ticks. Both checks memoise their answer in one cache keyed only by
     * wielder. Timed buffs are stamped into buffActiveUntil and cleared by a scheduled task, which
     * then starts the gear's cooldown. The slash methods play sound and particles, filter nearby
     * living entities by shape and relation, and then call the shared skill-damage routine.
     */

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

    /*
     * Runs the scripted effects of weapon skills: area fields that pulse once a second, a wall-checked
     * teleporting dash that picks its victims before it moves the wielder, a root-then-slash combo,
     * and a per-player stillness charge for a bow. Timed effects are BukkitRunnables scheduled on
     * plugin that count their own progress and cancel themselves when done or when their world or
     * target is gone. Every hit goes through dealSkillDamage, after targets are filtered with the
     * deviant check and isProtectedNeutral. The stillness charge keeps its state in three per-player
     * collections and expects to be called repeatedly with the gear id currently in the main hand.
     */
    /**
     * Per-player state is keyed by UUID, and the three stillness collections are always cleared
     * together when the bow leaves the main hand.
     */

    // ---------------------------------------------------------------------
    // TOXIC LONG SWORD — Toxic Cloud
    // ---------------------------------------------------------------------

    /**
     * Scripted 10-second toxic cloud at {@code center}: an opening burst of
     * green dust, then every second ambient particles are re-emitted and
     * every hostile entity in range takes damage. DEVIANTS are never damaged.
     *
     * @param caster the entity that triggered the skill
     */
    private void spawnToxicCloud(LivingEntity caster, Location center) {
        // The cloud is anchored to a fixed Location, not to the caster, so it stays put when the
        // caster moves; a location without a world aborts before any effect.
        World world = center.getWorld();
        if (world == null) return;

        // Opener — spider hiss + green puff.
        world.playSound(center, Sound.ENTITY_SPIDER_HURT, 1.0f, 0.8f);
        world.playSound(center, Sound.BLOCK_SLIME_BLOCK_STEP, 0.6f, 0.6f);
        world.playSound(center, Sound.ENTITY_WITCH_THROW, 0.7f, 1.1f);

        final Particle.DustOptions venomDust = new Particle.DustOptions(Color.fromRGB(60, 180, 60), 1.8f);
        // It is the half-size passed to getNearbyEntities, so the damage area is a 30 × 30 × 30
        // cube around center, not a sphere; particle spreads use fractions of it, e.g. 0.8 × 15 =
        // 12 blocks.
        final double radius = 15.0;   // shared between damage check and particle visuals
        // Opening burst — wide dome of toxic particles.
        world.spawnParticle(Particle.DUST, center, 80,
                radius * 0.8, 1.0, radius * 0.8, 0, venomDust);
        world.spawnParticle(Particle.SNEEZE, center, 25,
                radius * 0.66, 0.5, radius * 0.66, 0.02);
        world.spawnParticle(Particle.WITCH, center, 20,
                radius * 0.66, 0.4, radius * 0.66, 0.02);

        // Per-second damage is read once at cast time, so later changes to the caster do not alter
        // a running cloud.
        final double dmgPerTick = vBase(caster, "toxic_long_sword", 4.0);
        // elapsed grows by 20 per run, so the task pulses at elapsed 0, 20, …, 180 (ten pulses)
        // and cancels on the eleventh run when elapsed reaches 200.
        final int totalTicks = 200;   // 10 seconds at 1 Hz

        // The first pulse waits 20 ticks, so the opening burst and the first damage land a second
        // apart.
        new BukkitRunnable() {
            int elapsed = 0;

            @Override
            public void run() {
                if (elapsed >= totalTicks) { cancel(); return; }

                // Re-read each run so the task stops itself if the world is gone instead of
                // spawning into it.
                World w = center.getWorld();
                if (w == null) { cancel(); return; }

                // Ambient cloud drift.
                w.spawnParticle(Particle.DUST, center, 60,
                        radius * 0.8, 0.2, radius * 0.8, 0, venomDust);
                w.spawnParticle(Particle.SNEEZE, center, 15,
                        radius * 0.53, 0.2, radius * 0.53, 0.01);

                // Damage. Players are included only in PvP-enabled
                // worlds. Allies are always exempt.
                for (Entity e : w.getNearbyEntities(center, radius, radius, radius)) {
                    // Computed before the LivingEntity check; the cast cannot fail because every
                    // Player is a LivingEntity, and the && chain reaches areAllies only when PvP
                    // is on.
                    boolean hostile = e instanceof Monster
                            || (e instanceof Player && WorldUtils.isPvpEnabled(w)
                                    && !TeamUtils.areAllies(caster, (LivingEntity) e));
                    if (!(e instanceof LivingEntity le) || !hostile) continue;
                    // The caster is skipped even if it is a Monster, and deviant entities and
                    // those isProtectedNeutral accepts are skipped before any damage.
                    if (le.equals(caster)) continue;
                    if (DeviantEntityListener.isDeviantEntityStatic(le)) continue;
                    if (isProtectedNeutral(caster, le)) continue;
                    dealSkillDamage(caster, le, dmgPerTick);
                    // A small puff on each victim makes individual hits visible inside the wider
                    // cloud.
                    w.spawnParticle(Particle.DUST, le.getLocation().add(0, 1, 0), 6,
                            0.25, 0.3, 0.25, 0, venomDust);
                }
                elapsed += 20;
            }
        }.runTaskTimer(plugin, 20L, 20L);
    }

    // ---------------------------------------------------------------------
    // WINTER'S EMBRACE — frost field
    // ---------------------------------------------------------------------

    /**
     * Spawns a 10-second frosty AoE at {@code center}. Every second it
     * pulses: damages and slows hostile players and monsters nearby (never
     * DEVIANTS), gives regeneration to the caster if they're inside the
     * field, and to every other non-hostile entity in it.
     */
    private void castWintersEmbrace(LivingEntity caster, Location center) {
        // Like the toxic cloud, the field is anchored to a fixed location; without a world nothing
        // happens.
        World world = center.getWorld();
        if (world == null) return;

        world.playSound(center, Sound.BLOCK_GLASS_BREAK, 0.8f, 0.7f);
        world.playSound(center, Sound.ENTITY_PLAYER_HURT_FREEZE, 0.6f, 0.8f);
        world.playSound(center, Sound.BLOCK_CONDUIT_ACTIVATE, 0.4f, 1.6f);

        final Particle.DustOptions frostDust = new Particle.DustOptions(Color.fromRGB(140, 210, 255), 1.6f);
        final double radius = 10.0;
        final int totalTicks = 200;   // 10 seconds at 1 Hz
        // Flat damage, unlike the toxic cloud's vBase value, so it does not depend on the caster.
        final double dmgPerTick = 4.0;

        // Opening burst — wide dome of frost.
        world.spawnParticle(Particle.DUST, center, 80, radius * 0.8, 0.3, radius * 0.8, 0, frostDust);
        world.spawnParticle(Particle.SNOWFLAKE, center, 40, radius * 0.66, 0.4, radius * 0.66, 0.02);
        world.spawnParticle(Particle.CLOUD, center, 20, radius * 0.5, 0.2, radius * 0.5, 0.01);

        // Same timing as the toxic cloud: first pulse after one second, ten pulses at elapsed 0 to
        // 180, cancel when elapsed reaches 200.
        new BukkitRunnable() {
            int elapsed = 0;

            @Override
            public void run() {
                if (elapsed >= totalTicks) { cancel(); return; }
                World w = center.getWorld();
                if (w == null) { cancel(); return; }

                // Ambient frost drift.
                w.spawnParticle(Particle.DUST, center, 50, radius * 0.8, 0.2, radius * 0.8, 0, frostDust);
                w.spawnParticle(Particle.SNOWFLAKE, center, 15, radius * 0.53, 0.2, radius * 0.53, 0.01);

                // Heal the caster while they're inside the embrace.
                if (caster.isValid() && !caster.isDead() && w.equals(caster.getWorld())) {
                    if (caster.getLocation().distanceSquared(center) <= radius * radius) {
                        // Duration shrinks with elapsed so regeneration fades out with the field:
                        // 200 ticks on the first pulse, 20 on the last; re-adding it each second
                        // refreshes it.
                        caster.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, totalTicks - elapsed, 1));
                        w.spawnParticle(Particle.HEART, caster.getLocation().add(0, 1, 0), 4, 0.25, 0.3, 0.25, 0.01);
                    }
                }

                // The caster is skipped in this loop because its healing is handled above.
                for (Entity e : w.getNearbyEntities(center, radius, radius, radius)) {
                    if (!(e instanceof LivingEntity le)) continue;
                    if (le.equals(caster)) continue;
                    if (DeviantEntityListener.isDeviantEntityStatic(le)) continue;
                    if (isProtectedNeutral(caster, le)) continue;

                    // Anything that is neither a Monster nor a non-allied Player in a PvP world
                    // takes the healing branch, including animals and allied players.
                    boolean hostile = le instanceof Monster
                            || (le instanceof Player && WorldUtils.isPvpEnabled(w) && !TeamUtils.areAllies(caster, le));
                    if (hostile) {
                        dealSkillDamage(caster, le, dmgPerTick);
                        w.spawnParticle(Particle.SNOWFLAKE, le.getLocation().add(0, 1, 0), 8, 0.25, 0.3, 0.25, 0.01);
                        // Slowness (amplifier 1, 40 ticks) is added only when the entity has no
                        // Slowness at all, so an existing stronger or longer Slowness is left
                        // untouched.
                        if (!le.hasPotionEffect(PotionEffectType.SLOWNESS)) {
                            le.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 40, 1));
                        }
                    } else {
                        // Non-hostile entities inside the field get regeneration.
                        le.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, totalTicks - elapsed, 1));
                        w.spawnParticle(Particle.HEART, le.getLocation().add(0, 1, 0), 4, 0.25, 0.3, 0.25, 0.01);
                    }
                }
                elapsed += 20;
            }
        }.runTaskTimer(plugin, 20L, 20L);
    }

    // ---------------------------------------------------------------------
    // CYBER KATANA — Dash Slash + Energy Trail
    // ---------------------------------------------------------------------

    /**
     * Teleports the wielder forward up to 10 blocks along their look
     * direction (or toward {@code aimTarget}, if any), hitting everything
     * along the path and leaving a neon trail behind.
     */
    private void performDashSlash(LivingEntity wielder, LivingEntity aimTarget) {
        // direction is flattened to the horizontal plane so the dash never changes height.
        World world = wielder.getWorld();
        Vector direction;
        if (aimTarget != null) {
            direction = aimTarget.getLocation().toVector()
                    .subtract(wielder.getLocation().toVector())
                    .setY(0);
        } else {
            direction = wielder.getLocation().getDirection().clone().setY(0);
        }
        // A zero horizontal direction, e.g. a target straight above or a wielder looking straight
        // up or down, cannot be normalized, so it falls back to +X.
        if (direction.lengthSquared() < 0.0001) {
            direction = new Vector(1, 0, 0);
        }
        direction = direction.normalize();

        // start is captured before the teleport and shared by the wall check, the hit test and the
        // trail.
        Location start = wielder.getLocation();
        // --- Wall check: shorten the dash if a solid block intersects the
        // forward line. We sample the path in 0.5-block steps; if any
        // sample is a solid (non-passable) block, the dash terminates
        // just before that step. Minimum dash distance is 0.5 blocks.
        double dashDistance = 10.0;
        double stepSize = 0.5;
        // 10 / 0.5 = 20 samples at distances 0.5, 1.0, …, 10.0.
        int maxSteps = (int) Math.round(dashDistance / stepSize);
        for (int i = 1; i <= maxSteps; i++) {
            double dist = i * stepSize;
            Location point = start.clone().add(direction.clone().multiply(dist));
            // We check the blocks at foot (y+0.1) and head (y+1.4) height.
            boolean blocked = !point.clone().add(0, 0.1, 0).getBlock().isPassable()
                    || !point.clone().add(0, 1.4, 0).getBlock().isPassable();
            // Example: a wall first found at sample 7 (3.5 blocks) gives a 3.0-block dash; a wall
            // at the first sample still gives 0.5 because of the max.
            if (blocked) {
                // Stop one step before the wall.
                dashDistance = Math.max(0.5, dist - stepSize);
                break;
            }
        }

        // Launch sounds and particles at the starting point.
        world.playSound(start, Sound.ENTITY_GUARDIAN_ATTACK, 1.0f, 1.4f);
        world.playSound(start, Sound.BLOCK_RESPAWN_ANCHOR_CHARGE, 0.6f, 1.6f);
        world.playSound(start, Sound.BLOCK_BEACON_ACTIVATE, 0.3f, 1.8f);
        final Particle.DustOptions neonDust = new Particle.DustOptions(Color.fromRGB(0, 220, 255), 1.4f);
        world.spawnParticle(Particle.ELECTRIC_SPARK, start.clone().add(0, 1, 0), 20, 0.3, 0.4, 0.3, 0.06);
        world.spawnParticle(Particle.DUST, start.clone().add(0, 1, 0), 15, 0.3, 0.4, 0.3, 0, neonDust);

        // Compute the dash path now to find who we'll hit
        // (line-vs-point with radius).
        Location end = start.clone().add(direction.clone().multiply(dashDistance));
        // direction has no Y, so end already shares start's height; setting it keeps the teleport
        // level.
        end.setY(start.getY());
        // hitIds stops the same entity being added twice; hitEntities keeps discovery order, which
        // decides who gets the loud first-hit sounds.
        java.util.Set<UUID> hitIds = new java.util.HashSet<>();
        List<LivingEntity> hitEntities = new ArrayList<>();
        double hitRadius = 1.2;       // horizontal reach from the dash line
        double hitHeight = 1.5;       // vertical band around the start height
        // The search box is the axis-aligned box around the dash line widened by hitRadius: for a
        // 10-block +X dash the center is 5 ahead with half-sizes 6.2 × 1.5 × 1.2; for a 45° dash
        // both horizontal half-sizes are about 3.54 + 1.2 = 4.74.
        Location boxCenter = start.clone().add(direction.clone().multiply(dashDistance / 2.0));
        double boxHalfX = Math.abs(direction.getX()) * (dashDistance / 2.0) + hitRadius;
        double boxHalfZ = Math.abs(direction.getZ()) * (dashDistance / 2.0) + hitRadius;
        double boxHalfY = hitHeight;
        // Victims are chosen from their positions before the wielder moves, so the hit set follows
        // the path, not the arrival spot.
        for (Entity e : world.getNearbyEntities(boxCenter, boxHalfX, boxHalfY, boxHalfZ)) {
            if (!(e instanceof LivingEntity le)) continue;
            if (le.equals(wielder)) continue;
            if (DeviantEntityListener.isDeviantEntityStatic(le)) continue;
            if (isProtectedNeutral(wielder, le)) continue;
            Location leLoc = le.getLocation();
            // Y-band gate: skip targets outside the hit window.
            if (Math.abs(leLoc.getY() - start.getY()) > hitHeight) continue;
            // Project this target onto the dash line.
            double t = leLoc.toVector().subtract(start.toVector()).dot(direction);
            t = Math.max(0, Math.min(dashDistance, t));
            Location closest = start.clone().add(direction.clone().multiply(t));
            double dx = leLoc.getX() - closest.getX();
            double dz = leLoc.getZ() - closest.getZ();
            if (dx * dx + dz * dz > hitRadius * hitRadius) continue;
            if (!hitIds.add(le.getUniqueId())) continue;
            hitEntities.add(le);
        }

        // --- Visual: two-layer beam ---
        // Layer 1 (electric): spark streak along the dash.
        // Layer 2 (neon dust): cyan streak along the same line.
        GearFxUtils.slashConnector(start.clone().add(0, 1, 0), end.clone().add(0, 1, 0),
                Particle.ELECTRIC_SPARK, 20);
        GearFxUtils.slashConnector(start.clone().add(0, 1, 0), end.clone().add(0, 1, 0),
                Particle.DUST, 12, neonDust);

        // Teleport the wielder.
        wielder.teleport(end);

        // Damage everything caught in the trail.
        double dmg = safeAttackDamage(wielder) + vBase(wielder, "cyber_katana", 12.0);
        boolean first = true;
        for (LivingEntity le : hitEntities) {
            // Multi-particle impact: sweep + spark burst + crits.
            world.spawnParticle(Particle.SWEEP_ATTACK, le.getLocation().add(0, 1, 0), 3, 0.2, 0.2, 0.2, 0);
            world.spawnParticle(Particle.ELECTRIC_SPARK, le.getLocation().add(0, 1, 0), 20,
                    0.3, 0.4, 0.3, 0.05);
            world.spawnParticle(Particle.CRIT, le.getLocation().add(0, 1, 0), 15,
                    0.3, 0.4, 0.3, 0.1);
            // Only the first victim plays the full impact sounds; the
            // rest get a quieter chime.
            if (first) {
                world.playSound(le.getLocation(), Sound.ENTITY_PLAYER_ATTACK_SWEEP, 1.0f, 1.5f);
                world.playSound(le.getLocation(), Sound.ENTITY_PLAYER_ATTACK_STRONG, 0.8f, 1.3f);
                first = false;
            } else {
                world.playSound(le.getLocation(), Sound.BLOCK_RESPAWN_ANCHOR_CHARGE, 0.3f, 1.8f);
            }
            // Damage follows the effects for each victim, in discovery order.
            dealSkillDamage(wielder, le, dmg);
        }

        // Arrival puff at the teleport destination — neon dust +
        // end-rod sparkles.
        world.spawnParticle(Particle.END_ROD, end.clone().add(0, 1, 0), 15, 0.3, 0.5, 0.3, 0.02);
        world.spawnParticle(Particle.DUST, end.clone().add(0, 1, 0), 10, 0.3, 0.5, 0.3, 0, neonDust);
        world.playSound(end, Sound.ENTITY_ENDERMAN_TELEPORT, 0.5f, 1.2f);
    }

    // ---------------------------------------------------------------------
    // FLAMATIC KATANA — Absorption + Combo
    // ---------------------------------------------------------------------

    /** Absorption shield amount the Flamatic Katana grants. */
    private double flamaticAbsorptionAmount(LivingEntity wielder) {
        // Forwards to vBase under the flamatic_katana key, passing 2.0 as its third argument.
        return vBase(wielder, "flamatic_katana", 2.0);
    }

    private void grantFlamaticAbsorption(LivingEntity wielder) {
        World world = wielder.getWorld();
        // The amount is re-read on every grant; 100 is passed to giveAbsorption as its third
        // argument.
        giveAbsorption(wielder, flamaticAbsorptionAmount(wielder), 100);
        // Orange dust burst cue.
        world.spawnParticle(Particle.DUST, wielder.getLocation().add(0, 1.5, 0), 10,
                0.3, 0.3, 0.3, 0, new Particle.DustOptions(Color.fromRGB(255, 140, 0), 1.3f));
        world.playSound(wielder.getLocation(), Sound.ITEM_TOTEM_USE, 0.3f, 1.6f);
    }

    /** Four rings of sculk-soul and portal particles from the target's feet up to its head. */
    private void spawnCorruptionShroud(World world, LivingEntity target) {
        // Height and width come from the entity itself, so the rings scale with its size. Example:
        // height 1.8 and width 0.6 put rings at y 0, 0.6, 1.2 and 1.8 with a 0.5 spread.
        double height = target.getHeight();
        double radius = target.getWidth() / 2.0 + 0.2;
        for (int ring = 0; ring < 4; ring++) {
            // With ring running 0 to 3, dividing by 3 places the last ring exactly at the top.
            double y = height * ring / 3.0;
            Location ringPoint = target.getLocation().add(0, y, 0);
            world.spawnParticle(Particle.SCULK_SOUL, ringPoint, 4, radius, 0.05, radius, 0.01);
            world.spawnParticle(Particle.PORTAL, ringPoint, 4, radius, 0.05, radius, 0.05);
        }
    }

    /**
     * Small CRIT + LAVA burst at ground level, a single-frame puff that
     * reads as a quick shockwave.
     */
    private void spawnRootShockwave(Location origin) {
        // A location without a world produces nothing.
        World world = origin.getWorld();
        if (world == null) return;
        world.spawnParticle(Particle.CRIT, origin.clone().add(0, 0.1, 0),
                25, 0.6, 0.1, 0.6, 0.05);
        world.spawnParticle(Particle.LAVA, origin.clone().add(0, 0.1, 0),
                6, 0.4, 0.05, 0.4, 0.0);
    }

    /**
     * Applies Slowness with amplifier 200 (ambient, no particles) for
     * {@code durationTicks} and, for players, records the root expiry in
     * {@link #rootedUntil}.
     */
    private void applyRoot(LivingEntity target, long until, int durationTicks) {
        // Amplifier 200 is far beyond normal Slowness levels; ambient true and particles false
        // keep the effect visually quiet.
        target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS,
                durationTicks, 200, true, false));
        // Only players get an expiry entry; other entities carry the potion effect alone.
        if (target instanceof Player p) {
            rootedUntil.put(p.getUniqueId(), until);
        }
    }

    /**
     * Roots both attacker and target for {@code durationMs}, identically.
     * Used by {@link #triggerFlamaticCombo} at the start of the combo.
     */
    private void rootBoth(LivingEntity attacker, LivingEntity target, long durationMs) {
        // Converts milliseconds to ticks at 50 ms per tick (3000 ms → 60 ticks), dropping any
        // remainder; both entities share one expiry timestamp.
        int durationTicks = (int) (durationMs / 50L);
        long until = System.currentTimeMillis() + durationMs;
        applyRoot(attacker, until, durationTicks);
        applyRoot(target, until, durationTicks);
    }

    /**
     * Roots both attacker and target for 3 seconds, then runs up to
     * 10 damage slashes on the target, one every 6 ticks. Every 3rd
     * slash is heavy; the final slash adds a white flash and an
     * explosion sound. Stops early if the target dies or becomes invalid.
     */
    private void triggerFlamaticCombo(LivingEntity attacker, LivingEntity target) {
        World world = attacker.getWorld();
        // Root both for the full combo.
        long totalDurationMs = 3000L;       // 3-second cast
        // The 60-tick root outlasts the last slash, which lands at tick 54.
        long rootMs = totalDurationMs;      // root matches the cast
        rootBoth(attacker, target, rootMs);

        // Anvil + chain + explosion rumble at wind-up.
        world.playSound(attacker.getLocation(), Sound.BLOCK_ANVIL_LAND, 0.5f, 1.4f);
        world.playSound(attacker.getLocation(), Sound.BLOCK_CHAIN_PLACE, 0.6f, 0.8f);
        world.playSound(attacker.getLocation(), Sound.ENTITY_GENERIC_EXPLODE, 0.4f, 1.6f);
        // Shockwaves mark both rooted entities at their current positions.
        spawnRootShockwave(attacker.getLocation());
        spawnRootShockwave(target.getLocation());

        // Per-slash damage is the attacker's attack damage.
        double dmg = safeAttackDamage(attacker);
        final int totalSlashes = 10;

        // The 10 slashes land on a 6-tick cadence (300 ms per hit) across
        // the 3-second combo, each sweep rotated around the target.
        new BukkitRunnable() {
            // Zero initial delay and a 6-tick period put slashes at ticks 0, 6, …, 54; the run at
            // tick 60 cancels.
            int slashesLanded = 0;
            @Override
            public void run() {
                // Checked before each slash, so the combo stops once the target dies or becomes
                // invalid; the attacker's state is not checked and the root is not lifted early.
                if (slashesLanded >= totalSlashes
                        || target.isDead() || !target.isValid()) {
                    cancel();
                    return;
                }
                World w = target.getWorld();
                int i = slashesLanded;
                boolean isLast = i == totalSlashes - 1;
                // Indices 2, 5 and 8 are heavy; index 9 is the final slash and is not heavy.
                boolean heavy = i % 3 == 2;          // every 3rd swing is heavy

                // Sweep position circles the target's chest.
                double angle = i * (Math.PI / 5.0);   // 36 degrees per slash
                Location sweepAt = target.getLocation().add(0, 1.0, 0);
                Location offset = sweepAt.clone().add(
                        Math.cos(angle) * 0.3, 0, Math.sin(angle) * 0.3);
                w.spawnParticle(Particle.SWEEP_ATTACK, offset,
                        isLast ? 6 : 3, 0.2, 0.2, 0.2, 0);
                // Flame burst grows with each slash.
                w.spawnParticle(Particle.FLAME, sweepAt, 6 + i, 0.25, 0.3, 0.25, 0.02);
                Sound slashSound = heavy
                        ? Sound.ENTITY_PLAYER_ATTACK_SWEEP
                        : Sound.ENTITY_PLAYER_ATTACK_CRIT;
                // Pitch climbs from 0.9 on the first slash to 0.9 + 9 × 0.045 = 1.305 on the last.
                float pitch = 0.9f + (i * 0.045f);
                w.playSound(target.getLocation(), slashSound, heavy ? 0.9f : 0.65f, pitch);
                w.playSound(target.getLocation(), Sound.ITEM_FIRECHARGE_USE, 0.2f,
                        1.3f + (i * 0.02f));

                if (isLast) {
                    // Final burst — white flash + explosion thump + sweep.
                    w.spawnParticle(Particle.FLASH, sweepAt,
                            1, 0, 0, 0, 0, Color.WHITE);
                    w.playSound(target.getLocation(), Sound.ENTITY_GENERIC_EXPLODE, 0.5f, 1.3f);
                    w.playSound(target.getLocation(), Sound.ENTITY_PLAYER_ATTACK_SWEEP, 1.0f, 1.1f);
                }

                // Apply the slash damage.
                dealSkillDamage(attacker, target, dmg);

                // Incremented after the damage so the index above runs 0 to 9; the following run
                // cancels.
                slashesLanded++;
            }
        }.runTaskTimer(plugin, 0L, 6L);
    }

    // ---------------------------------------------------------------------
    // YAMATO BOW — Stillness Charge
    // ---------------------------------------------------------------------

    /**
     * Builds (or clears) the player's stillness charge. Charge increments by
     * 1 every call while they remain stationary, up to 100; on the first
     * movement it resets to 0. While charging or charged, the player is
     * knockback-immune.
     *
     * The "stationary" check uses position only — looking around doesn't
     * break the charge (we compare positions with a small tolerance).
     */
    private void tickStillnessCharge(Player player, String heldMainHandGearId) {
        final UUID pid = player.getUniqueId();
        final String GEAR_ID = "ztbow_yamato";
        // Any other gear id, or null, clears all stillness state for the player.
        boolean holding = heldMainHandGearId != null && GEAR_ID.equals(heldMainHandGearId);
        if (!holding) {
            // Wiped on un-equip so the next pick-up always starts fresh,
            // and knockback immunity is dropped.
            stillnessTicks.remove(pid);
            stillnessLastLoc.remove(pid);
            stillnessAnnounced.remove(pid);
            setYamatoKbImmune(player, false);
            return;
        }
        Location last = stillnessLastLoc.get(pid);
        Location now = player.getLocation();
        // The location is stored before the movement test, so each call compares against the
        // previous call, not against where the stillness began.
        stillnessLastLoc.put(pid, now);
        // A squared threshold of 0.02 is about 0.14 blocks; only position enters distanceSquared,
        // so turning the head does not count. A change of world counts as moving.
        boolean moved = last != null && (!last.getWorld().equals(now.getWorld())
                || last.distanceSquared(now) > 0.02);
        // The first call after equipping has no previous location, so it only records a baseline
        // and charges nothing.
        if (moved || last == null) {
            int prevTicks = stillnessTicks.getOrDefault(pid, 0);
            stillnessTicks.put(pid, 0);
            stillnessAnnounced.remove(pid);
            // Movement breaks the charge and drops the knockback shield.
            if (prevTicks > 0) setYamatoKbImmune(player, false);
            return;
        }

        // Ramp the charge. Knockback immunity applies from the very first
        // tick of stillness.
        int ticks = Math.min(STILLNESS_MAX_TICKS,
                stillnessTicks.getOrDefault(pid, 0) + 1);
        // Capped at 100, so the value stays at 100 while the player stays still.
        stillnessTicks.put(pid, ticks);
        // Called on every still tick, including after the cap is reached.
        setYamatoKbImmune(player, true);
        World world = player.getWorld();

        // At full charge the buildup motes and charge sounds below are skipped.
        if (ticks >= STILLNESS_MAX_TICKS) {
            // Fire the full-charge particles and sound only once per
            // stillness block; the set is cleared on movement.
            if (stillnessAnnounced.add(pid)) {
                world.spawnParticle(Particle.DUST, player.getLocation().add(0, 1, 0),
                        20, 0.3, 0.5, 0.3, 0, new Particle.DustOptions(Color.fromRGB(200, 200, 210), 1.2f));
                world.playSound(player.getLocation(), Sound.BLOCK_GRINDSTONE_USE, 0.6f, 0.8f);
            } else if (chargeLoopTick % 30L == 0L) {
                // Gentle idle pulse so the player remembers the weapon is
                // ready.
                spawnIdleReadyParticle(player, GEAR_ID);
            }
            return;
        }
        // Charge buildup: dust motes around the player's feet grow in
        // count and size as the charge climbs.
        double progress = ticks / 100.0;
        int count = 1 + (int) Math.round(progress * 4);
        world.spawnParticle(Particle.DUST, player.getLocation().add(0, 0.1, 0), count,
                0.25, 0.05, 0.25, 0, new Particle.DustOptions(Color.fromRGB(200, 200, 210), 0.6f + (float) progress * 0.6f));
        // The sound plays at charge 20, 40, 60 and 80; 100 takes the full-charge branch instead.
        if (ticks % 20 == 0) {
            world.playSound(player.getLocation(), Sound.BLOCK_GRINDSTONE_USE, 0.2f, 0.6f + (float) progress * 0.6f);
        }
    }

    /*
     * Turns special held weapons into active and charged skills. Right-clicks and left-clicks dispatch
     * on the main-hand gear id, check and stamp cooldowns, and launch casts, timed buffs or stances
     * that cost health. Per-player state sits in UUID-keyed maps and sets on this listener: buff end
     * times, a sneak charge counter, a charged flag and damage banked during a buff. The interact
     * handler, the charge tick and scheduled tasks all share that state. Delayed effects, such as the
     * end of a buff and its follow-up blast, run as Bukkit scheduler tasks, while quitting and death
     * each clear their share of the state.
     */
    /**
     * Every instance field that is a Map or Set is treated as keyed by player UUID, because
     * onPlayerQuit removes the quitting player's id from all of them by reflection; a new per-player
     * collection is cleaned on quit with no extra code.
     */

    /**
     * Applies or removes the immunity on knockback and explosion knockback resistance together, so
     * the two attributes never get out of step.
     */
    private void setYamatoKbImmune(Player player, boolean immune) {
        setYamatoKbImmune(player.getAttribute(Attribute.KNOCKBACK_RESISTANCE), immune);
        setYamatoKbImmune(player.getAttribute(Attribute.EXPLOSION_KNOCKBACK_RESISTANCE), immune);
    }

    /**
     * The Yamato modifier is removed first and the knockback passive is refreshed last, after
     * every other change; absorption is zeroed before the cap reset so that call sees an empty
     * pool.
     */
    public void clearDeathTransientModifiers(Player player) {
        setYamatoKbImmune(player, false);
        aegisShieldExpiry.remove(player.getUniqueId());

        player.setAbsorptionAmount(0.0);
        resetAbsorptionCapIfDrained(player);

        clearLichbladeCurseIfPresent(player);

        refreshKnockbackResistancePassive(player);
    }

    private void clearLichbladeCurseIfPresent(LivingEntity target) {
        lichbladeCurseExpiry.remove(target.getUniqueId());
        // The expiry entry is dropped even for a dead or unloaded entity, so the map keeps no
        // stale target; attribute work is skipped for such an entity.
        if (!target.isValid()) return;
        AttributeInstance attr = target.getAttribute(Attribute.MAX_HEALTH);
        if (attr == null) return;
        attr.getModifiers().stream()
                .filter(m -> m.getKey().equals(lichbladeCurseKey))
                .findFirst().ifPresent(attr::removeModifier);
        // Removing the modifier changes the maximum, so health is clamped to the recomputed value
        // and never sits above the cap.
        if (target.getHealth() > attr.getValue()) {
            target.setHealth(attr.getValue());
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        // Drop the quitting player's entry from every per-player map and set.
        for (Field field : this.getClass().getDeclaredFields()) {
            // Static fields, such as the class-wide set of right-click swords, are skipped, so
            // quitting never touches shared data.
            if (Modifier.isStatic(field.getModifiers())) continue;
            if (!Map.class.isAssignableFrom(field.getType()) && !Set.class.isAssignableFrom(field.getType())) continue;
            try {
                field.setAccessible(true);
                Object value = field.get(this);
                // Removing an absent key is a no-op, so collections without this player stay
                // unchanged; an access failure just skips that field.
                if (value instanceof Map<?, ?> map) map.remove(id);
                else if (value instanceof Set<?> set) set.remove(id);
            } catch (IllegalAccessException ignored) {
            }
        }
    }

    private void setYamatoKbImmune(AttributeInstance attr, boolean immune) {
        if (attr == null) return;
        // Checking presence first makes repeated calls idempotent: no second modifier with the
        // same key is added, and removal runs only when there is one.
        boolean present = attr.getModifiers().stream().anyMatch(m -> m.getKey().equals(yamatoKbKey));
        if (immune && !present) {
            attr.addModifier(new AttributeModifier(yamatoKbKey, 1.0, AttributeModifier.Operation.ADD_NUMBER));
        } else if (!immune && present) {
            attr.getModifiers().stream()
                    .filter(m -> m.getKey().equals(yamatoKbKey))
                    .findFirst().ifPresent(attr::removeModifier);
        }
    }

    /**
     * Advances the Flamatic sneak charge by one per call. The counter grows only while the katana
     * is in the main hand and the player sneaks, and any break resets it. A completed charge
     * freezes the counter, and the charge is lost as soon as the katana leaves the main hand.
     */
    private void tickFlamaticCharge(Player player, String heldMainHandGearId) {
        UUID pid = player.getUniqueId();
        String gearId = "flamatic_katana";
        boolean holding = gearId.equals(heldMainHandGearId);
        if (!holding) {
            sneakChargeTicks.remove(pid);
            flamaticCharged.remove(pid);
            return;
        }
        if (flamaticCharged.contains(pid)) {
            // Slow idle flicker so the ready state is visible at a glance.
            if (chargeLoopTick % 30L == 0L) {
                spawnIdleReadyParticle(player, gearId);
            }
            return; // charge timer paused while charged
        }
        if (!player.isSneaking()) {
            sneakChargeTicks.remove(pid);
            return;
        }
        int max = 160;
        // merge starts a missing entry at 1, otherwise adds 1, and returns the new total.
        int ticks = sneakChargeTicks.merge(pid, 1, Integer::sum);
        // With max at 160, the 160th consecutive sneaking call completes the charge; the counter
        // is dropped and the charged flag set, so later calls only show the idle effect.
        if (ticks >= max) {
            // Completion moment — layered boom so the breakthrough reads loud from around the player.
            sneakChargeTicks.remove(pid);
            flamaticCharged.add(pid);
            World world = player.getWorld();
            world.playSound(player.getLocation(), Sound.ENTITY_BLAZE_SHOOT, 0.8f, 1.0f);
            world.playSound(player.getLocation(), Sound.ITEM_FIRECHARGE_USE, 0.6f, 1.2f);
            world.playSound(player.getLocation(), Sound.ENTITY_GENERIC_EXPLODE, 0.3f, 1.7f);
            world.spawnParticle(Particle.FLAME, player.getLocation().add(0, 1.0, 0), 40, 0.4, 0.8, 0.4, 0.06);
            world.spawnParticle(Particle.LAVA, player.getLocation().add(0, 1.0, 0), 12, 0.3, 0.6, 0.3, 0.0);
            world.spawnParticle(Particle.LARGE_SMOKE, player.getLocation().add(0, 1.0, 0), 15, 0.3, 0.8, 0.3, 0.02);
            world.spawnParticle(Particle.FLASH, player.getLocation().add(0, 1.8, 0), 1, 0.0, 0, 0, 0, Color.WHITE);
            grantFlamaticAbsorption(player); // instant shield on charge completion
        } else {
            // Charging build-up — an orbiting ring that tightens and speeds up as the charge fills.
            double progress = ticks / (double) max;
            int density = 1 + (int)Math.round(progress * 3); // 1..4 particles
            double angle = (ticks % 20) / 20.0
                    * Math.PI * 2 * (1.0 + progress); // orbit speeds up as charge fills
            Location ring = player.getLocation().add(Math.cos(angle) * (0.7 - progress * 0.3), 1.0,
                    Math.sin(angle) * (0.7 - progress * 0.3));
            player.getWorld().spawnParticle(Particle.FLAME, ring, density, 0, 0, 0, 0);
            // fire crackle once a second, pitch rising as the charge fills
            if (ticks % 20 == 0) {
                player.getWorld().playSound(player.getLocation(), Sound.BLOCK_FIRE_AMBIENT, 0.3f, 1.0f + (float) progress);
            }
        }
    }

    /**
     * Left-clicks are handled only for the toxic sword; every other skill needs a main-hand
     * right-click. An event is cancelled only when a skill actually fires, which also arms the
     * off-hand suppression at the end.
     */
    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        Action action = event.getAction();

        // Toxic Long Sword: left-click a block to spawn a toxic cloud.
        if (action == Action.LEFT_CLICK_BLOCK
                && "toxic_long_sword".equals(mainHand(player))
                && event.getClickedBlock() != null
                && !isOnCooldown(player, "toxic_long_sword")) {
            // The cooldown is stamped before the cloud spawns, and returning here keeps this
            // left-click from reaching the right-click dispatch.
            setCooldown(player, "toxic_long_sword", BASE_COOLDOWNS.get("toxic_long_sword"));
            spawnToxicCloud(player, event.getClickedBlock().getLocation().add(0.5, 1.0, 0.5));
            return;
        }

        if (action != Action.RIGHT_CLICK_AIR && action != Action.RIGHT_CLICK_BLOCK) return;
        // Bukkit fires a separate interact for each hand, and only main-hand events cast; an
        // off-hand event is cancelled only when a cast this tick left the player in the
        // suppression set, and remove consumes that entry.
        if (event.getHand() != EquipmentSlot.HAND) {
            // Off-hand copy of a paired-skill weapon: swallow it so no second cast fires.
            if (event.getHand() == EquipmentSlot.OFF_HAND
                    && suppressPairedOffHandInteract.remove(player.getUniqueId())) {
                event.setCancelled(true);
            }
            return;
        }
        // Without sneaking, right-clicking an interactable block uses the block instead of the skill.
        if (action == Action.RIGHT_CLICK_BLOCK && !player.isSneaking() && event.getClickedBlock() != null && event.getClickedBlock().getType().isInteractable())
            return;

        String gearId = mainHand(player);
        // A null id or one outside the right-click set ends handling without cancelling, so the
        // click behaves normally.
        if (gearId == null || !RIGHT_CLICK_ACTIVATED_SWORDS.contains(gearId)) return;
        switch (gearId) {
            case "dragon_slaying_blade" -> {
                if (isOnCooldown(player, gearId)) return;
                event.setCancelled(true);
                setCooldown(player, gearId, BASE_COOLDOWNS.get(gearId));
                castDragonSlash(player);
            }
            case "creation_splitter" -> {
                if (isOnCooldown(player, gearId)) return;
                event.setCancelled(true);
                setCooldown(player, gearId, BASE_COOLDOWNS.get(gearId));
                castCreationSplitterSlash(player);
            }
            case "dark_blade" -> {
                // Buff weapons stamp no cooldown here and also refuse while their buff runs; for
                // Devil Trigger the cooldown is set by the expiry task once the buff ends.
                if (isOnCooldown(player, gearId) || isBuffActive(player, gearId)) return;
                event.setCancelled(true);
                activateBuffSword(player, gearId);
            }
            case "cyber_katana" -> {
                if (isOnCooldown(player, gearId)) return;
                event.setCancelled(true);
                setCooldown(player, gearId, BASE_COOLDOWNS.get(gearId));
                performDashSlash(player, null); // no aim target
            }
            case "ztbow_blue_rose" -> {
                if (isOnCooldown(player, gearId)) return;
                event.setCancelled(true);
                setCooldown(player, gearId, vTiered(player, gearId, 30, 20, 10)); // 30/20/10s tiered by refine
                castWintersEmbrace(player, player.getLocation());
            }
            case "ztbow_death_bringer" -> {
                if (isOnCooldown(player, gearId)) return;
                // Worked example: with 20 max health the cost is 2.0, so a player at 2.0 or less
                // is refused without cancelling, and one at 15 drops to 13; the 0.5 floor only
                // bounds the subtraction.
                double maxHealth = player.getAttribute(Attribute.MAX_HEALTH).getValue();
                double spend = maxHealth * 0.10; // 10% of max HP, not a flat amount
                if (player.getHealth() <= spend) return; // refuse if it'd drop you to 0
                event.setCancelled(true);
                setCooldown(player, gearId, BASE_COOLDOWNS.get(gearId));
                player.setHealth(Math.max(0.5, player.getHealth() - spend));
                // Marks the player once the cost is paid; nothing in this method clears the mark.
                reaperEmpowered.add(player.getUniqueId());
                World world = player.getWorld();
                world.spawnParticle(Particle.SOUL, player.getLocation().add(0, 1, 0), 20, 0.3, 0.5, 0.3, 0.02);
                world.spawnParticle(Particle.SOUL_FIRE_FLAME, player.getLocation(), 8, 0.2, 0.3, 0.2, 0.01);
                world.playSound(player.getLocation(), Sound.ENTITY_WITHER_AMBIENT, 0.4f, 0.6f);
            }
            case "ztbow_bloodthirst" -> {
                if (isOnCooldown(player, gearId) || isBuffActive(player, gearId)) return;
                event.setCancelled(true);
                activateBloodthirstStance(player, gearId);
            }
            case "ztbow_dante" -> {
                if (isOnCooldown(player, gearId) || isBuffActive(player, gearId)) return;
                event.setCancelled(true);
                activateDevilTrigger(player, gearId);
            }
            case "murasama" -> {
                if (isOnCooldown(player, gearId) || isBuffActive(player, gearId)) return;
                event.setCancelled(true);
                activateTimedBuff(player, gearId, 8000L, 18.0); // 8s active, 18s cooldown applied after buff ends
                World world = player.getWorld();
                world.spawnParticle(Particle.DUST, player.getLocation().add(0, 1, 0), 25, 0.3, 0.5, 0.3, 0, new Particle.DustOptions(Color.fromRGB(139, 0, 0), 1.3f));
                world.playSound(player.getLocation(), Sound.ENTITY_RAVAGER_ROAR, 0.5f, 1.4f);
            }
            default -> {
            }
        }
        // Swallow the paired off-hand interact for this tick so the skill doesn't fire a second time.
        if (event.isCancelled()) {
            UUID id = player.getUniqueId();
            suppressPairedOffHandInteract.add(id);
            // runTask executes on the next server tick, so the suppression entry cannot outlive
            // this tick's paired off-hand event, even if that event never arrives.
            Bukkit.getScheduler().runTask(plugin, () -> suppressPairedOffHandInteract.remove(id));
        }
    }

    /**
     * Starts a 30-second buff: the end time goes into buffActiveUntil and both bank counters
     * reset. A task scheduled 600 ticks later (30000 ms / 50) ends the buff, releases any banked
     * damage and starts the cooldown.
     */
    private void activateDevilTrigger(LivingEntity wielder, String gearId) {
        long buffMs = 30000L;
        buffActiveUntil.computeIfAbsent(wielder.getUniqueId(), k -> new HashMap<>())
                .put(gearId, System.currentTimeMillis() + buffMs);
        devilTriggerBanked.put(wielder.getUniqueId(), 0);
        devilTriggerBankedDamage.put(wielder.getUniqueId(), 0.0);
        World world = wielder.getWorld();
        world.spawnParticle(Particle.SOUL_FIRE_FLAME, wielder.getLocation().add(0, 1, 0), 25, 0.3, 0.5, 0.3, 0.02);
        world.playSound(wielder.getLocation(), Sound.ENTITY_ENDER_DRAGON_GROWL, 0.25f, 0.7f);
        // Both lingering effects last buffMs / 50 = 600 ticks, matching the buff length.
        GearFxUtils.lingerOnEntity(plugin, wielder, Particle.SOUL_FIRE_FLAME, 18, 0.6, 1.0, 0.6, 5L, buffMs / 50L);
        GearFxUtils.lingerOnEntity(plugin, wielder, Particle.DUST, 14, 0.5, 0.9, 0.5, 5L, buffMs / 50L, new Particle.DustOptions(Color.fromRGB(180, 0, 0), 2.0f));

        new BukkitRunnable() {
            public void run() {
                // The buff entry is deleted directly here, whatever end time was stored.
                Map<String, Long> m = buffActiveUntil.get(wielder.getUniqueId());
                if (m != null) m.remove(gearId);
                devilTriggerBanked.remove(wielder.getUniqueId());

                // Buff expires -> release the banked damage as a blast on nearby hostiles,
                // after locking the wielder in place for a few seconds.
                double dmg = devilTriggerBankedDamage.getOrDefault(wielder.getUniqueId(), 0.0);
                devilTriggerBankedDamage.remove(wielder.getUniqueId());
                // Nothing is released if no damage was banked or the wielder is gone, though the
                // sound check and cooldown below still run.
                if (wielder.isValid() && dmg > 0) {
                    double radius = 10.0;
                    int lockSeconds = 5;
                    int lockTicks = lockSeconds * 20;
                    // Lock the wielder: heavy slowness and resistance for the countdown.
                    wielder.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, lockTicks, 100));
                    wielder.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, lockTicks, 100));
                    // Counts down once a second, then detonates.
                    new BukkitRunnable() {
                        // The timer runs at ticks 0, 20, 40, 60 and 80, counting 5 down to 0, and
                        // detonates on the run at tick 100 as the lock effects end; if the wielder
                        // becomes invalid first, the task stops without a blast.
                        int remaining = lockSeconds;

                        public void run() {
                            if (!wielder.isValid()) {
                                cancel();
                                return;
                            }
                            if (remaining <= 0) {
                                // The lock is up: detonate with the banked damage.
                                cancel();
                                World w = wielder.getWorld();
                                Location center = wielder.getLocation();
                                w.spawnParticle(Particle.EXPLOSION, center.clone().add(0, 1, 0), 4, 0.2, 0.3, 0.2, 0);
                                w.spawnParticle(Particle.SOUL_FIRE_FLAME, center.clone().add(0, 1, 0), 150, 0.6, 1.0, 0.6, 0.12);
                                w.spawnParticle(Particle.DUST, center.clone().add(0, 1, 0), 100, 0.6, 1.0, 0.6, 0, new Particle.DustOptions(Color.fromRGB(120, 0, 0), 1.5f));
                                w.spawnParticle(Particle.FLAME, center.clone().add(0, 1, 0), 80, 0.6, 1.0, 0.6, 0.08);
                                GearFxUtils.sphereOutline(plugin, center.clone(), radius, Particle.SOUL_FIRE_FLAME, null, GearFxUtils.sphereOutlinePointCount(radius), 20L);
                                w.playSound(center, Sound.ENTITY_WITHER_SPAWN, 0.7f, 0.6f);
                                w.playSound(center, Sound.ENTITY_GENERIC_EXPLODE, 0.8f, 0.7f);
                                for (Entity e : wielder.getNearbyEntities(radius, radius, radius)) {
                                    // Monsters always count; players count only in a PvP-enabled
                                    // world and when not allied with the wielder; the wielder and
                                    // deviant entities are never hit.
                                    boolean hostile = e instanceof Monster || (e instanceof Player && WorldUtils.isPvpEnabled(w) && !TeamUtils.areAllies(wielder, (LivingEntity) e));
                                    if (e instanceof LivingEntity le && hostile && !le.equals(wielder) && !DeviantEntityListener.isDeviantEntityStatic(le)) {
                                        // Each target takes the full banked total; the damage is
                                        // not split among targets.
                                        dealSkillDamage(wielder, le, dmg);
                                        le.getWorld().spawnParticle(Particle.DUST, le.getLocation().add(0, 1, 0), 30, 0.3, 0.5, 0.3, 0, new Particle.DustOptions(Color.fromRGB(120, 0, 0), 1.3f));
                                        le.getWorld().playSound(le.getLocation(), Sound.ENTITY_WITHER_HURT, 0.6f, 0.8f);
                                    }
                                }
                                return;
                            }
                            remaining--;
                        }
                    }.runTaskTimer(plugin, 0L, 20L);
                }

                // This sound and the cooldown run at buff expiry while the countdown is still
                // going, so the cooldown starts before the blast lands.
                if (wielder.isValid()) {
                    wielder.getWorld().playSound(wielder.getLocation(), Sound.BLOCK_BEACON_DEACTIVATE, 0.35f, 0.7f);
                }
                // The cooldown is stamped even when the wielder is no longer valid.
                setCooldown(wielder, gearId, BASE_COOLDOWNS.get(gearId));
            }
        }.runTaskLater(plugin, buffMs / 50L);
    }

    /*
     * Applies gear skill effects from combat events: melee and arrow hits, bow shots, crossbow loading
     * and arrows landing on blocks. Damage events go through onEntityDamageByEntity, which picks the
     * wielder (a player, a deviant mob, or the shooter of a gear-tagged arrow). It then runs the crit
     * proc, armor set bonuses and melee or ranged skill dispatch in a fixed order, all changing the
     * same event's damage. onShootBow tags arrows with "gear_shot_by" metadata; the damage and
     * block-hit handlers only act on arrows that carry that tag. Per-entity state lives in UUID-keyed
     * maps, and a MONITOR-priority handler clears the per-swing entries after each damage event.
     */
    /**
     * Wielder UUID to marked entity UUID; one mark per wielder, overwritten by each successful
     * Tinker Set pulse.
     */
    /**
     * Maps an attacker's UUID to the UUID of the target it has marked; the bonus needs both a
     * matching target and an unexpired entry in ellegaardMarkExpiry.
     */
    private final Map<UUID, UUID> ellegaardMark = new HashMap<>();
    /**
     * Expiry for the ellegaardMark entry, set 10 s ahead, the same length as the pulse interval
     * that creates it.
     */
    private final Map<UUID, Long> ellegaardMarkExpiry = new HashMap<>();

    /**
     * Cancelled events are ignored entirely, including the thunderbrand reflect.
     */
    @EventHandler
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        if (event.isCancelled()) {
            return;
        }
        // A branded damager takes 20% of the raw damage back, e.g. a 10-damage hit reflects 2, and
        // the original hit is not reduced.
        if (event.getDamager() instanceof LivingEntity brandedDamager
        ) {
            Long brandExpiry = thunderbrandExpiry.get(brandedDamager.getUniqueId());
            if (brandExpiry != null) {
                if (brandExpiry <= System.currentTimeMillis()) {
                    thunderbrandExpiry.remove(brandedDamager.getUniqueId());
                } else {
                    double reflect = event.getDamage() * 0.20;
                    brandedDamager.damage(reflect);
                    brandedDamager.getWorld().spawnParticle(
                            Particle.SOUL_FIRE_FLAME,
                            brandedDamager.getLocation().add(0, 1, 0),
                            6, 0.2, 0.3, 0.2, 0.01
                    );
                }
            }
        }
        // Blocking players and non-deviant mobs don't trigger reactive gear effects
        boolean reactiveEligible = event.getEntity() instanceof LivingEntity livingVictim
                && ((livingVictim instanceof Player blockingPlayer)
                ? !blockingPlayer.isBlocking()
                : DeviantEntityListener.isDeviantEntityStatic(livingVictim))
                && !skillDamageInProgress.contains(livingVictim.getUniqueId());
        // Eligible only if the victim is living: a player must not be blocking, a non-player must
        // be deviant, and the victim must not be in skillDamageInProgress. The armor reactions run
        // before the weapon reactions.
        if (reactiveEligible) {
            handleArmorReactiveDamageTaken((LivingEntity) event.getEntity(), event);
            handleWeaponReactiveDamageTaken((LivingEntity) event.getEntity(), event);
        }
        // A hit that a reaction cancelled (a dodge) applies none of the attacker's on-hit skills.
        if (event.isCancelled()) return;
        // Attacker selection below is duplicated in resolveAttackerWielder; the two must stay in
        // step or the swing caches would not be cleared for the right wielder.
        if (event.getEntity() instanceof LivingEntity target) {
            LivingEntity attackerWielder = null;
            Arrow shotArrow = null;
            if (event.getDamager() instanceof Player playerDamager) {
                attackerWielder = playerDamager;
            } else if (event.getDamager() instanceof LivingEntity deviantDamager
                    && DeviantEntityListener.isDeviantEntityStatic(deviantDamager)) {
                attackerWielder = deviantDamager;
            } else if (event.getDamager() instanceof Arrow arrow
                    && arrow.hasMetadata(SHOT_BY_GEAR_METADATA)
            ) {
                if (arrow.getShooter() instanceof Player playerShooter) {
                    attackerWielder = playerShooter;
                    shotArrow = arrow;
                } else if (arrow.getShooter() instanceof LivingEntity deviantShooter
                        && DeviantEntityListener.isDeviantEntityStatic(deviantShooter)) {
                    attackerWielder = deviantShooter;
                    shotArrow = arrow;
                }
            }
            // Non-deviant mobs, untagged projectiles and tagged arrows from other shooters end
            // processing here.
            if (attackerWielder == null) {
                return;
            }
            if (skillDamageInProgress.contains(attackerWielder.getUniqueId())) {
                return;
            }
            // Arrow hits get the keen_eye crit and the ranged impact but no armor set bonuses or
            // melee on-hit, and return before the melee path. The readiness check runs before
            // dispatchRangedGearImpact, and its result is not used here.
            if (shotArrow != null) {
                applyKeenEyeCritProc(attackerWielder, event);
                isRangedGearSkillReady(attackerWielder, target);
                dispatchRangedGearImpact(attackerWielder, shotArrow, shotArrow.getLocation());
                return;
            }
            // Keen eye and the set bonuses both change the event damage before handleMeleeOnHit
            // reads getFinalDamage, so the on-hit sees the boosted value.
            applyKeenEyeCritProc(attackerWielder, event);
            applyArmorSetBonusesOnMeleeHit(attackerWielder, target, event);
            // A null id means no gear skill, but the crit and set bonuses above have already
            // applied.
            String gearId = mainHand(attackerWielder);
            if (gearId != null) {
                isMeleeGearSkillReady(attackerWielder, target);
                handleMeleeOnHit(attackerWielder, target, gearId, event.getFinalDamage(), event);
            }
            return;
        }
    }

    /**
     * Returns the same wielder the damage handler would pick, or null for hits that get no gear
     * handling.
     */
    private LivingEntity resolveAttackerWielder(EntityDamageByEntityEvent event) {
        if (event.getDamager() instanceof Player player) {
            return player;
        } else if (event.getDamager() instanceof LivingEntity deviantDamager
                && DeviantEntityListener.isDeviantEntityStatic(deviantDamager)) {
            return deviantDamager;
        } else if (event.getDamager() instanceof Arrow arrow
                && arrow.hasMetadata(SHOT_BY_GEAR_METADATA)) {
            if (arrow.getShooter() instanceof Player playerShooter) {
                return playerShooter;
            } else if (arrow.getShooter() instanceof LivingEntity deviantShooter
                    && DeviantEntityListener.isDeviantEntityStatic(deviantShooter)) {
                return deviantShooter;
            }
        }
        return null;
    }

    /**
     * Runs at MONITOR priority, after the normal-priority damage handler. It runs even for
     * cancelled events, so stale per-swing rolls never carry into the next hit.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void cleanupSwingGearDecision(EntityDamageByEntityEvent event) {
        LivingEntity wielder = resolveAttackerWielder(event);
        if (wielder == null) {
            return;
        }
        swingGearProcRoll.remove(wielder.getUniqueId());
        swingGearReadyCache.remove(wielder.getUniqueId());
    }

    /**
     * The chance comes from vBase for keen_eye with 0.05 passed in; a successful roll multiplies
     * the current damage by 1.5, e.g. 8 becomes 12.
     */
    private void applyKeenEyeCritProc(LivingEntity attacker, EntityDamageByEntityEvent event) {
        if (!"keen_eye".equals(helm(attacker))) return;
        double chance = vBase(attacker, "keen_eye", 0.05);
        if (Math.random() < chance) {
            event.setDamage(event.getDamage() * 1.5);
            Location loc = event.getEntity().getLocation().add(0, 1, 0);
            attacker.getWorld().spawnParticle(Particle.CRIT, loc,
                    12, 0.3, 0.4, 0.3, 0.02);
            attacker.getWorld().playSound(loc,
                    Sound.ENTITY_PLAYER_ATTACK_CRIT, 0.6f, 1.1f);
        }
    }

    /**
     * Any one test makes a target a boss: a custom name containing "Boss", the Boss interface, a
     * warden or elder guardian, or max health of at least 80.
     */
    private boolean isBossTarget(LivingEntity target) {
        String targetName = target.getCustomName();
        if (targetName != null && (targetName.contains("World Boss") || targetName.contains("Boss"))) {
            return true;
        }
        if (target instanceof Boss) {
            return true;
        }
        EntityType type = target.getType();
        if (type == EntityType.WARDEN || type == EntityType.ELDER_GUARDIAN) {
            return true;
        }
        AttributeInstance maxHp = target.getAttribute(Attribute.MAX_HEALTH);
        return maxHp != null && maxHp.getValue() >= 80.0;
    }

    /**
     * Bonuses stack in the order below, each reading the damage left by the one before. Several of
     * them need a full four-piece match through wearsSet on the worn helm, chest, legs and boots
     * ids.
     */
    private void applyArmorSetBonusesOnMeleeHit(LivingEntity attacker, LivingEntity target,
                                                EntityDamageByEntityEvent event) {
        String h = helm(attacker);
        String c = chest(attacker);
        String l = legs(attacker);
        String b = boots(attacker);
        boolean targetIsBoss = isBossTarget(target);
        // Boss-only multiplier; with 0.15 from vSetBase, 10 damage becomes 11.5.
        if (targetIsBoss && wearsSet(h, c, l, b, "keen_eye", "dragonhide_ward", "steady_footing", "hunters_stride")) {
            event.setDamage(event.getDamage() * (1.0 + vSetBase(attacker, 0.15, "keen_eye", "dragonhide_ward", "steady_footing", "hunters_stride")));
        }
        boolean targetIsDeviant = DeviantEntityListener.isDeviantEntityStatic(target);
        // The poison and lifesteal sets never apply against deviant targets.
        if (!targetIsDeviant && wearsSet(h, c, l, b, "poison_ward", "verdant_core", "thicket_legs", "leaf_step")) {
            // Seconds are turned into ticks at 20 per second, e.g. 3.0 gives 60 ticks of poison.
            int durationTicks = (int) Math.round(vSetBase(attacker, 3.0, "poison_ward", "verdant_core", "thicket_legs", "leaf_step") * 20);
            target.addPotionEffect(new PotionEffect(PotionEffectType.POISON, durationTicks, vSetAmplifier(attacker, 0, "poison_ward", "verdant_core", "thicket_legs", "leaf_step")));
            attacker.getWorld().spawnParticle(Particle.DUST, target.getLocation(), 10,
                    0.3, 0.5, 0.3, 0.0,
                    new Particle.DustOptions(Color.fromRGB(60, 180, 60), 1.0f));
            attacker.getWorld().playSound(target.getLocation(), Sound.ENTITY_SPIDER_HURT, 0.4f, 1.0f);
            GearFxUtils.slashConnector(
                    attacker.getEyeLocation(), target.getLocation().add(0, 1, 0), Particle.DUST, 5,
                    new Particle.DustOptions(Color.fromRGB(60, 180, 60), 1.0f));
        }
        double maxHealth = attacker.getAttribute(Attribute.MAX_HEALTH).getValue();
        // Lifesteal needs the attacker below half of max health. The heal is a percent of final
        // damage capped at max health, e.g. 10% of 8 heals 0.8.
        if (!targetIsDeviant && attacker.getHealth() < maxHealth * 0.5
                && wearsSet(h, c, l, b, "blood_focus", "ember_core", "scarlet_legs", "cinder_step")) {
            double lifestealPercent = vSetBase(attacker, 10.0, "blood_focus", "ember_core", "scarlet_legs", "cinder_step");
            double heal = event.getFinalDamage() * (lifestealPercent / 100.0);
            attacker.setHealth(Math.min(maxHealth, attacker.getHealth() + heal));
            attacker.getWorld().spawnParticle(Particle.DUST, target.getLocation(), 8,
                    0.3, 0.3, 0.3, 0.0,
                    new Particle.DustOptions(Color.fromRGB(140, 10, 10), 1.0f));
            attacker.getWorld().playSound(attacker.getLocation(), Sound.ENTITY_GENERIC_DRINK, 0.4f, 0.8f);
        }
        long time = attacker.getWorld().getTime();
        // The inclusive range 13000 to 23000 of world time counts as night for the light set's
        // crit roll.
        boolean isNight = time >= 13000 && time <= 23000;
        if (isNight && wearsSet(h, c, l, b, "clear_mind", "light_guard", "swift_steps", "featherfall")) {
            if (Math.random() < vSetBase(attacker, 0.08, "clear_mind", "light_guard", "swift_steps", "featherfall")) {
                event.setDamage(event.getDamage() * 1.5);
                attacker.getWorld().spawnParticle(Particle.END_ROD, target.getLocation(), 10,
                        0.3, 0.4, 0.3, 0.02);
                attacker.getWorld().playSound(target.getLocation(), Sound.ENTITY_PLAYER_ATTACK_CRIT, 0.6f, 1.3f);
            }
        }
        // Only the legs slot matters here, and only while the attacker sneaks; the roll uses
        // vNegationChance for silent_step.
        if (attacker.isSneaking() && "silent_step".equals(l)) {
            if (Math.random() < vNegationChance(attacker, "silent_step")) {
                event.setDamage(event.getDamage() * 1.5);
                attacker.getWorld().spawnParticle(Particle.CRIT,
                        target.getLocation().add(0, 1, 0),
                        12, 0.3, 0.4, 0.3, 0.02);
                attacker.getWorld().playSound(target.getLocation(), Sound.ENTITY_PLAYER_ATTACK_CRIT, 0.6f, 0.8f);
            }
        }
        // A successful roll gives Slowness amplifier 1 (level II) for 40 ticks, which is two
        // seconds.
        if ("tidal_sight".equals(h)) {
            if (Math.random() < vNegationChance(attacker, "tidal_sight")) {
                target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 40, 1));
                attacker.getWorld().spawnParticle(Particle.SNOWFLAKE,
                        target.getLocation().add(0, 1, 0),
                        12, 0.3, 0.4, 0.3, 0.02);
                attacker.getWorld().playSound(target.getLocation(), Sound.BLOCK_GLASS_BREAK, 0.5f, 1.2f);
            }
        }
        if ("hunters_stride".equals(b)) {
            // Triggers on a glowing target or one below half of max health; e.g. 4.0 seconds from
            // vBase gives 80 ticks of Speed I.
            if (target.isGlowing() || target.getHealth() < target.getAttribute(Attribute.MAX_HEALTH).getValue() * 0.5) {
                int durationTicks = (int) Math.round(vBase(attacker, "hunters_stride", 4.0) * 20);
                attacker.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, durationTicks, 0));
                attacker.getWorld().spawnParticle(Particle.CLOUD, attacker.getLocation(), 10,
                        0.3, 0.2, 0.3, 0.01);
                attacker.getWorld().playSound(attacker.getLocation(), Sound.ENTITY_HORSE_GALLOP, 0.4f, 1.4f);
            }
        }
        if (wearsSet(h, c, l, b, "tinkers_sight", "reinforced_plating", "servo_legs", "piston_step")) {
            // The mark must name this exact target, and a missing expiry defaults to 0, which
            // always counts as expired. The bonus is added flat, not multiplied.
            if (target.getUniqueId().equals(ellegaardMark.get(attacker.getUniqueId()))) {
                if (ellegaardMarkExpiry.getOrDefault(attacker.getUniqueId(), 0L) > System.currentTimeMillis()) {
                    double bonusDamage = vSetBase(attacker, 3.0, "tinkers_sight", "reinforced_plating", "servo_legs", "piston_step");
                    event.setDamage(event.getDamage() + bonusDamage);
                    attacker.getWorld().spawnParticle(Particle.END_ROD, target.getLocation().add(0, 1, 0),
                            12, 0.3, 0.4, 0.3, 0.02);
                    attacker.getWorld().playSound(target.getLocation(), Sound.BLOCK_AMETHYST_BLOCK_HIT, 0.6f, 1.3f);
                }
            }
        }
    }

    /**
     * Handles only players and deviant mobs; other shooters get no tagging.
     */
    @EventHandler
    public void onShootBow(EntityShootBowEvent event) {
        boolean validShooter = event.getEntity() instanceof Player
                || (event.getEntity() instanceof LivingEntity deviantShooter
                && DeviantEntityListener.isDeviantEntityStatic(deviantShooter));
        if (!validShooter) {
            return;
        }
        if (event.getProjectile() instanceof Arrow arrow) {
            // Off-hand shots are skipped, so only main-hand bows tag their arrows.
            if (event.getHand() != EquipmentSlot.HAND) return;
            LivingEntity shooter = event.getEntity();
            String gearId = gearIdIfNotBroken(event.getBow());
            if (gearId != null) {
                arrow.setMetadata(SHOT_BY_GEAR_METADATA, new FixedMetadataValue(plugin, gearId));
                boolean isPlayerShooter = shooter instanceof Player;
                float heldFraction = 1.0f;
                // For gated bows shot by players, the hold fraction is stored on the arrow as
                // "gear_draw_force" and the draw start is cleared. For other bows and for deviant
                // shooters the fraction stays 1.0.
                if (FULL_DRAW_GATED_BOWS.contains(gearId) && isPlayerShooter) {
                    heldFraction = rangedHoldFraction((Player) shooter, gearId);
                    arrow.setMetadata(DRAW_FORCE_METADATA,
                            new FixedMetadataValue(plugin, heldFraction));
                    rangedDrawStartTick.remove(shooter.getUniqueId());
                }
                // Cleared on every tagged shot, whether or not the bow is gated.
                rangedReadyFired.remove(shooter.getUniqueId());
                GearFxUtils.ArrowTrail trail = GearFxUtils.ARROW_TRAILS.get(gearId);
                // Gated bows shot by players show the trail when the hold fraction reaches
                // minProcFraction; all other shots show it only when not on cooldown.
                boolean drawReady = FULL_DRAW_GATED_BOWS.contains(gearId) && isPlayerShooter
                        ? heldFraction >= minProcFraction(gearId)
                        : !isOnCooldown(shooter, gearId);
                if (trail != null && drawReady) {
                    Location launchLoc = arrow.getLocation().clone();
                    Vector dir = arrow.getVelocity();
                    // The trail starts one block ahead along the velocity. A near-zero velocity is
                    // not normalized, which avoids dividing by zero length, and the trail then
                    // starts at the arrow itself.
                    if (dir.lengthSquared() > 1.0e-6) {
                        launchLoc.add(dir.clone().normalize().multiply(1.0));
                    }
                    GearFxUtils.arrowTrail(plugin, arrow, trail, launchLoc);
                }
            }
        }
    }

    /**
     * Plays a ready burst at the weapon when a player loads one of the two named crossbows while
     * it is off cooldown and has a theme.
     */
    @EventHandler
    public void onLoadCrossbow(EntityLoadCrossbowEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        String gearId = gearIdIfNotBroken(event.getCrossbow());
        // A null gear id also returns here, because neither string equals null.
        if (!"netherite_crossbow".equals(gearId)
                && !"riesling_crossbow".equals(gearId)) return;
        if (isOnCooldown(player, gearId)) return;
        GearFxUtils.GearTheme theme = GearFxUtils.THEMES.get(gearId);
        if (theme == null) return;
        spawnRangedReadyBurst(theme, player.getWorld(), GearFxUtils.weaponPoint(player));
    }

    @EventHandler
    public void onProjectileHit(ProjectileHitEvent event) {
        // Only block hits pass. Entity hits with tagged arrows reach dispatchRangedGearImpact
        // through the damage handler instead, so each impact is dispatched once.
        if (event.getHitEntity() != null || event.getHitBlock() == null) return;
        if (!(event.getEntity() instanceof Arrow arrow)
                || !arrow.hasMetadata(SHOT_BY_GEAR_METADATA)) return;
        // Shooters are accepted by the same rule as in the damage handler: a player, or a living
        // entity that is deviant.
        LivingEntity shooter = arrow.getShooter() instanceof Player player
                ? player
                : (arrow.getShooter() instanceof LivingEntity deviantShooter
                && DeviantEntityListener.isDeviantEntityStatic(deviantShooter))
                ? deviantShooter
                : null;
        if (shooter == null) return;
        if (skillDamageInProgress.contains(shooter.getUniqueId())) return;
        dispatchRangedGearImpact(shooter, arrow, arrow.getLocation());
    }

    /*
     * Runs the per-gear melee on-hit skills for a Bukkit plugin. All cross-hit state is kept in
     * UUID-keyed maps and sets: cooldowns, buffs, marks, stacks and counters for either the wielder or
     * the target. handleMeleeOnHit first applies any pending exposed bonus to the damage event. It
     * then switches on the gear id and either changes the event's damage, applies potion effects and
     * health changes, or schedules BukkitRunnables that read and write the same maps on later server
     * ticks. The wielder is any LivingEntity, and many branches behave differently for a Player than
     * for a mob. Expiries are epoch milliseconds compared with System.currentTimeMillis(), while
     * scheduled delays and potion durations are in server ticks (20 per second).
     */
    /**
     * Every map and set here is a plain HashMap or HashSet with no locking. They are shared between
     * the hit handler and the BukkitRunnables it schedules through runTaskTimer and runTaskLater,
     * which Bukkit runs on the main server thread. Entries are keyed by entity UUID, so one entity's
     * stacks, marks and counters carry across every target it hits or every wielder that hits it. Most
     * entries are overwritten or removed in place rather than swept.
     */

    // ── onHitSkills ─────────────────────────────────────────────────────────

    private void handleMeleeOnHit(LivingEntity player, LivingEntity target, String gearId,
                                  double hitDamage, EntityDamageByEntityEvent event) {

        // The world comes from the wielder and is reused for every particle and sound in the
        // branches, including those placed at the target's location. The method changes the passed
        // event's damage in place, and every branch exits through break or return with nothing
        // after the switch. A gear id that matches no case gets only the exposed check.
        World world = player.getWorld();
        /*An exposed target (from ztbow_royal_slash) takes +50% from this hit — applied first so every per-gear branch below sees the amplified hit.*/
        {
            // Removing the entry consumes the exposure on the first hit routed here, whatever the
            // gear id. An entry that has already expired is dropped too, without granting the
            // bonus.
            Long exposedExpiry = exposedUntil.remove(target.getUniqueId());
            if (exposedExpiry != null && exposedExpiry > System.currentTimeMillis()) {
                // Multiplies the damage as it stands before any per-gear flat bonus, so later flat
                // additions are not amplified. For example, a 20 hit on an exposed target becomes
                // 30, and a dark_blade +16 then makes it 46 rather than 54.
                event.setDamage(event.getDamage() * 1.50);
                world.spawnParticle(Particle.FIREWORK, target.getLocation().add(0, 1.0, 0), 10, 0.2, 0.3, 0.2, 0.03);
            }
        }

        /*Hit damage after the exposed bonus — the base for the percent-of-damage skills and kill checks below.*/
        double effectiveHitDamage = event.getDamage();

        // Unknown gear ids fall out of the switch with no effect. Inside a case, return and break
        // end the method the same way, because nothing runs after the switch.
        switch (gearId) {

            // ── dark_blade ────────────────────────────────────────────────────
            // While the buff is active, each full-charge hit adds a scaled +16
            // flat bonus plus blindness + slowness and smoke/ink particles.
            case "dark_blade": {
                // The buff check comes first. The charge check applies only when the wielder is a
                // Player, so a mob wielder with the buff active counts every hit as a full-charge
                // hit.
                if (!isBuffActive(player, gearId)) return;
                if (player instanceof Player p
                        && !DamageListener.isSwingFullyCharged(p.getUniqueId())) return;

                // The bonus is added to the already-adjusted event damage, after any exposed
                // multiplier.
                double bonus = vBase(player, gearId, 16.0);
                event.setDamage(event.getDamage() + bonus);

                // The blindness length is a tick count rounded from vBase's result. At an unscaled
                // 40 it gives 40 ticks, which is 2 seconds.
                int blindnessTicks = (int) Math.round(vBase(player, gearId, 40.0));
                target.addPotionEffect(new PotionEffect(
                        PotionEffectType.BLINDNESS, blindnessTicks, 0));
                // Slowness lasts 20 ticks (1 s), and its level comes from vAmplifier seeded with
                // 5.
                target.addPotionEffect(new PotionEffect(
                        PotionEffectType.SLOWNESS, 20, vAmplifier(player, gearId, 5)));

                world.spawnParticle(Particle.SMOKE,
                        target.getLocation().add(0, 1.0, 0), 10, 0.3, 0.4, 0.3, 0.03);
                world.spawnParticle(Particle.SQUID_INK,
                        target.getLocation().add(0, 1.0, 0), 8, 0.25, 0.4, 0.25, 0.02);
                world.playSound(target.getLocation(),
                        Sound.ENTITY_WITHER_HURT, 0.6f, 0.7f);
                break;
            }

            // ── dragon_slaying_blade / creation_splitter / toxic_long_sword ──────
            // Non-player wielders only: cast the gear's skill on its base cooldown.
            case "dragon_slaying_blade":
                // Player wielders break out at once. This automatic cast exists only for
                // non-player wielders.
                if (player instanceof Player) break;
                if (isOnCooldown(player, gearId)) break;
                // The cooldown is written before the cast, so the next hit inside the window skips
                // the cast whatever the cast itself does.
                setCooldown(player, gearId, BASE_COOLDOWNS.get(gearId));
                castDragonSlash(player);
                break;

            // Same mob-only, cooldown-then-cast pattern as dragon_slaying_blade, using
            // creation_splitter's entry in BASE_COOLDOWNS.
            case "creation_splitter":
                if (player instanceof Player) break;
                if (isOnCooldown(player, gearId)) break;
                setCooldown(player, gearId, BASE_COOLDOWNS.get(gearId));
                castCreationSplitterSlash(player);
                break;

            // Same mob-only cooldown gate, keyed by toxic_long_sword.
            case "toxic_long_sword":
                if (player instanceof Player) break;
                if (isOnCooldown(player, gearId)) break;
                setCooldown(player, gearId, BASE_COOLDOWNS.get(gearId));
                // The cloud is centred on the wielder's location, not on the target.
                spawnToxicCloud(player, player.getLocation());
                break;

            // ── mythic_blade ──────────────────────────────────────────────────
            // Each hit consumes one charge for at least +30 damage and a knockback
            // away from the wielder.
            case "mythic_blade": {
                // Without a charge to spend, return ends the handler, and neither particles nor
                // damage are added.
                if (!consumeCharge(player, gearId)) return;

                world.spawnParticle(Particle.END_ROD, target.getLocation(), 25, 0.4, 0.6, 0.4, 0.05);
                world.playSound(target.getLocation(), Sound.ENTITY_EVOKER_CAST_SPELL, 1.0f, 1.2f);
                // Math.max sets a floor of 30 on the bonus. A vBase result of 24 still adds 30,
                // while 42 adds 42.
                double dmg = Math.max(30.0, vBase(player, gearId, 20.0));
                event.setDamage(event.getDamage() + dmg);
                // The push direction is the flattened vector from wielder to target scaled to 0.8,
                // with the vertical part then overwritten to a fixed 0.3 lift. A target due east
                // gets roughly (0.8, 0.3, 0).
                BossSkillTargetUtils.applyAbsoluteKnockback(target,
                        target.getLocation().subtract(player.getLocation()).toVector().normalize().multiply(0.8)
                                .setY(0.3), false);
                break;
            }

            // ── creation_weaver ───────────────────────────────────────────────
            // Each hit consumes one charge for at least +30 damage and gives the
            // wielder Regeneration I for 10 s.
            case "creation_weaver": {
                if (!consumeCharge(player, gearId)) return;

                // The same floor of 30 applies here, even though vBase is seeded lower at 8.
                double bonus = Math.max(30.0, vBase(player, gearId, 8.0));
                event.setDamage(event.getDamage() + bonus);
                // The regeneration goes on the wielder, not the target, and only when a charge was
                // actually spent.
                player.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, 200, 0));

                world.spawnParticle(Particle.HEART,
                        player.getLocation().add(0, 1.5, 0), 10, 0.3, 0.3, 0.3, 0);
                world.spawnParticle(Particle.HAPPY_VILLAGER,
                        target.getLocation().add(0, 1.0, 0), 10, 0.3, 0.4, 0.3, 0);
                world.playSound(player.getLocation(), Sound.ENTITY_GENERIC_DRINK, 0.8f, 1.0f);
                world.playSound(player.getLocation(), Sound.BLOCK_GRASS_PLACE, 0.4f, 1.0f);
                break;
            }

            // ── cyber_katana ──────────────────────────────────────────────────
            // Non-player wielders only: dash slash on the base cooldown.
            case "cyber_katana":
                // Players break out. Mobs dash-slash on the base cooldown, with the cooldown
                // written before the dash runs.
                if (player instanceof Player) break;
                if (isOnCooldown(player, gearId)) break;
                setCooldown(player, gearId, BASE_COOLDOWNS.get(gearId));
                performDashSlash(player, target);
                break;

            // ── flamatic_katana ───────────────────────────────────────────────
            // Every hit grants flame absorption. Players fire the combo when a
            // Flame Charge is held; other wielders fire it on a 15 s pulse.
            case "flamatic_katana":
                // Absorption is granted on every hit, before either combo check and for both
                // Player and mob wielders.
                grantFlamaticAbsorption(player);
                if (player instanceof Player) {
                    // Set.remove both tests for and consumes the Flame Charge, so each stored
                    // charge fires exactly one combo.
                    if (flamaticCharged.remove(player.getUniqueId())) {
                        triggerFlamaticCombo(player, target);
                    }
                } else {
                    // The pulse uses its own key, flamatic_katana_auto, separate from the gear
                    // id's cooldown. A mob wielder therefore fires at most one combo per 15 000
                    // ms, however often it hits.
                    if (pulseReady(player, "flamatic_katana_auto", 15_000L)) {
                        triggerFlamaticCombo(player, target);
                    }
                }
                break;

            // ── ztbow_bloodthirst ─────────────────────────────────────────────
            // While the buff is active, a full-charge hit applies a bleed worth a
            // tiered percentage of the hit, split over 10 ticks.
            case "ztbow_bloodthirst": {
                // The charge check runs before the buff check. Mob wielders skip it entirely.
                if (player instanceof Player p
                        && !DamageListener.isSwingFullyCharged(p.getUniqueId())) break;
                if (!isBuffActive(player, gearId)) break;

                double bleedPercent = vTiered(player, gearId, 10.0, 20.0, 30.0);
                // The bleed total is a percent of the hit after the exposed bonus, split into ten
                // equal ticks. A 100-damage hit at 20% gives 100 × 0.2 / 10 = 2 per tick.
                double tickDamage = effectiveHitDamage * (bleedPercent / 100.0) / 10.0;
                // applyBloodthirstBleed receives the per-tick amount already divided, not the
                // total.
                applyBloodthirstBleed(player, target, tickDamage);
                world.spawnParticle(Particle.DUST, target.getLocation().add(0, 1.0, 0), 8, 0.3, 0.4, 0.3, 0,
                        new Particle.DustOptions(Color.fromRGB(150, 0, 40), 1.1f));
                world.playSound(player.getLocation(), Sound.ENTITY_WOLF_HURT, 0.35f, 0.9f);
                break;
            }

            // ── ztbow_bloodvein ───────────────────────────────────────────────
            // Each hit adds a bleed stack on the target (cap 4) and refreshes
            // the duration. One ticker runs per target.
            case "ztbow_bloodvein": {
                // Stacks are keyed by target, so hits from different bloodvein wielders feed the
                // same pool.
                UUID tid = target.getUniqueId();
                // Capped at 4. A fifth hit leaves the count at 4 but still refreshes the duration
                // on the next line.
                ruptureStacks.put(tid, Math.min(4, ruptureStacks.getOrDefault(tid, 0) + 1));
                ruptureTicksLeft.put(tid, 4);

                world.spawnParticle(Particle.DUST,
                        target.getLocation().add(0, 1.0, 0),
                        10, 0.3, 0.3, 0.3, 0, new Particle.DustOptions(Color.fromRGB(120, 15, 15), 1.0f));
                world.playSound(target.getLocation(), Sound.ENTITY_ZOMBIE_INFECT, 0.5f, 0.8f);

                // A ticker is scheduled only when none is running for this target. Later hits just
                // raise the stacks and reset the tick budget that the running ticker reads.
                if (ruptureActive.add(tid)) {
                    final UUID    bleedUuid  = tid;
                    final LivingEntity wielder  = player;
                    final LivingEntity bleeding = target;
                    // The runnable looks up stacks and ticks from the maps on each run rather than
                    // capturing them, so stacks added mid-bleed raise the next tick's damage.
                    new BukkitRunnable() {
                        @Override public void run() {
                            int ticksLeft   = ruptureTicksLeft.getOrDefault(bleedUuid, 0);
                            int currentStacks = ruptureStacks.getOrDefault(bleedUuid, 0);
                            // Stops when the tick budget or stacks are spent, or the target is
                            // gone or dead. It clears all three structures so the next hit on this
                            // target starts a fresh ticker.
                            if (ticksLeft <= 0 || currentStacks <= 0
                                    || !bleeding.isValid() || bleeding.isDead()) {
                                ruptureStacks.remove(bleedUuid);
                                ruptureTicksLeft.remove(bleedUuid);
                                ruptureActive.remove(bleedUuid);
                                cancel(); return;
                            }
                            // The damage per tick is recomputed each run from the wielder and the
                            // current stack count. With 3 stacks and an unscaled vBase, each tick
                            // deals 3 × 3 = 9.
                            double tickDamage = vBase(wielder, "ztbow_bloodvein", 3.0) * currentStacks;
                            dealSkillDamage(wielder, bleeding, tickDamage);
                            bleeding.getWorld().spawnParticle(Particle.DUST,
                                    bleeding.getLocation().add(0, 1.0, 0),
                                    4, 0.2, 0.2, 0.2, 0,
                                    new Particle.DustOptions(Color.fromRGB(120, 15, 15), 0.8f));
                            // The budget drops after damage is dealt. From 4, the ticker deals
                            // damage on runs one through four (1 s to 4 s after scheduling) and
                            // cleans up on the fifth.
                            ruptureTicksLeft.put(bleedUuid, ticksLeft - 1);
                        }
                    }.runTaskTimer(plugin, 20L, 20L);
                }
                break;
            }

            // ── ztbow_blue_rose ───────────────────────────────────────────────
            // Non-player wielders only: Winter's Embrace on a tiered cooldown.
            case "ztbow_blue_rose":
                // Player wielders break out. Mobs cast Winter's Embrace on a cooldown chosen by
                // vTiered from 30, 20 and 10, so the higher tier gets the shorter wait.
                if (player instanceof Player) break;
                if (isOnCooldown(player, gearId)) break;
                setCooldown(player, gearId, vTiered(player, gearId, 30, 20, 10));
                // The cast is centred on the wielder's own location.
                castWintersEmbrace(player, player.getLocation());
                break;

            // ── ztbow_corrupted_greatsword ────────────────────────────────────
            // Bonus up to a scaled 12, tapering linearly from full at 100% target
            // HP down to nothing at 30%.
            case "ztbow_corrupted_greatsword": {
                // Percent of max health left on the target, taken before this hit's damage lands.
                double targetMaxHealth = target.getAttribute(Attribute.MAX_HEALTH).getValue();
                double targetHpPercent = 100.0 * target.getHealth() / targetMaxHealth;
                // At or below 30% the branch adds nothing, including no shroud and no sound.
                if (targetHpPercent <= 30.0) break;
                // The taper is linear between 30% and 100%. A target at 65% gives (65 − 30) / 70 =
                // 0.5, so half of the cap is added, and a full-health target gets the whole cap.
                double taperFraction = (targetHpPercent - 30.0) / 70.0;
                double cap = vBase(player, gearId, 12.0);
                event.setDamage(event.getDamage() + cap * taperFraction);
                // The shroud only plays when some bonus was added.
                spawnCorruptionShroud(world, target);
                world.playSound(target.getLocation(), Sound.BLOCK_SCULK_CATALYST_BLOOM, 0.35f, 0.6f);
                break;
            }

            // ── ztbow_dagger ──────────────────────────────────────────────────
            // Every hit grants a short Speed III. If the wielder is not in front
            // of the target, +10 scaled bonus damage + Slowness II (1 s).
            case "ztbow_dagger": {
                // Amplifier 2 is Speed III for 30 ticks (1.5 s), granted on every hit before the
                // positional test.
                player.addPotionEffect(
                        new PotionEffect(PotionEffectType.SPEED, 30, 2, true, true));
                world.spawnParticle(Particle.CLOUD,
                        player.getLocation().add(0, 0.1, 0),
                        4, 0.2, 0.05, 0.2, 0.01);
                world.playSound(player.getLocation(),
                        Sound.ITEM_ARMOR_EQUIP_LEATHER, 0.3f, 1.8f);

                // Both vectors are flattened to the horizontal plane, so height difference and the
                // target's pitch do not affect the positional test.
                Vector toWielder = player.getLocation().toVector()
                        .subtract(target.getLocation().toVector()).setY(0);
                Vector targetFacing = target.getLocation().getDirection().setY(0);
                // If the wielder stands on the target's spot, or the target looks straight up or
                // down (zero horizontal facing), no bonus is given.
                if (toWielder.lengthSquared() < 0.0001 || targetFacing.lengthSquared() < 0.0001) break;
                double dot = toWielder.normalize().dot(targetFacing.normalize());
                // A dot above 0.2 means the wielder is within about 78° of where the target faces.
                // Directly behind (−1) and directly beside (0) both pass and get the bonus.
                if (dot > 0.2) break;
                double bonus = vBase(player, gearId, 10.0);
                event.setDamage(event.getDamage() + bonus);
                // Slowness amplifier 1 for 20 ticks, only on the positional bonus path.
                target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 20, 1));
                world.spawnParticle(Particle.CRIT,
                        target.getLocation(), 12, 0.3, 0.4, 0.3, 0.1);
                world.playSound(target.getLocation(),
                        Sound.BLOCK_TRIPWIRE_CLICK_ON, 0.6f, 1.4f);
                break;
            }

            // ── ztbow_dante ───────────────────────────────────────────────────
            // While the buff is active, each full-charge hit banks one hit and
            // its damage.
            case "ztbow_dante": {
                // The buff check comes first. Only a Player wielder is held to the full-charge
                // check.
                if (!isBuffActive(player, gearId)) break;
                if (player instanceof Player p
                        && !DamageListener.isSwingFullyCharged(p.getUniqueId())) break;
                UUID pid = player.getUniqueId();
                // Banking uses hitDamage, the value passed in, so the exposed multiplier applied
                // above is not part of the banked total.
                int banked = devilTriggerBanked.getOrDefault(pid, 0) + 1;
                devilTriggerBanked.put(pid, banked);
                devilTriggerBankedDamage.put(pid, devilTriggerBankedDamage.getOrDefault(pid, 0D) + hitDamage);

                world.spawnParticle(Particle.SOUL_FIRE_FLAME, target.getLocation(), 40, 0.4, 0.6, 0.4, 0.06);
                world.spawnParticle(Particle.DUST, target.getLocation().add(0, 1.0, 0), 25, 0.35, 0.5, 0.35, 0,
                        new Particle.DustOptions(Color.fromRGB(120, 0, 0), 1.3f));
                world.spawnParticle(Particle.CRIT, target.getLocation(), 20, 0.3, 0.4, 0.3, 0.05);
                /*Rising pitch per banked hit.*/
                world.playSound(target.getLocation(), Sound.BLOCK_SOUL_SAND_BREAK, 0.5f, 1.2f + banked * 0.1f);
                break;
            }

            // ── ztbow_danteawk ────────────────────────────────────────────────
            // Every 4th hit, a phantom copy of this hit's damage (scaled by a
            // tiered ratio) lands on the target ~0.5 s later.
            case "ztbow_danteawk": {
                UUID pid = player.getUniqueId();
                // merge returns the new running total, which is counted per wielder across all
                // targets. The phantom fires at totals 4, 8, 12 and so on.
                int count = rebellionHitCount.merge(pid, 1, Integer::sum);
                if (count % 4 != 0) break;

                world.spawnParticle(Particle.SOUL_FIRE_FLAME, target.getLocation().add(0, 1.0, 0), 8, 0.25, 0.35, 0.25, 0.02);
                world.playSound(target.getLocation(), Sound.BLOCK_SOUL_SAND_BREAK, 0.4f, 1.5f);

                // The tiered percent becomes a ratio: 120 gives 1.2, so a 25-damage hit produces a
                // 30-damage phantom.
                double ratio = vTiered(player, gearId, 100.0, 120.0, 140.0) / 100.0;
                double phantomDmg = hitDamage * ratio;
                final LivingEntity wielder = player;
                final LivingEntity phantomTarget = target;
                // The runnable fires once, 10 ticks later, with the amount fixed at hit time. It
                // does nothing if the target is no longer valid or is dead.
                new BukkitRunnable() {
                    @Override
                    public void run() {
                        if (!phantomTarget.isValid() || phantomTarget.isDead()) return;
                        dealSkillDamage(wielder, phantomTarget, phantomDmg);
                        phantomTarget.getWorld().spawnParticle(Particle.CLOUD,
                                phantomTarget.getLocation().add(0, 1.0, 0), 10, 0.3, 0.4, 0.3, 0.02);
                        phantomTarget.getWorld().playSound(phantomTarget.getLocation(),
                                Sound.ENTITY_PHANTOM_FLAP, 0.5f, 1.3f);
                    }
                }.runTaskLater(plugin, 10L); // ~0.5s
                break;
            }

            // ── ztbow_death_bringer ───────────────────────────────────────────
            // An empowered wielder's next full-charge hit gets a tiered flat
            // bonus and clears the empowerment.
            case "ztbow_death_bringer": {
                // && binds tighter than ||, so the branch breaks when the wielder is not
                // empowered, or when it is a Player whose swing was not fully charged.
                if (!reaperEmpowered.contains(player.getUniqueId())
                        || player instanceof Player p
                        && !DamageListener.isSwingFullyCharged(p.getUniqueId())) break;
                // The empowerment is cleared only here, when the bonus actually fires. An
                // uncharged Player swing leaves it in place for a later hit.
                reaperEmpowered.remove(player.getUniqueId());
                double bonus = vTiered(player, gearId, 32.0, 38.4, 51.2);
                event.setDamage(event.getDamage() + bonus);
                world.spawnParticle(Particle.SOUL_FIRE_FLAME, target.getLocation(), 20, 0.3, 0.4, 0.3, 0.03);
                world.playSound(target.getLocation(), Sound.ENTITY_WITHER_HURT, 0.5f, 0.7f);
                break;
            }

            // ── ztbow_demonic_greatsword ──────────────────────────────────────
            // Bonus scales with the wielder's missing HP percent, capped at 75%.
            case "ztbow_demonic_greatsword": {
                // Percent of the wielder's own max health that is missing, capped at 75. A wielder
                // at 40 of 100 is missing 60%, and one at 10 of 100 still counts as 75%.
                double wielderMaxHealth = player.getAttribute(Attribute.MAX_HEALTH).getValue();
                double missingPercent = Math.min(75.0, 100.0 * (wielderMaxHealth - player.getHealth()) / wielderMaxHealth);
                // Each missing percent adds vBase's result. At an unscaled 0.6, a wielder missing
                // 60% adds 36, and at full health the bonus is 0.
                double bonus = missingPercent * vBase(player, gearId, 0.6);
                event.setDamage(event.getDamage() + bonus);
                // Smoke plays whenever the wielder is hurt at all, and the wither sound only from
                // 50% missing upwards.
                if (missingPercent > 0.0) {
                    world.spawnParticle(Particle.SMOKE,
                            target.getLocation().add(0, 1.0, 0), 4, 0.2, 0.3, 0.2, 0.01);
                    if (missingPercent >= 50.0)
                        world.playSound(player.getLocation(), Sound.ENTITY_WITHER_HURT, 0.3f, 0.6f);
                }
                break;
            }

            // ── ztbow_demonic_sword ───────────────────────────────────────────
            // 15% proc: tiered bonus damage, Blindness I (5 s) on the target and
            // a tiered heal capped at max HP.
            case "ztbow_demonic_sword": {
                // The branch continues only when procRoll returns a value below 0.15.
                if (procRoll(player) >= 0.15) break;
                double bonusDamage = vTiered(player, gearId, 4.0, 6.0, 8.0);
                double healAmount = vTiered(player, gearId, 1.0, 2.0, 3.0);
                event.setDamage(event.getDamage() + bonusDamage);
                target.addPotionEffect(new PotionEffect(
                        PotionEffectType.BLINDNESS, 100, 0));
                double maxHealth = player.getAttribute(Attribute.MAX_HEALTH).getValue();
                // The heal goes to the wielder and is capped at the wielder's max health, so
                // overflow is lost.
                player.setHealth(Math.min(maxHealth, player.getHealth() + healAmount));
                world.spawnParticle(Particle.SMOKE,
                        target.getLocation().add(0, 1.0, 0), 10, 0.3, 0.4, 0.3, 0.03);
                world.spawnParticle(Particle.SQUID_INK,
                        target.getLocation().add(0, 1.0, 0), 8, 0.25, 0.4, 0.25, 0.02);
                world.playSound(target.getLocation(),
                        Sound.ENTITY_WITHER_HURT, 0.6f, 0.7f);
                break;
            }

            // ── ztbow_ender_blade ─────────────────────────────────────────────
            // 12% proc: Slowness VI, Wither, Blindness and Weakness II for a
            // tiered duration.
            case "ztbow_ender_blade": {
                if (procRoll(player) >= 0.12) break;
                // The duration in seconds is converted to ticks, so 12.5 s becomes 250 ticks. All
                // four effects share that length.
                double durationSeconds = vTiered(player, gearId, 10.0, 12.5, 15.0);
                int durationTicks = (int) Math.round(durationSeconds * 20);
                // Amplifier 5 is Slowness VI. Weakness amplifier 1 below is Weakness II.
                target.addPotionEffect(new PotionEffect(
                        PotionEffectType.SLOWNESS, durationTicks, 5));
                target.addPotionEffect(new PotionEffect(
                        PotionEffectType.WITHER, durationTicks, 0));
                target.addPotionEffect(new PotionEffect(
                        PotionEffectType.BLINDNESS, durationTicks, 0));
                target.addPotionEffect(new PotionEffect(
                        PotionEffectType.WEAKNESS, durationTicks, 1));
                spawnCorruptionShroud(world, target);
                world.playSound(target.getLocation(),
                        Sound.ENTITY_ENDERMAN_TELEPORT, 0.5f, 1.1f);
                break;
            }

            // ── ztbow_golden_splitter ─────────────────────────────────────────
            // On a killing hit, a tiered share of the hit chains to the nearest
            // other living entity.
            case "ztbow_golden_splitter": {
                // The kill test compares the hit after the exposed bonus with the target's current
                // health, before armour and before any other effect this branch could add.
                if (effectiveHitDamage < target.getHealth()) break;
                Location killLoc = target.getLocation().add(0, 1.0, 0);
                world.spawnParticle(Particle.ENCHANT, killLoc, 24, 0.35, 0.5, 0.35, 0.05);
                world.spawnParticle(Particle.TOTEM_OF_UNDYING, killLoc, 6, 0.3, 0.4, 0.3, 0.02);
                world.playSound(target.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.7f, 1.3f);

                // The tiered percent becomes a ratio, so 110 gives 1.1. A 20-damage killing hit
                // chains 22.
                double ratio = vTiered(player, gearId, 80.0, 110.0, 140.0) / 100.0;
                double chainDmg = effectiveHitDamage * ratio;
                LivingEntity nearest = null;
                double best = Double.MAX_VALUE;
                // Searches a 5 × 3 × 5 box around the dying target and keeps the candidate with
                // the smallest squared distance to it.
                for (Entity e : target.getNearbyEntities(5, 3, 5)) {
                    if (!(e instanceof LivingEntity le)) continue;
                    if (le.equals(player) || le.equals(target)) continue;
                    // Deviant entities and, through isProtectedNeutral, protected neutrals for
                    // this wielder are never chosen, even if nearest.
                    if (DeviantEntityListener.isDeviantEntityStatic(le)) continue;
                    if (isProtectedNeutral(player, le)) continue;
                    double d = le.getLocation().distanceSquared(target.getLocation());
                    if (d < best) { best = d; nearest = le; }
                }
                // With no valid neighbour, only the kill effects play and no chain damage is
                // dealt.
                if (nearest != null) {
                    dealSkillDamage(player, nearest, chainDmg);
                    Location chainLoc = nearest.getLocation().add(0, 1.0, 0);
                    // Draws an enchant-particle line from the kill point to the chained entity's
                    // chest height.
                    GearFxUtils.slashConnector(killLoc, chainLoc, Particle.ENCHANT, 12);
                    nearest.getWorld().spawnParticle(Particle.ENCHANT, chainLoc, 20, 0.3, 0.5, 0.3, 0.05);
                    nearest.getWorld().playSound(chainLoc, Sound.ENTITY_PLAYER_LEVELUP, 0.6f, 1.6f);
                }
                break;
            }

            // ── ztbow_grim ────────────────────────────────────────────────────
            // 20% proc marks the target for a tiered window. The marking
            // wielder's next hit inside the window shatters the mark for +50%.
            case "ztbow_grim": {
                UUID tid = target.getUniqueId();
                // The bonus needs both the same marker and an unexpired window. A mark placed by
                // another wielder, or a stale one, falls through to the proc roll instead.
                boolean markedByThisPlayer = player.getUniqueId().equals(grimMarkedBy.get(tid))
                        && grimMarkExpiry.getOrDefault(tid, 0L) > System.currentTimeMillis();
                // A shattering hit breaks before the proc roll, so it can never re-mark the target
                // on the same hit.
                if (markedByThisPlayer) {
                    grimMarkedBy.remove(tid);
                    grimMarkExpiry.remove(tid);
                    // Multiplies the damage as it stands, including any exposed bonus. A 20 hit
                    // that is both exposed and shattering becomes 20 × 1.5 × 1.5 = 45.
                    event.setDamage(event.getDamage() * 1.5);
                    world.spawnParticle(Particle.SCRAPE, target.getLocation(), 15, 0.3, 0.4, 0.3, 0.02);
                    world.playSound(target.getLocation(), Sound.BLOCK_SOUL_SAND_BREAK, 0.6f, 1.3f);
                    break;
                }
                // The mark is placed only when procRoll returns below 0.20.
                if (procRoll(player) >= 0.20) break;
                double windowSeconds = vTiered(player, gearId, 3.0, 4.0, 5.0);
                // Overwrites any existing marker for this target, including another wielder's, so
                // each target has at most one live mark.
                grimMarkedBy.put(tid, player.getUniqueId());
                // A 4 s tier value stores now plus 4000 ms.
                grimMarkExpiry.put(tid, System.currentTimeMillis() + Math.round(windowSeconds * 1000));
                world.spawnParticle(Particle.SCRAPE, target.getLocation().add(0, 1.0, 0), 10, 0.25, 0.3, 0.25, 0.01);
                world.playSound(target.getLocation(), Sound.BLOCK_SOUL_SAND_BREAK, 0.4f, 0.8f);
                break;
            }

            // ── ztbow_holy_greatsword ──────────────────────────────────────────
            // Each hit banks an absorption stack on the wielder (4 s each, max 3,
            // tiered absorption per stack). The 3rd stack starts a 25 s cooldown.
            case "ztbow_holy_greatsword": {
                // While this gear is on cooldown, hits neither add nor refresh absorption stacks.
                if (isOnCooldown(player, gearId)) break;
                UUID pid = player.getUniqueId();
                List<Long> stacks = aegisShieldExpiry.computeIfAbsent(pid, k -> new ArrayList<>());
                long now = System.currentTimeMillis();
                // Expired stack timestamps are dropped first, so the size reflects only live
                // stacks.
                stacks.removeIf(exp -> exp <= now);
                double perStack = vTiered(player, gearId, 3.0, 5.0, 7.0);
                if (stacks.size() < 3) {
                    stacks.add(now + 4000L);
                    // Below the cap, each new stack raises both the MAX_ABSORPTION base value and
                    // the current absorption by the tiered amount. The null check only guards the
                    // attribute update.
                    AttributeInstance absorptionAttr = player.getAttribute(Attribute.MAX_ABSORPTION);
                    if (absorptionAttr != null)
                        absorptionAttr.setBaseValue(absorptionAttr.getBaseValue() + perStack);
                    player.setAbsorptionAmount(player.getAbsorptionAmount() + perStack);
                } else {
                    stacks.set(0, now + 4000L); // at cap, refresh the first stack only
                }

                world.spawnParticle(Particle.GLOW, player.getLocation().add(0, 1.0, 0), 12, 0.3, 0.4, 0.3, 0.02);
                world.playSound(player.getLocation(), Sound.ITEM_ARMOR_EQUIP_GOLD, 0.5f, 1.2f);
                // Checked after this hit's stack is added. The third live stack, or any hit while
                // already at three, starts the 25 cooldown.
                if (stacks.size() >= 3) {
                    setCooldown(player, gearId, 25.0);
                    world.spawnParticle(Particle.DUST, player.getLocation().add(0, 1.0, 0), 15, 0.3, 0.4, 0.3, 0,
                            new Particle.DustOptions(Color.fromRGB(80, 0, 0), 1.3f));
                    world.playSound(player.getLocation(), Sound.BLOCK_BEACON_DEACTIVATE, 0.5f, 0.7f);
                }
                break;
            }

            // ── ztbow_holy_sword ───────────────────────────────────────────────
            // Hits 1-4 add a tiered flat bonus per stack; the 5th stack multiplies
            // the hit (3.6x/4.0x/4.4x) and heals a tiered share of it. Stacks
            // last 6 s.
            case "ztbow_holy_sword": {
                UUID pid = player.getUniqueId();
                // Stacks belong to the wielder, so they build across different targets.
                List<Long> stacks = radiantFocusStacks.computeIfAbsent(pid, k -> new ArrayList<>());
                long now = System.currentTimeMillis();
                stacks.removeIf(exp -> exp <= now);
                // Below five, a new 6 s stack is appended. Otherwise only the first entry is
                // refreshed.
                if (stacks.size() < 5) {
                    stacks.add(now + 6000L);
                } else {
                    stacks.set(0, now + 6000L);
                }
                // The count is taken after this hit's stack is added, so the fifth consecutive
                // live hit is the one that detonates.
                int count = stacks.size();
                if (count >= 5) {
                    double multiplier = vTiered(player, gearId, 3.6, 4.0, 4.4);
                    // The multiplier applies to the whole current damage. A 20-damage hit at 4.0
                    // becomes 80.
                    double totalDamage = event.getDamage() * multiplier;
                    event.setDamage(totalDamage);
                    // Tags the target with rpgCrit metadata owned by this plugin on the detonating
                    // hit.
                    target.setMetadata("rpgCrit", new FixedMetadataValue(plugin, true));
                    /*Heal keys off the post-multiplier total.*/
                    double healPercent = vTiered(player, gearId, 15.0, 20.0, 25.0);
                    // With the example's 80 total and a 20% tier value, the wielder heals 16,
                    // capped at max health.
                    double heal = totalDamage * (healPercent / 100.0);
                    double maxHealth = player.getAttribute(Attribute.MAX_HEALTH).getValue();
                    player.setHealth(Math.min(maxHealth, player.getHealth() + heal));
                    world.spawnParticle(Particle.END_ROD, target.getLocation().add(0, 1.0, 0), 25, 0.4, 0.5, 0.4, 0.05);
                    world.spawnParticle(Particle.WAX_ON, target.getLocation(), 15, 0.3, 0.4, 0.3, 0.02);
                    world.playSound(target.getLocation(), Sound.BLOCK_AMETHYST_BLOCK_RESONATE, 0.6f, 1.4f);
                    world.playSound(target.getLocation(), Sound.ENTITY_PLAYER_ATTACK_CRIT, 1.0f, 1.0f);
                    // Clearing the list after detonation means the next hit starts again at one
                    // stack.
                    stacks.clear();
                } else {
                    // Hits one to four add the per-stack value times the live count. At 4 per
                    // stack, the third stack adds 12.
                    double bonus = vTiered(player, gearId, 2.0, 4.0, 6.0) * count;
                    event.setDamage(event.getDamage() + bonus);
                    world.spawnParticle(Particle.END_ROD, player.getLocation().add(0, 1.0, 0), 3, 0.15, 0.2, 0.15, 0.01);
                    // The chime pitch rises by 0.15 per stack.
                    world.playSound(player.getLocation(), Sound.BLOCK_AMETHYST_BLOCK_CHIME, 0.2f, 0.8f + count * 0.15f);
                }
                break;
            }

            // ── ztbow_infinity ─────────────────────────────────────────────────
            // Each hit shaves a tiered chunk off all of the wielder's active
            // cooldowns except this gear's own.
            case "ztbow_infinity": {
                // Reads the wielder's cooldown entries directly. A wielder with none recorded gets
                // no effect and no particles.
                Map<String, Long> m = cooldowns.get(player.getUniqueId());
                if (m == null || m.isEmpty()) break;
                // The tiered amount is used as milliseconds, rounded to a long.
                long shaveMs = Math.round(vTiered(player, gearId, 300.0, 500.0, 800.0));
                long now = System.currentTimeMillis();
                for (Map.Entry<String, Long> entry : m.entrySet()) {
                    // This gear's own cooldown entry is never shortened.
                    if (entry.getKey().equals(gearId)) continue;
                    // Expiries are pulled earlier but never below now. With 3000 ms left and a 500
                    // ms shave, 2500 ms remain, and an entry with 200 ms left ends immediately.
                    entry.setValue(Math.max(now, entry.getValue() - shaveMs));
                }
                world.spawnParticle(Particle.ENCHANTED_HIT, player.getLocation().add(0, 1.0, 0), 6, 0.2, 0.3, 0.2, 0.02);
                world.playSound(player.getLocation(), Sound.BLOCK_CONDUIT_AMBIENT, 0.3f, 1.3f);
                break;
            }

            // ── ztbow_royal_slash ──────────────────────────────────────────────
            // 12% proc: the target is exposed for a tiered 3-5 s; the next hit
            // handled here takes +50% (see the exposedUntil check above).
            case "ztbow_royal_slash": {
                // The exposure is set only when procRoll returns below 0.12.
                if (procRoll(player) >= 0.12) break;
                double durationSeconds = vTiered(player, gearId, 3.0, 4.0, 5.0);
                // Stored per target and overwrites any earlier exposure. It is consumed by the
                // next hit from any gear that passes through the check at the top.
                exposedUntil.put(target.getUniqueId(), System.currentTimeMillis() + Math.round(durationSeconds * 1000));
                world.spawnParticle(Particle.FIREWORK, target.getLocation().add(0, 1.5, 0), 15, 0.3, 0.4, 0.3, 0.05);
                world.playSound(target.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 0.4f, 1.2f);
                break;
            }

            // ── ztbow_wolfblade ────────────────────────────────────────────────
            // Each hit adds a stack (cap 3) and grants Speed with amplifier
            // stacks - 1 for a tiered duration.
            case "ztbow_wolfblade": {
                UUID pid = player.getUniqueId();
                // Stacks from a window that has run out start again from zero.
                if (System.currentTimeMillis() > packAlphaExpiry.getOrDefault(pid, 0L)) packAlphaStacks.remove(pid);
                // Stacks grow by one per hit up to 3.
                int stacks = Math.min(3, packAlphaStacks.getOrDefault(pid, 0) + 1);
                packAlphaStacks.put(pid, stacks);
                // vTiered is given 4, 5 and 5, so the two upper tiers share a 5 s window.
                double durationSeconds = vTiered(player, gearId, 4.0, 5.0, 5.0);
                packAlphaExpiry.put(pid, System.currentTimeMillis() + Math.round(durationSeconds * 1000));
                // The amplifier is 0-based, so three stacks give amplifier 2, which is Speed III,
                // for the tiered duration converted to ticks (5 s gives 100).
                int amplifier = stacks - 1;
                player.addPotionEffect(new PotionEffect(
                        PotionEffectType.SPEED, (int) Math.round(durationSeconds * 20.0), amplifier, true, true));
                world.spawnParticle(Particle.SWEEP_ATTACK, player.getLocation(), 6, 0.2, 0.2, 0.2, 0);
                world.playSound(player.getLocation(), Sound.ENTITY_WOLF_AMBIENT, 0.3f, 1.3f);
                break;
            }

            // ── ztbow_yamato ───────────────────────────────────────────────────
            // Players spend their accrued stillness (up to 100 ticks) for a
            // proportional share of a tiered bonus. Other wielders get the full
            // bonus on the base cooldown.
            case "ztbow_yamato": {
                UUID pid = player.getUniqueId();
                int ticks;
                if (player instanceof Player) {
                    // A Player's stillness is capped at 100 ticks and then reset to 0 on every
                    // hit, even when nothing had accrued.
                    ticks = Math.min(STILLNESS_MAX_TICKS, stillnessTicks.getOrDefault(pid, 0));
                    stillnessTicks.put(pid, 0); // reset the accrued stillness
                    // A hit with no accrued stillness only resets the counter.
                    if (ticks <= 0) break;
                } else {
                    if (isOnCooldown(player, gearId)) break;
                    // Mob wielders skip the stillness counter entirely and get the full 100-tick
                    // bonus, gated by the base cooldown.
                    setCooldown(player, gearId, BASE_COOLDOWNS.get(gearId));
                    ticks = STILLNESS_MAX_TICKS;
                }
                // The bonus scales linearly with the ticks spent. 50 ticks against a 160 cap adds
                // 80, and 100 or more ticks add the whole cap.
                double progress = ticks / 100.0;
                double cap = vTiered(player, gearId, 100.0, 160.0, 220.0);
                double bonus = cap * progress;
                event.setDamage(event.getDamage() + bonus);
                world.spawnParticle(Particle.DUST, target.getLocation(), 10, 0.25, 0.3, 0.25, 0,
                        new Particle.DustOptions(Color.fromRGB(200, 200, 210), 1.0f));
                world.playSound(target.getLocation(), Sound.BLOCK_GRINDSTONE_USE, 0.4f, 1.3f);
                break;
            }

            // ── ztbow_lumberjack ───────────────────────────────────────────────
            // Each hit adds a sunder mark on the target (cap 3, 5 s each) and
            // records the tiered percent per stack.
            case "ztbow_lumberjack": {
                UUID tid = target.getUniqueId();
                // Marks are keyed by target, so hits from any lumberjack wielder share the same
                // three slots.
                List<Long> stacks = sunderStacks.computeIfAbsent(tid, k -> new ArrayList<>());
                long now = System.currentTimeMillis();
                // Expired marks are dropped before counting. Below three a new 5 s mark is
                // appended, and otherwise only the first entry is refreshed.
                stacks.removeIf(exp -> exp <= now);
                if (stacks.size() < 3) {
                    stacks.add(now + 5000L); // 5s decay window
                } else {
                    stacks.set(0, now + 5000L); // at cap, refresh-only
                }
                // This hit adds no damage itself. It only records the marks and the tiered percent
                // per stack for the target.
                sunderPercentPerStack.put(tid, vTiered(player, gearId, 8.0, 10.0, 12.0));

                world.spawnParticle(Particle.DUST, target.getLocation().add(0, 1.0, 0), 12, 0.3, 0.4, 0.3, 0,
                        new Particle.DustOptions(Color.fromRGB(160, 90, 20), 1.1f));
                world.playSound(target.getLocation(), Sound.ITEM_AXE_STRIP, 0.6f, 1.0f);
                break;
            }

            // ── frostmorne ────────────────────────────────────────────────────
            // Each collected soul adds a scaled flat bonus. At 15 souls, a frost
            // aura slows nearby entities every 2 s. Killing hits collect souls.
            case "frostmorne": {
                UUID pid = player.getUniqueId();
                // The soul count is read before this hit's possible kill, so the soul gained by a
                // killing blow only boosts later hits.
                int stacks = soulStacks.getOrDefault(pid, 0);
                if (stacks > 0) {
                    // Each soul adds vBase's result. At an unscaled 3, ten souls add 30.
                    double bonus = stacks * vBase(player, gearId, 3.0);
                    event.setDamage(event.getDamage() + bonus);
                    world.spawnParticle(Particle.SOUL, target.getLocation().add(0, 1.0, 0), 6, 0.25, 0.4, 0.25, 0.01);
                    world.playSound(target.getLocation(), Sound.ENTITY_PLAYER_ATTACK_CRIT, 0.4f, 0.7f);

                    // The frost aura needs the full 15 souls and a separate 2000 ms pulse keyed
                    // frostmorne_frost_aura, so frequent hits still slow the area at most once
                    // every 2 s.
                    if (stacks >= SOULREAP_MAX_STACKS && pulseReady(player, "frostmorne_frost_aura", 2_000L)) {
                        // Searches a 3-block box around the wielder, not the target. It hits every
                        // living entity except the wielder and deviants, including the struck
                        // target and any nearby players.
                        for (Entity e : player.getNearbyEntities(3.0, 3.0, 3.0)) {
                            if (e instanceof LivingEntity le && !le.equals(player)
                                    && !DeviantEntityListener.isDeviantEntityStatic(le)) {
                                le.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 60, 1));
                            }
                        }
                        world.spawnParticle(Particle.SNOWFLAKE, player.getLocation().add(0, 1.0, 0), 25, 3.0, 1.0, 3.0, 0.02);
                        world.playSound(player.getLocation(), Sound.BLOCK_POWDER_SNOW_BREAK, 0.6f, 0.8f);
                    }
                }

                /*A lethal blow collects a soul, up to 15.*/
                if (effectiveHitDamage >= target.getHealth() && stacks < SOULREAP_MAX_STACKS) {
                    // The soul is added only when the hit after the exposed bonus (before this
                    // branch's bonus) is at least the target's current health, and only while
                    // below 15.
                    soulStacks.put(pid, stacks + 1);
                    world.spawnParticle(Particle.SOUL_FIRE_FLAME, target.getLocation().add(0, 1.0, 0), 15, 0.3, 0.5, 0.3, 0.02);
                    world.playSound(player.getLocation(), Sound.ENTITY_WITHER_AMBIENT, 0.3f, 1.6f);
                }
                break;
            }

            // ── murasama ──────────────────────────────────────────────────────
            // Non-player wielders release an armed burst. Players with the buff
            // pay 3% of current HP per hit and build frenzy stacks (cap 5, reset
            // after a 2 s lull); full-charge hits add a bonus per stack.
            case "murasama": {
                UUID pid = player.getUniqueId();
                /* ── Armed burst ── */
                if (!(player instanceof Player)) {
                    // Set.remove consumes the armed flag, so a mob releases one burst per arming
                    // and plain hits do nothing.
                    if (!frenzyBurstArmed.remove(pid)) break;
                    // Takes 3% of current health and never goes below 1. A mob at 20 drops to
                    // 19.4.
                    player.setHealth(Math.max(1.0, player.getHealth() - player.getHealth() * 0.03));
                    // The burst equals five frenzy stacks' worth of bonus, without any charge
                    // check.
                    double burstBonus = 5 * vBase(player, gearId, 15.0);
                    event.setDamage(event.getDamage() + burstBonus);
                    world.spawnParticle(Particle.SWEEP_ATTACK, target.getLocation(), 10, 0.2, 0.2, 0.2, 0);
                    world.playSound(target.getLocation(), Sound.ENTITY_PLAYER_ATTACK_SWEEP, 0.8f, 0.9f);
                    break;
                }
                if (!isBuffActive(player, gearId)) break;

                // The Player pays the same 3% of current health on every buffed hit, charged or
                // not. At 10 health that is 0.3, and health never drops below 1.
                player.setHealth(Math.max(1.0, player.getHealth() - player.getHealth() * 0.03));

                long now = System.currentTimeMillis();
                // If the previous stack expired (or none exists), the count restarts at 1.
                // Otherwise it grows by one up to 5, and every hit pushes the expiry 2 s forward.
                int stacks = frenzyStackExpiry.getOrDefault(pid, 0L) < now
                        ? 1
                        : Math.min(5, frenzyStacks.getOrDefault(pid, 0) + 1);
                frenzyStacks.put(pid, stacks);
                frenzyStackExpiry.put(pid, now + 2_000L);

                world.spawnParticle(Particle.DUST, player.getLocation().add(0, 1.0, 0), 6, 0.2, 0.3, 0.2, 0,
                        new Particle.DustOptions(Color.fromRGB(139, 0, 0), 1.0f));
                world.playSound(player.getLocation(), Sound.ENTITY_PLAYER_HURT, 0.4f, 1.2f);

                // Uncharged swings still build stacks and pay health, but get no damage bonus.
                if (!DamageListener.isSwingFullyCharged(player.getUniqueId())) break;

               // At four stacks and an unscaled 15, the charged hit adds 60.
               double bonus = stacks * vBase(player, gearId, 15.0);
                event.setDamage(event.getDamage() + bonus);
                world.spawnParticle(Particle.SWEEP_ATTACK, target.getLocation(), 6, 0.2, 0.2, 0.2, 0);
                world.playSound(target.getLocation(), Sound.ENTITY_PLAYER_ATTACK_SWEEP, 0.6f, 1.1f);
                break;
            }

            // ── bow2_yamato ───────────────────────────────────────────────────
            // Tiered 20-30% proc, always on during a thunderstorm. Thunder:
            // ×1.5 bonus, and half of it forks to the nearest entity in 4 blocks.
            case "bow2_yamato": {
                if (player instanceof Player p
                        && !DamageListener.isSwingFullyCharged(p.getUniqueId())) break;
                // Storming is read from the target's world. During a thunderstorm the proc roll is
                // skipped entirely.
                boolean storming = target.getWorld().isThundering();
                // The tiered chance is passed directly as a fraction (0.20 to 0.30) and compared
                // against procRoll.
                double chance = vTiered(player, gearId, 0.20, 0.25, 0.30);
                if (!storming && procRoll(player) >= chance) break;
                double bonus = vBase(player, gearId, 15.0);
                // During a storm the bonus is multiplied by 1.5. An unscaled 15 becomes 22.5.
                if (storming) bonus *= 1.5;
                event.setDamage(event.getDamage() + bonus);
                target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 40, 1));
                world.spawnParticle(Particle.ELECTRIC_SPARK, target.getLocation().add(0, 1.2, 0),
                        25, 0.3, 0.5, 0.3, 0.08);
                world.playSound(target.getLocation(), Sound.ENTITY_LIGHTNING_BOLT_IMPACT, 0.8f, 1.2f);
                if (storming) {
                    /*Secondary impact — nearest entity within 4 blocks of the primary.*/
                    LivingEntity chainTarget = null;
                    // 16 is 4 squared, so although the search box is 4 × 4 × 4, only entities
                    // within a 4-block sphere of the target can be chosen.
                    double bestDistSq = 16;
                    for (Entity e : target.getNearbyEntities(4, 4, 4)) {
                        if (!(e instanceof LivingEntity le)) continue;
                        if (le.equals(player) || le.equals(target)) continue;
                        if (DeviantEntityListener.isDeviantEntityStatic(le)) continue;
                        if (isProtectedNeutral(player, le)) continue;
                        double d = le.getLocation().distanceSquared(target.getLocation());
                        if (d < bestDistSq) { bestDistSq = d; chainTarget = le; }
                    }
                    if (chainTarget != null) {
                        // The fork deals half of the storm-boosted bonus, not half of the whole
                        // hit. From 22.5 that is 11.25.
                        dealSkillDamage(player, chainTarget, bonus * 0.5);
                        world.spawnParticle(Particle.ELECTRIC_SPARK,
                                chainTarget.getLocation().add(0, 1.2, 0), 15, 0.25, 0.4, 0.25, 0.06);
                        world.playSound(chainTarget.getLocation(), Sound.ENTITY_LIGHTNING_BOLT_IMPACT, 0.6f, 1.4f);
                    }
                }
                break;
            }

            // ── arcanethyst ───────────────────────────────────────────────────
            // Tiered 20-30% proc: speed for the wielder, heavy slow on the target,
            // and an echo of half the hit 0.75 s later.
            case "arcanethyst": {
                if (player instanceof Player p
                        && !DamageListener.isSwingFullyCharged(p.getUniqueId())) break;
                double chance = vTiered(player, gearId, 0.20, 0.25, 0.30);
                // The branch continues only when procRoll returns below the tiered chance.
                if (procRoll(player) >= chance) break;

                // The echo is half the hit after the exposed bonus, fixed at hit time.
                double echoDamage = effectiveHitDamage * 0.5;
                final LivingEntity echoTarget = target;
                final LivingEntity wielder = player;
                final World echoWorld = world;
                player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 60, 1));
                // Amplifier 9 is Slowness X for 3 s, with Speed II for 3 s on the wielder.
                target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 60, 9));
                world.spawnParticle(Particle.PORTAL, target.getLocation().add(0, 1.0, 0), 12, 0.3, 0.4, 0.3, 0.4);
                world.playSound(target.getLocation(), Sound.BLOCK_AMETHYST_BLOCK_HIT, 0.5f, 1.4f);
                // Fires once after 15 ticks (0.75 s), and only if the wielder is still valid and
                // the target is valid and alive.
                new BukkitRunnable() {
                    @Override public void run() {
                        if (!wielder.isValid() || !echoTarget.isValid() || echoTarget.isDead()) return;
                        dealSkillDamage(wielder, echoTarget, echoDamage);
                        echoWorld.spawnParticle(Particle.PORTAL, echoTarget.getLocation().add(0, 1.0, 0), 20, 0.3, 0.5, 0.3, 0.6);
                        echoWorld.playSound(echoTarget.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 0.5f, 1.1f);
                    }
                }.runTaskLater(plugin, 15L);
                break;
            }

            // ── awakened_lichblade ─────────────────────────────────────────────
            case "awakened_lichblade": {
                // The cooldown gates the entire curse, including the refresh. While it runs, hits
                // neither extend nor reapply the modifier.
                if (isOnCooldown(player, gearId)) break;
                setCooldown(player, gearId, BASE_COOLDOWNS.get(gearId));

                UUID tid = target.getUniqueId();
                long now = System.currentTimeMillis();
                // Records whether an unexpired curse was already running, before the expiry is
                // pushed to now plus 4000 ms.
                boolean alreadyCursed = lichbladeCurseExpiry.getOrDefault(tid, 0L) > now;
                lichbladeCurseExpiry.put(tid, now + 4_000L);

                double percent = vTiered(player, gearId, 8.0, 12.0, 16.0);
                AttributeInstance maxHpAttr = target.getAttribute(Attribute.MAX_HEALTH);
                if (maxHpAttr != null) {
                    // Any modifier already filed under the curse key is removed first, so the new
                    // percent replaces the old one instead of adding a second modifier with the
                    // same key.
                    maxHpAttr.getModifiers().stream()
                            .filter(m -> m.getKey().equals(lichbladeCurseKey))
                            .findFirst().ifPresent(maxHpAttr::removeModifier);
                    // ADD_SCALAR adds amount × base to the value. A 20 base with a 12% tier gives
                    // 20 − 2.4 = 17.6.
                    maxHpAttr.addModifier(new AttributeModifier(lichbladeCurseKey,
                            -percent / 100.0, AttributeModifier.Operation.ADD_SCALAR));
                    // Current health is clamped down to the reduced maximum so it never sits above
                    // the new cap.
                    if (target.getHealth() > maxHpAttr.getValue()) {
                        target.setHealth(maxHpAttr.getValue());
                    }
                }
                world.spawnParticle(Particle.SQUID_INK, target.getLocation().add(0, 1.0, 0), 10, 0.3, 0.4, 0.3, 0.02);
                world.playSound(target.getLocation(), Sound.ENTITY_ZOMBIE_AMBIENT, 0.4f, 0.6f);
                // A timer starts only for a fresh curse. A refreshed curse relies on the timer
                // already running, which reads the extended expiry from the map.
                if (!alreadyCursed) {
                    final UUID cursedUuid = tid;
                    final LivingEntity cursedTarget = target;
                    new BukkitRunnable() {
                        @Override public void run() {
                            // Polls once per second. When the expiry is gone or passed, it passes
                            // the target to clearLichbladeCurseIfPresent and stops.
                            Long expiry = lichbladeCurseExpiry.get(cursedUuid);
                            if (expiry == null || expiry <= System.currentTimeMillis()) {
                                clearLichbladeCurseIfPresent(cursedTarget);
                                cancel();
                            }
                        }
                    }.runTaskTimer(plugin, 20L, 20L);
                }
                break;
            }

            // ── bloodydeath ────────────────────────────────────────────────────
            // On a kill, drains a tiered percent of current HP from each living
            // entity within 5 blocks and heals the wielder by the total, capped
            // at max HP.
            case "bloodydeath": {
                // Fires only when the hit after the exposed bonus is at least the target's current
                // health.
                if (effectiveHitDamage < target.getHealth()) break;
                double percent = vTiered(player, gearId, 15.0, 20.0, 25.0) / 100.0;
                double totalDrained = 0.0;
                // Every living entity in a 5-block box around the dying target is drained, apart
                // from the wielder, the target, deviants and protected neutrals, with no cap on
                // count.
                for (Entity e : target.getNearbyEntities(5, 5, 5)) {
                    if (!(e instanceof LivingEntity le)) continue;
                    if (le.equals(player) || le.equals(target)) continue;
                    if (DeviantEntityListener.isDeviantEntityStatic(le)) continue;
                    if (isProtectedNeutral(player, le)) continue;
                    // The drain is a share of each entity's current health. At 20%, entities at 30
                    // and 10 health lose 6 and 2.
                    double drained = Math.min(le.getHealth(), le.getHealth() * percent);
                    dealSkillDamage(player, le, drained);
                    totalDrained += drained;
                    world.spawnParticle(Particle.SOUL,
                            le.getLocation().add(0, 1.0, 0), 10, 0.25, 0.4, 0.25, 0.02);
                }
                // The wielder heals by the sum requested from dealSkillDamage (8 in the example),
                // capped at max health.
                if (totalDrained > 0.0) {
                    double maxHealth = player.getAttribute(Attribute.MAX_HEALTH).getValue();
                    player.setHealth(Math.min(maxHealth, player.getHealth() + totalDrained));
                    world.playSound(target.getLocation(), Sound.ENTITY_GENERIC_DRINK, 0.5f, 0.8f);
                }
                break;
            }

            // ── brimstone_claymore ─────────────────────────────────────────────
            // Every 3rd hit leaves a burn zone at the target that deals tiered
            // damage once per second for 4 seconds.
            case "brimstone_claymore": {
                UUID pid = player.getUniqueId();
                // merge returns the wielder's running total across all targets, so the zone spawns
                // on totals 3, 6, 9 and so on.
                int count = claymoreHitCount.merge(pid, 1, Integer::sum);
                if (count % 3 != 0) break;
                double tickDamage = vTiered(player, gearId, 8.0, 12.0, 16.0);
                // The zone centre is copied from the target's position at the time of the hit and
                // does not follow the target.
                final Location zoneCenter = target.getLocation();
                final World zoneWorld = zoneCenter.getWorld();
                final LivingEntity wielder = player;
                zoneWorld.spawnParticle(Particle.FLAME, zoneCenter, 25, 1.0, 0.2, 1.0, 0.03);
                zoneWorld.playSound(zoneCenter, Sound.ITEM_ARMOR_EQUIP_LEATHER, 0.5f, 0.5f);
                new BukkitRunnable() {
                    int ticks = 0;
                    @Override public void run() {
                        // Runs four damaging pulses, one per second starting 1 s after the hit,
                        // and stops early if the wielder becomes invalid.
                        if (ticks >= 4 || !wielder.isValid()) { cancel(); return; }
                        // Each pulse hits every living entity in a 2-block box around the fixed
                        // centre, the original target included, except the wielder, deviants and
                        // protected neutrals.
                        for (Entity e : zoneWorld.getNearbyEntities(zoneCenter, 2, 2, 2)) {
                            if (!(e instanceof LivingEntity le)) continue;
                            if (le.equals(wielder)) continue;
                            if (DeviantEntityListener.isDeviantEntityStatic(le)) continue;
                            if (isProtectedNeutral(wielder, le)) continue;
                            dealSkillDamage(wielder, le, tickDamage);
                        }
                        zoneWorld.spawnParticle(Particle.FLAME, zoneCenter, 15, 1.0, 0.2, 1.0, 0.02);
                        ticks++;
                    }
                }.runTaskTimer(plugin, 20L, 20L);
                break;
            }

            // ── demigodsunholyblade ───────────────────────────────────────────
            // Below 50% target HP, a tiered bonus ramps up to full at <=20%.
            case "demigodsunholyblade": {
                double targetMaxHealth = target.getAttribute(Attribute.MAX_HEALTH).getValue();
                double targetHpPercent = 100.0 * target.getHealth() / targetMaxHealth;
                // Above 50% target health there is no bonus.
                if (targetHpPercent > 50.0) break;
                // The scale rises linearly from 0 at 50% to 1 at 30 points lower. A target at 35%
                // gives (50 − 35) / 30 = 0.5, and anything at or below 20% gets the full bonus.
                double scaleFraction = targetHpPercent <= 20.0 ? 1.0 : (50.0 - targetHpPercent) / 30.0;
                double bonus = scaleFraction * vTiered(player, gearId, 17.0, 24.0, 30.0);
                event.setDamage(event.getDamage() + bonus);
                world.spawnParticle(Particle.SOUL_FIRE_FLAME, target.getLocation().add(0, 1.0, 0), 12, 0.3, 0.4, 0.3, 0.02);
                world.playSound(target.getLocation(), Sound.ENTITY_WITHER_HURT, 0.5f, 0.6f);
                break;
            }

            // ── demigodsunholyhalberd ─────────────────────────────────────────
            // A tiered share of the hit carries to the entity behind the target
            // that lies closest to the swing direction (within 3 blocks).
            case "demigodsunholyhalberd": {
                // The swing direction is the flattened vector from wielder to target. It breaks
                // when the two stand on the same spot.
                Vector swingDir = target.getLocation().toVector().subtract(player.getLocation().toVector()).setY(0);
                if (swingDir.lengthSquared() < 0.0001) break;
                swingDir.normalize();
                LivingEntity second = null;
                // Starting at 0.85 means only entities within about 32° of the swing line, seen
                // from the target, qualify. The one with the highest dot is chosen, not the
                // nearest.
                double bestDot = 0.85;
                for (Entity e : target.getNearbyEntities(3, 3, 3)) {
                    if (e.equals(player) || e.equals(target)) continue;
                    if (!(e instanceof LivingEntity le)) continue;
                    if (DeviantEntityListener.isDeviantEntityStatic(le)) continue;
                    if (isProtectedNeutral(player, le)) continue;
                    Vector toE = le.getLocation().toVector().subtract(target.getLocation().toVector()).setY(0);
                    if (toE.lengthSquared() < 0.0001) continue;
                    double dot = toE.normalize().dot(swingDir);
                    if (dot > bestDot) { bestDot = dot; second = le; }
                }
                if (second != null) {
                    // The carried damage is a tiered fraction of the hit after the exposed bonus.
                    // A 40-damage hit at 0.70 carries 28.
                    double secondaryBonus = effectiveHitDamage * vTiered(player, gearId, 0.60, 0.70, 0.80);
                    dealSkillDamage(player, second, secondaryBonus);
                    world.spawnParticle(Particle.SWEEP_ATTACK, second.getLocation(), 8, 0.2, 0.2, 0.2, 0);
                    world.playSound(second.getLocation(), Sound.ENTITY_PLAYER_ATTACK_SWEEP, 0.5f, 0.9f);
                }
                break;
            }

            // ── edgeoftheastralplane ──────────────────────────────────────────
            // Tiered 20-30% proc on full-charge hits applies a void bleed.
            case "edgeoftheastralplane": {
                if (player instanceof Player p
                        && !DamageListener.isSwingFullyCharged(p.getUniqueId())) break;
                double chance = vTiered(player, gearId, 0.20, 0.25, 0.30);
                // The bleed proc uses the tiered chance directly as a fraction against procRoll.
                if (procRoll(player) >= chance) break;

                // The tiered total is halved before it is handed over. A 9 tier value becomes 4.5
                // for applyVoidRendBleed.
                double tickDamage = vTiered(player, gearId, 6.0, 9.0, 12.0) / 2.0;
                applyVoidRendBleed(player, target, tickDamage);
                world.spawnParticle(Particle.SMOKE, target.getLocation().add(0, 1.0, 0), 12, 0.3, 0.4, 0.3, 0.02);
                world.playSound(target.getLocation(), Sound.ENTITY_ENDERMAN_AMBIENT, 0.4f, 0.7f);
                break;
            }

            // ── emberblade ─────────────────────────────────────────────────────
            // Each hit adds an ember stack (cap 5), a scaled bonus per stack, and
            // sets the target alight briefly.
            case "emberblade": {
                UUID pid = player.getUniqueId();
                // Ember stacks belong to the wielder. In this branch they only ever grow, capped
                // at 5.
                int stacks = Math.min(5, emberStacks.getOrDefault(pid, 0) + 1);
                emberStacks.put(pid, stacks);
                // At three stacks and an unscaled 10, the hit adds 30. The first hit already
                // counts as one stack.
                double bonus = stacks * vBase(player, gearId, 10.0);
                event.setDamage(event.getDamage() + bonus);
                // Taking the larger value means an existing longer burn is never shortened to 20
                // ticks.
                target.setFireTicks(Math.max(target.getFireTicks(), 20));
                world.spawnParticle(Particle.FLAME, target.getLocation().add(0, 1.0, 0), 6 + stacks * 2, 0.25, 0.4, 0.25, 0.01);
                world.playSound(target.getLocation(), Sound.ENTITY_BLAZE_SHOOT, 0.3f, 1.3f);
                break;
            }

            // ── excalibur ──────────────────────────────────────────────────────
            // Flat tiered bonus against undead targets.
            case "excalibur": {
                // Only entity types in UNDEAD_TYPES qualify. Every other target gets nothing from
                // this gear.
                if (!UNDEAD_TYPES.contains(target.getType())) break;
                double bonus = vTiered(player, gearId, 40.0, 60.0, 80.0);
                event.setDamage(event.getDamage() + bonus);
                world.spawnParticle(Particle.END_ROD, target.getLocation().add(0, 1.0, 0), 15, 0.3, 0.4, 0.3, 0.03);
                world.playSound(target.getLocation(), Sound.ITEM_ARMOR_EQUIP_GOLD, 0.5f, 1.4f);
                break;
            }

            // ── fallengodspear ─────────────────────────────────────────────────
            // Tiered 20-30% proc: scaled bonus and the target is pinned in place
            // for 30 ticks.
            case "fallengodspear": {
                if (player instanceof Player p
                        && !DamageListener.isSwingFullyCharged(p.getUniqueId())) break;
                double chance = vTiered(player, gearId, 0.20, 0.25, 0.30);
                // Continues only when procRoll returns below the tiered chance.
                if (procRoll(player) >= chance) break;
                double bonus = vBase(player, gearId, 20.0);
                event.setDamage(event.getDamage() + bonus);
                final LivingEntity rooted = target;
                world.spawnParticle(Particle.CRIT, rooted.getLocation().add(0, 0.2, 0), 20, 0.3, 0.1, 0.3, 0.2);
                world.playSound(rooted.getLocation(), Sound.BLOCK_ANVIL_LAND, 0.5f, 0.8f);
                // Runs every tick starting immediately, for 30 runs (1.5 s), stopping early if the
                // target becomes invalid or dies.
                new BukkitRunnable() {
                    int ticks = 0;
                    @Override public void run() {
                        if (ticks >= 30 || !rooted.isValid() || rooted.isDead()) { cancel(); return; }
                        /*Cancel horizontal motion every tick and keep the target heavily slowed.*/
                        rooted.setVelocity(new Vector(0, rooted.getVelocity().getY(), 0));
                        // Short Slowness VI is reapplied every tick, so the slow ends soon after
                        // the root does.
                        rooted.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 10, 5));
                        ticks++;
                    }
                }.runTaskTimer(plugin, 0L, 1L);
                break;
            }

            // ── herosword ──────────────────────────────────────────────────────
            // While buffed, a tiered flat bonus; a killing blow (re)starts the
            // 8 s buff.
            case "herosword": {
                UUID pid = player.getUniqueId();
                // The buff bonus is checked before the kill test, so a killing blow that starts
                // the buff does not get the bonus itself unless the buff was already active.
                if (isBuffActive(player, gearId)) {
                    double bonus = vTiered(player, gearId, 20.0, 30.0, 40.0);
                    event.setDamage(event.getDamage() + bonus);
                    world.spawnParticle(Particle.CRIT, target.getLocation(), 8, 0.2, 0.3, 0.2, 0.1);
                }
                if (effectiveHitDamage >= target.getHealth()) {
                    // Writes the buff expiry straight into buffActiveUntil as now plus 8000 ms.
                    // Each kill restarts the 8 s from that moment rather than adding to it.
                    buffActiveUntil.computeIfAbsent(pid, k -> new HashMap<>()).put(gearId, System.currentTimeMillis() + 8_000L);
                    world.spawnParticle(Particle.FIREWORK, player.getLocation().add(0, 1.0, 0), 20, 0.3, 0.5, 0.3, 0.05);
                    world.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.5f, 1.2f);
                }
                break;
            }

            // ── holymoonlightsword ─────────────────────────────────────────────
            // Tiered flat bonus at night (world time 13000-23000).
            case "holymoonlightsword": {
                // World time runs 0 to 23999 per day. The inclusive 13000 to 23000 range is taken
                // from the target's world.
                long time = target.getWorld().getTime();
                if (time >= 13_000L && time <= 23_000L) {
                    double bonus = vTiered(player, gearId, 20.0, 30.0, 40.0);
                    event.setDamage(event.getDamage() + bonus);
                    world.spawnParticle(Particle.END_ROD, target.getLocation().add(0, 1.0, 0), 10, 0.25, 0.4, 0.25, 0.02);
                    world.playSound(target.getLocation(), Sound.BLOCK_AMETHYST_BLOCK_CHIME, 0.4f, 0.7f);
                }
                break;
            }

            // ── icewhisper ─────────────────────────────────────────────────────
            // Weakness V on the target for 3 s.
            case "icewhisper":
                // Applied on every hit with no proc or charge check, each time lasting 60 ticks.
                target.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, 60, 4));
                world.spawnParticle(Particle.SNOWFLAKE, target.getLocation().add(0, 1.0, 0), 10, 0.25, 0.4, 0.25, 0.02);
                world.playSound(target.getLocation(), Sound.ENTITY_PLAYER_HURT_FREEZE, 0.4f, 0.6f);
                break;

            // ── legendarysword ─────────────────────────────────────────────────
            // Flat tiered bonus on every hit.
            case "legendarysword": {
                // No proc, charge or target test: every hit gets the tiered flat amount.
                double bonus = vTiered(player, gearId, 10.0, 15.0, 20.0);
                event.setDamage(event.getDamage() + bonus);
                world.spawnParticle(Particle.CRIT, target.getLocation(), 6, 0.2, 0.3, 0.2, 0.1);
                break;
            }

            // ── magiscythe ─────────────────────────────────────────────────────
            // +4 while buffed. Tiered 15-25% proc grants the 6 s buff and heals
            // a tiered share of the hit.
            case "magiscythe": {
                if (player instanceof Player p
                        && !DamageListener.isSwingFullyCharged(p.getUniqueId())) break;
                UUID pid = player.getUniqueId();
                // The +4 is added before the proc roll, so any buffed charged hit gets it whether
                // or not the buff is renewed.
                if (isBuffActive(player, gearId)) event.setDamage(event.getDamage() + 4.0);
                double chance = vTiered(player, gearId, 0.15, 0.20, 0.25);
                if (procRoll(player) >= chance) break;
                // A proc restarts the 6 s buff from now, even if the buff was already running.
                buffActiveUntil.computeIfAbsent(pid, k -> new HashMap<>()).put(gearId, System.currentTimeMillis() + 6_000L);
                double healPercent = vTiered(player, gearId, 20.0, 30.0, 40.0) / 100.0;
                // The heal is a share of the hit after the exposed bonus, without this branch's
                // +4. A 30 hit at 30% heals 9.
                double heal = effectiveHitDamage * healPercent;
                double maxHealth = player.getAttribute(Attribute.MAX_HEALTH).getValue();
                player.setHealth(Math.min(maxHealth, player.getHealth() + heal));
                world.spawnParticle(Particle.WITCH, target.getLocation().add(0, 1.0, 0), 10, 0.25, 0.4, 0.25, 0.02);
                world.playSound(target.getLocation(), Sound.ENTITY_GENERIC_DRINK, 0.4f, 1.1f);
                break;
            }

            // ── soulrender ─────────────────────────────────────────────────────
            // Stacks on the target (cap 3, 4 s each) add a tiered bonus per stack
            // and Wither.
            case "soulrender": {
                UUID tid = target.getUniqueId();
                long now = System.currentTimeMillis();
                // Stacks are keyed by target and shared across soulrender wielders.
                List<Long> stacks = soulRendStacks.computeIfAbsent(tid, k -> new ArrayList<>());
                // Expired entries are dropped first. Below three a 4 s stack is appended, and
                // otherwise only the first entry is refreshed.
                stacks.removeIf(exp -> exp <= now);
                if (stacks.size() < 3) stacks.add(now + 4_000L);
                else stacks.set(0, now + 4_000L);
                int count = stacks.size();
                // The bonus counts this hit's own stack. At a 20 tier value, the third live stack
                // adds 60.
                double bonus = count * vTiered(player, gearId, 15.0, 20.0, 25.0);
                event.setDamage(event.getDamage() + bonus);
                // Wither amplifier 0 for 80 ticks (4 s) on every hit.
                target.addPotionEffect(new PotionEffect(PotionEffectType.WITHER, 80, 0));
                world.spawnParticle(Particle.SOUL, target.getLocation().add(0, 1.0, 0), 8 + count * 2, 0.25, 0.4, 0.25, 0.02);
                world.playSound(target.getLocation(), Sound.ENTITY_WITHER_HURT, 0.4f, 0.9f);
                break;
            }

            // ── soulstealer ────────────────────────────────────────────────────
            // A killing blow arms the wielder; the next hit adds a scaled bonus
            // and heals by the hit's damage, capped at max HP.
            case "soulstealer": {
                UUID pid = player.getUniqueId();
                // remove both tests and consumes the armed flag, so one kill arms exactly one
                // follow-up hit.
                if (soulStealerArmed.remove(pid)) {
                    double bonus = vBase(player, gearId, 50.0);
                    event.setDamage(event.getDamage() + bonus);
                    double maxHealth = player.getAttribute(Attribute.MAX_HEALTH).getValue();
                    // The heal equals the whole current event damage including the bonus just
                    // added, capped at max health. A 20 hit plus 50 heals up to 70.
                    player.setHealth(Math.min(maxHealth, player.getHealth() + event.getDamage()));
                    world.spawnParticle(Particle.SOUL_FIRE_FLAME, target.getLocation().add(0, 1.0, 0), 20, 0.3, 0.5, 0.3, 0.03);
                    world.playSound(target.getLocation(), Sound.ENTITY_WITHER_AMBIENT, 0.5f, 1.3f);
                }
                // Checked after the armed hit is spent, so a killing armed hit re-arms the wielder
                // for the next strike.
                if (effectiveHitDamage >= target.getHealth()) {
                    soulStealerArmed.add(pid);
                    world.spawnParticle(Particle.SOUL, player.getLocation().add(0, 1.0, 0), 15, 0.3, 0.4, 0.3, 0.02);
                }
                break;
            }

            // ── stars_edge ─────────────────────────────────────────────────────
            // 30% proc: bonus scales linearly from 10 up to the tiered peak as
            // the target's HP is depleted.
            case "stars_edge": {
                // Continues only when procRoll returns below 0.30.
                if (procRoll(player) >= 0.30) break;
                AttributeInstance maxHpAttr = target.getAttribute(Attribute.MAX_HEALTH);
                // A missing max-health attribute or a maximum of 0 makes the missing fraction 0,
                // so the bonus falls back to a flat 10.
                double maxHp = maxHpAttr != null ? maxHpAttr.getValue() : 0.0;
                double missingFrac = maxHp > 0.0
                        ? Math.max(0.0, Math.min(1.0, 1.0 - (target.getHealth() / maxHp))) : 0.0;
                double peak = vTiered(player, gearId, 30.0, 45.0, 60.0);
                // The missing fraction is clamped to 0 to 1. A target at 25% health with a 45 peak
                // gets 10 + 0.75 × 35 = 36.25.
                double bonus = 10.0 + missingFrac * (peak - 10.0);
                event.setDamage(event.getDamage() + bonus);
                world.spawnParticle(Particle.END_ROD, target.getLocation().add(0, 1.0, 0), 8, 0.2, 0.3, 0.2, 0.02);
                world.playSound(target.getLocation(), Sound.BLOCK_AMETHYST_BLOCK_HIT, 0.4f, 1.5f);
                break;
            }

            // ── stormbringer ───────────────────────────────────────────────────
            // Tiered 20-30% proc: scaled bonus and an upward knock on entities
            // within 3 blocks.
            case "stormbringer": {
                if (player instanceof Player p
                        && !DamageListener.isSwingFullyCharged(p.getUniqueId())) break;
                double chance = vTiered(player, gearId, 0.20, 0.25, 0.30);
                // Continues only when procRoll returns below the tiered chance.
                if (procRoll(player) >= chance) break;
                double bonus = vBase(player, gearId, 10.0);
                event.setDamage(event.getDamage() + bonus);
                world.spawnParticle(Particle.CLOUD, target.getLocation().add(0, 1.0, 0), 20, 1.0, 0.3, 1.0, 0.05);
                world.playSound(target.getLocation(), Sound.ENTITY_BREEZE_SHOOT, 0.6f, 0.8f);
                // Lifts every living entity in a 3-block box around the target, the struck target
                // included, except the wielder, deviants and protected neutrals.
                for (Entity e : target.getNearbyEntities(3, 3, 3)) {
                    if (!(e instanceof LivingEntity le)) continue;
                    if (le.equals(player) || DeviantEntityListener.isDeviantEntityStatic(le)) continue;
                    if (isProtectedNeutral(player, le)) continue;
                    BossSkillTargetUtils.applyAbsoluteKnockback(le, new Vector(0, 0.6, 0), true);
                }
                break;
            }

            // ── storms_edge ────────────────────────────────────────────────────
            // Bonus ramps with the distance travelled since the last hit, full
            // tiered peak at 10 blocks.
            case "storms_edge": {
                UUID pid = player.getUniqueId();
                // With no earlier hit, or an earlier hit in another world, the distance is 0 and
                // no bonus is given.
                Location lastLoc = stormsEdgeLastHitLoc.get(pid);
                double distance = lastLoc != null && lastLoc.getWorld().equals(player.getWorld())
                        ? lastLoc.distance(player.getLocation()) : 0.0;
                // Ramps linearly to full at 10 blocks. Moving 5 blocks since the last hit with a
                // 40 peak adds 20, and 15 blocks still adds only 40.
                double fraction = Math.min(1.0, distance / 10.0);
                double peak = vTiered(player, gearId, 20.0, 40.0, 60.0);
                double bonus = fraction * peak;
                event.setDamage(event.getDamage() + bonus);
                // A copy of the current position is stored as the baseline for the next hit, even
                // when this hit gave no bonus.
                stormsEdgeLastHitLoc.put(pid, player.getLocation().clone());
                if (fraction > 0.0) {
                    world.spawnParticle(Particle.SWEEP_ATTACK, target.getLocation(), 4, 0.2, 0.2, 0.2, 0);
                    world.playSound(target.getLocation(), Sound.ENTITY_PLAYER_ATTACK_SWEEP, 0.4f, 1.2f);
                }
                break;
            }

            // ── thunderbrand ───────────────────────────────────────────────────
            // Tiered 20-30% proc marks the target for 5 s.
            case "thunderbrand": {
                if (player instanceof Player p
                        && !DamageListener.isSwingFullyCharged(p.getUniqueId())) break;
                double chance = vTiered(player, gearId, 0.20, 0.25, 0.30);
                if (procRoll(player) >= chance) break;
                // Stores a 5 s mark on the target, overwriting any earlier expiry.
                thunderbrandExpiry.put(target.getUniqueId(), System.currentTimeMillis() + 5_000L);
                world.spawnParticle(Particle.FLAME, target.getLocation().add(0, 1.0, 0), 15, 0.3, 0.4, 0.3, 0.02);
                world.playSound(target.getLocation(), Sound.ENTITY_BLAZE_SHOOT, 0.4f, 0.7f);
                break;
            }

            // ── thunderbringer ─────────────────────────────────────────────────
            // Each hit adds an overcharge stack (cap 5) and a tiered bonus per
            // stack; the 5th hit releases damage on up to 3 nearby entities and
            // clears the stacks.
            case "thunderbringer": {
                UUID pid = player.getUniqueId();
                // Stacks belong to the wielder and count this hit, capped at 5.
                int stacks = Math.min(5, overchargeStacks.getOrDefault(pid, 0) + 1);
                double perStack = vTiered(player, gearId, 8.0, 12.0, 16.0);
                // The hit gets the tiered amount times the stack count. At 12 per stack, the
                // fourth hit adds 48.
                event.setDamage(event.getDamage() + perStack * stacks);
                if (stacks >= 5) {
                    // On the fifth stack the pool is removed, so the next hit starts again at one.
                    overchargeStacks.remove(pid);
                    // The release is five stacks' worth. At 12 per stack, up to three other nearby
                    // entities each take 60.
                    double totalRelease = perStack * 5;
                    world.spawnParticle(Particle.ELECTRIC_SPARK, target.getLocation().add(0, 1.0, 0), 30, 1.0, 0.5, 1.0, 0.1);
                    world.playSound(target.getLocation(), Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 0.6f, 1.2f);
                    int chained = 0;
                    for (Entity e : target.getNearbyEntities(4, 4, 4)) {
                        // Stops after three entities, taken in the order getNearbyEntities returns
                        // them, not by distance.
                        if (chained >= 3) break;
                        if (!(e instanceof LivingEntity le)) continue;
                        if (le.equals(player) || le.equals(target)
                                || DeviantEntityListener.isDeviantEntityStatic(le)
                                || isProtectedNeutral(player, le)) continue;
                        dealSkillDamage(player, le, totalRelease);
                        world.spawnParticle(Particle.ELECTRIC_SPARK, le.getLocation().add(0, 1.0, 0), 15, 0.25, 0.4, 0.25, 0.06);
                        chained++;
                    }
                } else {
                    overchargeStacks.put(pid, stacks);
                }
                break;
            }

            // ── truecreationsplitter ───────────────────────────────────────────
            // Tiered 12-20% proc: half the hit again on the target and on every
            // entity within 5 blocks.
            case "truecreationsplitter": {
                if (player instanceof Player p
                        && !DamageListener.isSwingFullyCharged(p.getUniqueId())) break;
                // The tiered chance is passed directly as a fraction (0.12 to 0.20) against
                // procRoll.
                double chance = vTiered(player, gearId, 0.12, 0.16, 0.20);
                if (procRoll(player) >= chance) break;
                // Half of the hit after the exposed bonus, dealt again to the struck target on top
                // of its own hit.
                double secondHit = effectiveHitDamage * 0.5;
                dealSkillDamage(player, target, secondHit);
                world.spawnParticle(Particle.SWEEP_ATTACK, target.getLocation(), 10, 0.2, 0.2, 0.2, 0);
                world.playSound(target.getLocation(), Sound.ITEM_AXE_STRIP, 0.5f, 1.2f);
                // The same half-hit goes to every other living entity in a 5-block box around the
                // target, with no cap on count.
                for (Entity e : target.getNearbyEntities(5, 5, 5)) {
                    if (!(e instanceof LivingEntity le)) continue;
                    if (le.equals(player) || le.equals(target)) continue;
                    if (DeviantEntityListener.isDeviantEntityStatic(le) || isProtectedNeutral(player, le)) continue;
                    dealSkillDamage(player, le, secondHit);
                    world.spawnParticle(Particle.SWEEP_ATTACK, le.getLocation(), 6, 0.2, 0.2, 0.2, 0);
                }
                break;
            }

            // ── watcher_claymore ───────────────────────────────────────────────
            // Tiered flat bonus when the target mob is targeting the wielder.
            case "watcher_claymore": {
                // Only a Mob whose current target is this wielder qualifies. Other entity types,
                // and mobs chasing someone else, get no bonus.
                boolean engaged = target instanceof Mob m && player.equals(m.getTarget());
                if (!engaged) break;
                double bonus = vTiered(player, gearId, 20.0, 30.0, 40.0);
                event.setDamage(event.getDamage() + bonus);
                world.spawnParticle(Particle.END_ROD, target.getLocation().add(0, 1.0, 0), 10, 0.25, 0.4, 0.25, 0.02);
                world.playSound(target.getLocation(), Sound.ENTITY_PLAYER_ATTACK_CRIT, 0.5f, 0.8f);
                break;
            }

             // ── waxweaver ──────────────────────────────────────────────────────
            // Stacks on the target (cap 3, 4 s each) raise its Weakness level and
            // add a tiered bonus per stack.
            case "waxweaver": {
                // Stacks are keyed by target, with the same three-slot, 4 s pattern as soulrender.
                UUID tid = target.getUniqueId();
                long now = System.currentTimeMillis();
                List<Long> stacks = waxweaverStacks.computeIfAbsent(tid, k -> new ArrayList<>());
                stacks.removeIf(exp -> exp <= now);
                if (stacks.size() < 3) stacks.add(now + 4_000L);
                else stacks.set(0, now + 4_000L);
                int count = stacks.size();
                // The 0-based amplifier is count minus 1, so three live stacks give Weakness III
                // for 80 ticks.
                target.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, 80, count - 1));
                // At a 15 tier value, the second stack adds 30.
                double bonus = count * vTiered(player, gearId, 10.0, 15.0, 20.0);
                event.setDamage(event.getDamage() + bonus);
                world.spawnParticle(Particle.DUST, target.getLocation().add(0, 1.0, 0), 6 + count * 2, 0.25, 0.4, 0.25, 0,
                        new Particle.DustOptions(Color.fromRGB(230, 200, 90), 1.0f));
                world.playSound(target.getLocation(), Sound.BLOCK_BEACON_DEACTIVATE, 0.4f, 1.4f);
                break;
            }

            // ── whisperwind ────────────────────────────────────────────────────
            // While sneaking (always for non-players): tiered bonus and a heal of
            // 10% of the hit.
            case "whisperwind": {
                // A non-Player wielder counts as sneaking, so mobs always get the bonus.
                boolean sneaking = !(player instanceof Player p) || p.isSneaking();
                if (!sneaking) break;
                double bonus = vTiered(player, gearId, 3.0, 6.0, 10.0);
                event.setDamage(event.getDamage() + bonus);
                // The heal is 10% of the damage after this bonus. A 24 hit plus 6 heals 3, capped
                // at max health.
                double heal = event.getDamage() * 0.10;
                double maxHealth = player.getAttribute(Attribute.MAX_HEALTH).getValue();
                player.setHealth(Math.min(maxHealth, player.getHealth() + heal));
                world.spawnParticle(Particle.CLOUD, player.getLocation().add(0, 0.1, 0), 6, 0.2, 0.05, 0.2, 0.01);
                world.playSound(player.getLocation(), Sound.ITEM_ARMOR_EQUIP_LEATHER, 0.3f, 1.6f);
                break;
            }

            // ── wickpiercer ────────────────────────────────────────────────────
            // Armor Pierce — removes a tiered percentage of the armor damage
            // reduction from the hit.
            case "wickpiercer": {
                // The armour modifier is changed only when it applies to this event, since Bukkit
                // refuses to set a modifier that does not apply.
                if (event.isApplicable(EntityDamageEvent.DamageModifier.ARMOR)) {
                    double piercePercent = vTiered(player, gearId, 20.0, 30.0, 40.0);
                    double armorMod = event.getDamage(EntityDamageEvent.DamageModifier.ARMOR);
                    // The ARMOR modifier is a negative reduction. Scaling it by 1 minus the pierce
                    // share shrinks the reduction: −8 at 30% becomes −5.6, and the share is capped
                    // at 100%.
                    event.setDamage(EntityDamageEvent.DamageModifier.ARMOR,
                            armorMod * (1.0 - Math.min(1.0, piercePercent / 100.0)));
                }
                // The particles and sound play even when no armour modifier applied.
                world.spawnParticle(Particle.CRIT, target.getLocation(), 4, 0.15, 0.2, 0.15, 0.05);
                world.playSound(target.getLocation(), Sound.ENTITY_PLAYER_ATTACK_CRIT, 0.3f, 1.5f);
                break;
            }
        }
    }

    /*
     * Turns worn and held custom gear into timed skills and visual feedback. Event handlers for
     * sneaking, sprinting and jumping check the gear in the matching slot and its cooldown, then apply
     * a potion effect or a velocity change. A repeating task runs every tick and advances the shared
     * counter chargeLoopTick, which paces the charge skills, the Bloodthirst aura and bow and crossbow
     * draw tracking. Every 20th tick it also runs a reconcile sweep that starts missing feedback loops
     * and refreshes chargeRelevantCache, which the held-item and hand-swap events also update so the
     * tick work can skip players. All per-player state lives in UUID-keyed maps that the events and
     * the timer share, both on the server thread.
     */

    // ----------------------------------------------------------------
    // Helm skill: Shadow Veil
    // ----------------------------------------------------------------

    /**
     * Epoch-millisecond deadline written by shadow_veil: the current time plus the Resistance
     * duration converted from ticks back to milliseconds.
     */
    /** Players currently in Shadow Veil grace period: UUID → System.currentTimeMillis() expiry. */
    private final Map<UUID, Long> stealthGraceUntil = new HashMap<>();

    /**
     * Crouching can trigger the helm skill shadow_veil and standing up can trigger the boots skill
     * shadow_dash. Each has its own cooldown, so one crouch and release can fire both.
     */
    @EventHandler
    public void onToggleSneak(PlayerToggleSneakEvent event) {
        Player p = event.getPlayer();

        if (event.isSneaking()) {
            // --- shadow_veil: activate Resistance II on crouch ---
            if ("shadow_veil".equals(helm(p)) && !isOnCooldown(p, "shadow_veil")) {
                setCooldown(p, "shadow_veil", BASE_COOLDOWNS.get("shadow_veil"));
                // vBase gives a duration in seconds that is turned into ticks at 20 per second;
                // for example, 3.0 becomes 60 ticks.
                int durationTicks = (int) Math.round(vBase(p, "shadow_veil", 3.0) * 20);
                // Potion amplifiers count from zero, so 1 gives Resistance II.
                p.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, durationTicks, 1));
                // The grace window is stored as wall-clock milliseconds at 50 ms per tick; for
                // example, 60 ticks give now + 3000 ms.
                stealthGraceUntil.put(p.getUniqueId(), System.currentTimeMillis() + durationTicks * 50L);
                p.getWorld().spawnParticle(Particle.SQUID_INK,
                        p.getLocation(), 15, 0.3, 0.5, 0.3, 0.02);
                p.getWorld().playSound(p.getLocation(),
                        Sound.ENTITY_ENDERMAN_AMBIENT, 0.4f, 0.7f);
            }
        } else {
            // --- shadow_dash: grant Speed II when uncrouching ---
            if ("shadow_dash".equals(boots(p)) && !isOnCooldown(p, "shadow_dash")) {
                setCooldown(p, "shadow_dash", BASE_COOLDOWNS.get("shadow_dash"));
                // 1.5 seconds become 30 ticks of Speed II at amplifier 1.
                int durationTicks = (int) Math.round(vBase(p, "shadow_dash", 1.5) * 20);
                p.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, durationTicks, 1));
                p.getWorld().spawnParticle(Particle.SMOKE,
                        p.getLocation(), 15, 0.2, 0.3, 0.2, 0.03);
                p.getWorld().playSound(p.getLocation(),
                        Sound.ENTITY_ENDERMAN_TELEPORT, 0.4f, 0.6f);
            }
        }
    }

    // ----------------------------------------------------------------
    // Leggings skill: Servo Legs — burst of speed on sprint start
    // ----------------------------------------------------------------

    @EventHandler
    public void onToggleSprint(PlayerToggleSprintEvent event) {
        // Only the start of a sprint matters; stopping a sprint is ignored.
        if (!event.isSprinting()) return;
        Player p = event.getPlayer();

        if ("servo_legs".equals(legs(p)) && !isOnCooldown(p, "servo_legs")) {
            setCooldown(p, "servo_legs", BASE_COOLDOWNS.get("servo_legs"));
            // The three values are durations in seconds for three tiers, which give 60, 100 or 140
            // ticks once rounded.
            double dur = vTiered(p, "servo_legs", 3.0, 5.0, 7.0);
            p.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, (int) Math.round(dur * 20), 1));
            p.getWorld().spawnParticle(Particle.CLOUD,
                    p.getLocation(), 10, 0.3, 0.2, 0.3, 0.02);
            p.getWorld().playSound(p.getLocation(),
                    Sound.BLOCK_PISTON_EXTEND, 0.4f, 1.3f);
        }
    }

    // ----------------------------------------------------------------
    // Boots skill: Piston Step — spring boost on jump
    // ----------------------------------------------------------------

    @EventHandler
    public void onPlayerJump(PlayerJumpEvent event) {
        Player p = event.getPlayer();

        // A rooted player can't leave the ground.
        Long root = rootedUntil.get(p.getUniqueId());
        // The root is checked against the wall clock. Expired entries are not removed here; they
        // simply stop matching.
        if (root != null && root > System.currentTimeMillis()) {
            // Cancelling the Paper jump event keeps the player on the ground, and the return skips
            // the piston boost as well.
            event.setCancelled(true);
            return;
        }

        if ("piston_step".equals(boots(p))) {
            double boost = vBase(p, "piston_step", 0.3);
            Vector vel = p.getVelocity().clone();
            // A downward vertical speed is clamped to zero before the boost is added. For example,
            // -0.1 with a 0.3 boost gives 0.3, while an upward 0.42 gives 0.72.
            vel.setY(Math.max(vel.getY(), 0) + boost);
            p.setVelocity(vel);
            p.getWorld().spawnParticle(Particle.CLOUD,
                    p.getLocation(), 10, 0.3, 0.05, 0.3, 0.01);
            p.getWorld().playSound(p.getLocation(),
                    Sound.BLOCK_PISTON_EXTEND, 0.4f, 1.3f);
        }
    }

    // ----------------------------------------------------------------
    // Charge tracker loop (every tick)
    // ----------------------------------------------------------------

    private void startChargeTrackerLoop() {
        // runTaskTimer with delay 1 and period 1 runs the body once per server tick, starting on
        // the next tick.
        new BukkitRunnable() {
            @Override
            public void run() {
                chargeLoopTick++;
                // At 20 ticks per second, the reconcile sweep runs about once a second.
                boolean reconcile = (chargeLoopTick % 20) == 0;
                for (Player p : plugin.getServer().getOnlinePlayers()) {
                    // Per-tick charge work is gated by the relevance cache: a player cached as
                    // not relevant is skipped entirely.
                    if (!Boolean.FALSE.equals(chargeRelevantCache.get(p.getUniqueId()))) {
                        ItemStack mh = p.getInventory().getItemInMainHand();
                        ItemMeta meta = mh.hasItemMeta() ? mh.getItemMeta() : null;
                        String heldGearIdRaw = GearRegistry.getGearId(meta);
                        // The raw id is passed to the two tickCharge calls, so broken gear still
                        // reaches them. The other tick methods get null when the main-hand item is
                        // broken.
                        String heldGearId = GearRegistry.isBroken(meta) ? null : heldGearIdRaw;

                        // Charged hold-skills
                        tickCharge(p, heldGearIdRaw, "mythic_blade",    CHARGE_WALK_TICKS_MYTHIC);
                        // Both hold-skills pass the same 60-tick value.
                        tickCharge(p, heldGearIdRaw, "creation_weaver", CHARGE_WALK_TICKS_WEAVER);
                        tickFlamaticCharge(p, heldGearId);
                        tickStillnessCharge(p, heldGearId);

                        // Bloodthirst aura particles
                        tickThirstAura(p);

                        // Ranged-weapon "ready to fire" detection
                        tickRangedDraw(p, heldGearId, mh);
                    }

                    // Reconcile sweep (every 20 ticks) — cheap idempotent checks.
                    if (reconcile) {
                        // The sweep runs even for players that the cache marked as not relevant.
                        // That is how a player becomes relevant again within about a second, for
                        // example when Bloodthirst starts while their held item stays the same.
                        ensureFeedbackLoopsForEquipped(p);
                        VanillaAttributeSystem.refreshGearMaxHealthModifier(p);
                        // Relevance is recomputed from the item in the main hand right now.
                        refreshChargeRelevanceFor(p, p.getInventory().getItemInMainHand());
                    }
                }
            }
        }.runTaskTimer(plugin, 1L, 1L);
    }

    // ----------------------------------------------------------------
    // Charge-relevance cache — skip per-tick charge work for players who
    // can't be auto-firing anything
    // ----------------------------------------------------------------

    /** Relevant = the held main-hand weapon is in
     *  {@link #CHARGE_RELEVANT_MAINHAND_GEAR_IDS} or Bloodthirst is live. */
    private boolean isChargeRelevant(Player p, String heldGearId) {
        return CHARGE_RELEVANT_MAINHAND_GEAR_IDS.contains(heldGearId)
                || isBuffActive(p, "ztbow_bloodthirst");
    }

    /** Recompute + cache one player's charge relevance from the item in their main hand.
     *  Broken gear counts as no gear. Shared by the held/swap events and the 1 s
     *  reconcile sweep. */
    private void refreshChargeRelevanceFor(Player p, ItemStack mainHandItem) {
        // A null or meta-less item gives null meta, and both GearRegistry calls receive it that
        // way.
        ItemMeta meta = mainHandItem != null && mainHandItem.hasItemMeta()
                ? mainHandItem.getItemMeta() : null;
        String gearId = GearRegistry.isBroken(meta) ? null : GearRegistry.getGearId(meta);
        boolean relevant = isChargeRelevant(p, gearId);
        // The tick work skips a player who is not relevant, so the charges end here instead.
        if (!relevant) {
            tickFlamaticCharge(p, gearId);
            tickStillnessCharge(p, gearId);
            clearChargeProgress(p.getUniqueId(), "mythic_blade");
            clearChargeProgress(p.getUniqueId(), "creation_weaver");
        }
        chargeRelevantCache.put(p.getUniqueId(), relevant);
    }

    /** Hotbar change → re-evaluate from the item in the new slot. */
    @EventHandler
    public void onGearSkillItemHeld(PlayerItemHeldEvent e) {
        // Bukkit fires this event before the held slot changes, so getItemInMainHand would still
        // return the old item. The new slot is read directly instead, and an empty slot goes
        // through the null check in refreshChargeRelevanceFor.
        refreshChargeRelevanceFor(e.getPlayer(), e.getPlayer().getInventory().getItem(e.getNewSlot()));
    }

    /** Off-hand swap → re-evaluate from the item moving into the main hand. */
    @EventHandler
    public void onGearSkillSwapHands(PlayerSwapHandItemsEvent e) {
        // getMainHandItem on the swap event is the item that ends up in the main hand, the one
        // that was in the off hand.
        refreshChargeRelevanceFor(e.getPlayer(), e.getMainHandItem());
    }

    // ----------------------------------------------------------------
    // Tick-gated aesthetics / actions
    // ----------------------------------------------------------------

    /**
     * Bloodthirst dark-crimson aura ring around the wielder, drawn every 4 ticks.
     */
    private void tickThirstAura(Player p) {
        if (!isBuffActive(p, "ztbow_bloodthirst")) return;
        // Drawing every 4th tick gives about five frames a second.
        if (chargeLoopTick % 4 != 0) return;
        World w = p.getWorld();
        double radius = 3.0;
        int points = 16;
        // The ring turns by π/60 per tick and completes a full turn every 120 ticks. Since only
        // every 4th tick draws, each frame advances 12 degrees.
        double baseAngle = (chargeLoopTick % 120) * (Math.PI / 60);
        for (int i = 0; i < points; i++) {
            // 16 points spaced 22.5 degrees apart on a radius of 3 blocks, set 0.1 above the
            // player's feet.
            double angle = baseAngle + (2 * Math.PI * i / points);
            Location ringLoc = p.getLocation().add(
                    Math.cos(angle) * radius, 0.1, Math.sin(angle) * radius);
            // A count of 1 with zero offsets puts each dust mote exactly on its ring point.
            w.spawnParticle(Particle.DUST, ringLoc, 1, 0, 0, 0, 0,
                    new Particle.DustOptions(Color.fromRGB(150, 0, 40), 1.0f));
        }
    }

    // ----------------------------------------------------------------
    // Ranged draw tracking
    // ----------------------------------------------------------------

    /** Hold time (in ticks) a full draw needs: the gear's base cooldown in seconds × 20. */
    private long requiredHoldTicks(String gearId) {
        // For example, a base cooldown of 1.5 seconds needs a hold of 30 ticks.
        return Math.round(BASE_COOLDOWNS.get(gearId) * 20.0);
    }

    /** Minimum draw fraction for a proc; ztbow_daedric procs at half draw. */
    private float minProcFraction(String gearId) {
        return "ztbow_daedric".equals(gearId) ? 0.5f : 1.0f;
    }

    /** Fraction of the required hold the wielder has drawn so far (0 when not drawing). */
    private float rangedHoldFraction(Player wielder, String gearId) {
        Long startTick = rangedDrawStartTick.get(wielder.getUniqueId());
        if (startTick == null) return 0.0f;
        // Clamped at zero so the fraction is never negative. For example, a start at tick 200 with
        // the counter at 215 and 30 ticks required gives 0.5.
        long held = Math.max(0L, chargeLoopTick - startTick);
        long required = requiredHoldTicks(gearId);
        // A zero requirement counts as fully drawn.
        return required > 0L ? (float) held / required : 1.0f;
    }

    private void spawnRangedChargeParticles(GearFxUtils.GearTheme theme, World w, Location tip) {
        // Dust-type themes pass their DustOptions straight to spawnParticle. Other themes go
        // through GearFxUtils.spawnSafe with a small speed of 0.01.
        if (theme.chargeDust() != null) {
            w.spawnParticle(theme.chargeParticle(), tip, 2, 0.05, 0.05, 0.05, 0, theme.chargeDust());
        } else {
            GearFxUtils.spawnSafe(w, theme.chargeParticle(), tip, 2, 0.05, 0.05, 0.05, 0.01);
        }
    }

    private void spawnRangedReadyBurst(GearFxUtils.GearTheme theme, World w, Location tip) {
        if (theme.readyDust() != null) {
            w.spawnParticle(theme.readyParticle(), tip, 8, 0.1, 0.1, 0.1, 0, theme.readyDust());
        } else {
            GearFxUtils.spawnSafe(w, theme.readyParticle(), tip, 8, 0.1, 0.1, 0.1, 0.02);
        }
        // The ready sound plays in both particle branches.
        w.playSound(tip, theme.readySound(), theme.readySoundVolume(), theme.readySoundPitch());
    }

    /**
     * Charge particles while a ranged weapon is being drawn; gated bows get a one-time
     * ready burst once fully drawn. Draw state is reset when the player stops drawing.
     */
    private void tickRangedDraw(Player p, String gearId, ItemStack mh) {
        UUID pid = p.getUniqueId();
        // The player must be raising their hand, meaning drawing or using the item, while holding
        // a listed ranged id. Otherwise execution falls through to the reset at the end.
        if (gearId != null && RANGED_DRAW_GEAR_IDS.contains(gearId) && p.isHandRaised()) {
            GearFxUtils.GearTheme theme = GearFxUtils.THEMES.get(gearId);
            // With no theme the method returns early, and the draw state is left as it is.
            if (theme == null) return;
            World w = p.getWorld();
            Location tip = GearFxUtils.weaponPoint(p);
            boolean bow = mh.getType() == Material.BOW;
            if (bow && FULL_DRAW_GATED_BOWS.contains(gearId)) {
                // putIfAbsent keeps the first tick of a continuous draw, so holding longer moves
                // the fraction toward 1.
                rangedDrawStartTick.putIfAbsent(pid, chargeLoopTick);
                // For example, with 30 ticks required and a start at tick 200, the draw is ready
                // from tick 230 on.
                boolean ready = rangedHoldFraction(p, gearId) >= 1.0f;
                if (!ready) {
                    if (chargeLoopTick % 4 == 0) spawnRangedChargeParticles(theme, w, tip);
                } else if (!Boolean.TRUE.equals(rangedReadyFired.get(pid))) {
                    rangedReadyFired.put(pid, true);
                    spawnRangedReadyBurst(theme, w, tip);
                }
            } else if (!bow && !isOnCooldown(p, gearId)) {
                // Crossbows: charge particles until a projectile is loaded.
                ItemMeta meta = mh.getItemMeta();
                // Once a projectile is loaded, the charge particles stop. While the crossbow is on
                // cooldown, nothing is shown.
                boolean charged = meta instanceof CrossbowMeta cbMeta && cbMeta.hasChargedProjectiles();
                if (!charged && chargeLoopTick % 4 == 0) spawnRangedChargeParticles(theme, w, tip);
            }
            // Returning here keeps the draw start tick and ready flag for as long as the hand
            // stays raised.
            return;
        }
        // Any tick without an active draw, including a broken or switched item, resets the draw,
        // so the next draw starts timing from zero.
        rangedReadyFired.remove(pid);
        rangedDrawStartTick.remove(pid);
    }

    // ----------------------------------------------------------------
    // Feedback loops
    // ----------------------------------------------------------------

    /**
     * Start feedback-loop tasks for every equipped id that has a
     * {@link #BASE_COOLDOWNS} entry and a theme but no live {@link #feedbackLoops} task.
     * Called from the reconcile sweep.
     *
     * @param player the player to sync
     */
    private void ensureFeedbackLoopsForEquipped(Player player) {
        // This may be null for a player with no feedback loops yet. The check below treats that
        // the same as a missing id.
        Map<String, BukkitTask> loops = feedbackLoops.get(player.getUniqueId());
        // The six gear slots checked: main hand, off hand and the four armour pieces. Empty slots
        // give null and are skipped.
        String[] ids = {
                mainHand(player),
                GearRegistry.getGearId(player.getInventory().getItemInOffHand()),
                helm(player), chest(player), legs(player), boots(player)
        };
        for (String id : ids) {
            if (id == null) continue;
            // Only gear with a cooldown entry has feedback.
            if (!BASE_COOLDOWNS.containsKey(id)) continue;
            // Only gear with a theme emits the visual.
            if (!GearFxUtils.THEMES.containsKey(id)) continue;
            // A loop is started only when the map has no entry for this id, so repeated sweeps do
            // not stack duplicate tasks.
            if (loops == null || !loops.containsKey(id)) startFeedbackLoop(player, id);
        }
    }

    /** Clear a player's charge progress for one skill. */
    private void clearChargeProgress(UUID pid, String gearId) {
        // Each of the three maps is checked on its own, since a player can have entries in some
        // and not in others. The per-player inner maps are kept even if they end up empty.
        Map<String, Integer> t = chargeTicks.get(pid);
        if (t != null) t.remove(gearId);
        Map<String, Location> l = chargeLastLoc.get(pid);
        if (l != null) l.remove(gearId);
        Map<String, Integer> s = chargeStillTicks.get(pid);
        if (s != null) s.remove(gearId);
    }

    /*
     * Runs a charge-and-release system for held gear skills and the area effects of arrows fired from
     * ranged gear. Each tickCharge call checks one player and one gear. Moving while holding that gear
     * builds progress in per-player, per-gear maps. On completion the gear id goes into chargedGear,
     * which consumeCharge reads and clears when a skill fires. Separately, dispatchRangedGearImpact
     * reads the gear id and draw force from arrow metadata, gates the shot by cooldown or minimum
     * draw, and calls a nova method that hits every living entity in a sphere around the impact.
     */
    /**
     * Shares its charge maps between tickCharge, which fills them, and consumeCharge, which empties
     * chargedGear. Every map is keyed first by player UUID, and all but chargedGear then by gear id.
     * So a player can build progress on several gears at once, but chargedGear stores a single id per
     * player and can hold only one ready gear at a time.
     */

    // ── Charge loop ──────────────────────────────────────────────────────────

    /**
     * Advances the charge of one gear type for a player.
     *
     * <p>While the player holds the gear and keeps moving (not sneaking):</p>
     * <ol>
     *   <li>Accumulates ticks toward {@code requiredTicks}.</li>
     *   <li>Spawns a precharge particle ring as a visual cue.</li>
     *   <li>On reaching full charge: plays the completion sound/burst and
     *       moves the gear to {@link #chargedGear} (ready for skill activation).</li>
     * </ol>
     */
    private void tickCharge(Player player, String heldMainHandGearId, String gearId, long requiredTicks) {
        UUID pid = player.getUniqueId();
        // A null or different held gear id counts as not holding this gear, so switching items
        // discards this gear's progress.
        boolean holdingRightItem = gearId.equals(heldMainHandGearId);

        if (!holdingRightItem) {
            clearChargeProgress(pid, gearId);
            return;
        }
        // Stop if gear is on cooldown — nothing to charge toward.
        if (BASE_COOLDOWNS.containsKey(gearId) && isOnCooldown(player, gearId)) {
            clearChargeProgress(pid, gearId);
            return;
        }
        // Already fully charged: emit a subtle ready-state particle every 30 loop ticks so the player
        // can see the skill is ready while carrying it around.
        if (gearId.equals(chargedGear.get(pid))) {
            // The test uses the shared chargeLoopTick rather than a per-player count, so every
            // ready player pulses on the same loop ticks, not 30 ticks after their own charge
            // completed.
            if (chargeLoopTick % 30 == 0) {
                spawnIdleReadyParticle(player, gearId);
            }
            return;
        }

        // Not yet charged — manage pre-charge progress.
        if (player.isSneaking()) {
            clearChargeProgress(pid, gearId);
            return;
        }
        Location last = chargeLastLoc.getOrDefault(pid, Map.of()).get(gearId);
        Location now = player.getLocation();
        // 0.02 is a squared distance, roughly 0.14 blocks between checks. On the first check no
        // location is stored yet, so that check always counts as still.
        boolean moving = last != null && last.getWorld().equals(now.getWorld())
                && last.distanceSquared(now) > CHARGE_MOVE_THRESHOLD;
        // The location is stored before branching so the next check compares against this one
        // whether or not progress advances.
        chargeLastLoc.computeIfAbsent(pid, k -> new HashMap<>()).put(gearId, now);

        if (!moving) {
            // Standing still for 6 checks in a row resets pre-charge progress.
            int allowedStillTicks = CHARGE_GRACE_TICKS;
            // merge returns the updated count, so the first still check yields 1.
            int stillTicks = chargeStillTicks.computeIfAbsent(pid, k -> new HashMap<>()).merge(gearId, 1, Integer::sum);
            // With a limit of 6, five still checks in a row keep the progress and the sixth
            // deletes both progress and the still counter. The next move then restarts at tick 1
            // with the start pulse, and further standing counts from 1 again.
            if (stillTicks >= allowedStillTicks) {
                Map<String, Integer> ticks = chargeTicks.get(pid);
                if (ticks != null) ticks.remove(gearId);
                Map<String, Integer> stillMap = chargeStillTicks.get(pid);
                if (stillMap != null) stillMap.remove(gearId);
            }
            return;  // short pause — existing pre-charge progress is kept
        }

        // Moved this tick — clear still-tick counter and advance pre-charge.
        Map<String, Integer> stillMap = chargeStillTicks.get(pid);
        if (stillMap != null) stillMap.remove(gearId);

        boolean weaver = gearId.equals("creation_weaver");
        // Progress grows only on moving checks, so requiredTicks counts moving checks rather than
        // elapsed time.
        int ticks = chargeTicks.computeIfAbsent(pid, k -> new HashMap<>()).merge(gearId, 1, Integer::sum);

        // This branch is tested before the completion branch, so a requiredTicks of 1 or less
        // cannot complete here. Such a charge completes on the second moving check instead.
        if (ticks == 1) {
            // First tick: small start pulse.
            if (weaver) {
                player.getWorld().spawnParticle(Particle.SPORE_BLOSSOM_AIR, player.getLocation().add(0, 0.3, 0), 4, 0.2, 0.2, 0.2, 0.01);
                player.getWorld().spawnParticle(Particle.HAPPY_VILLAGER,   player.getLocation().add(0, 0.8, 0), 3, 0.25, 0.2, 0.25, 0.0);
            } else {
                player.getWorld().spawnParticle(Particle.END_ROD, player.getLocation().add(0, 1.0, 0), 3, 0.2, 0.3, 0.2, 0.01);
                player.getWorld().spawnParticle(Particle.CRIT,    player.getLocation().add(0, 0.2, 0), 4, 0.3, 0.1, 0.3, 0.01);
            }
        } else if (ticks >= requiredTicks) {
            // Fully charged — move out of chargeTicks so a fresh charge is needed after skill fires.
            clearChargeProgress(pid, gearId);
            // Replaces any other gear id this player had ready, since only one id is kept per
            // player.
            chargedGear.put(pid, gearId);
            if (weaver) {
                // Green/nature completion burst.
                player.getWorld().playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.6f, 0.6f);
                player.getWorld().playSound(player.getLocation(), Sound.BLOCK_AZALEA_LEAVES_PLACE, 0.6f, 1.0f);
                player.getWorld().playSound(player.getLocation(), Sound.BLOCK_BEACON_ACTIVATE, 0.4f, 1.5f);
                player.getWorld().spawnParticle(Particle.HAPPY_VILLAGER,    player.getLocation().add(0, 1.0, 0), 25, 0.4, 0.6, 0.4, 0.02);
                player.getWorld().spawnParticle(Particle.HEART,             player.getLocation().add(0, 1.0, 0), 12, 0.3, 0.5, 0.3, 0.0);
                player.getWorld().spawnParticle(Particle.SPORE_BLOSSOM_AIR, player.getLocation().add(0, 0.2, 0), 20, 0.3, 0.1, 0.3, 0.02);
            } else {
                player.getWorld().playSound(player.getLocation(), Sound.ENTITY_EVOKER_CAST_SPELL, 1.0f, 1.0f);
                player.getWorld().playSound(player.getLocation(), Sound.BLOCK_BEACON_ACTIVATE, 0.5f, 1.6f);
                player.getWorld().spawnParticle(Particle.END_ROD,           player.getLocation().add(0, 1.0, 0), 30, 0.4, 0.7, 0.4, 0.08);
                player.getWorld().spawnParticle(Particle.TOTEM_OF_UNDYING,  player.getLocation().add(0, 1.0, 0), 15, 0.3, 0.6, 0.3, 0.03);
            }
        } else {
            // Mid-charge particle pulse — rotating ring.
            double ringAngle = (ticks % 40) / 40.0 * Math.PI * 2;
            // The ring turns once every 40 moving checks. At ticks 10 the angle is π/2, which
            // places the particle 0.6 blocks along +Z at height 1.0.
            Location ring = player.getLocation().add(Math.cos(ringAngle) * 0.6, 1.0, Math.sin(ringAngle) * 0.6);
            if (weaver) {
                player.getWorld().spawnParticle(Particle.SPORE_BLOSSOM_AIR, ring, 1, 0, 0, 0, 0);
            } else {
                player.getWorld().spawnParticle(Particle.END_ROD, ring, 1, 0, 0, 0, 0);
            }
            if (ticks % 10 == 0) {
                if (weaver) {
                    player.getWorld().spawnParticle(Particle.HAPPY_VILLAGER, player.getLocation().add(0, 0.9, 0), 3, 0.25, 0.3, 0.25, 0.0);
                    player.getWorld().spawnParticle(Particle.SPORE_BLOSSOM_AIR, player.getLocation().add(0, 0.45, 0), 4, 0.25, 0.45, 0.25, 0.02);
                    // Pitch rises from 0.8 toward 1.2 with progress; for example, 50 of 100
                    // required ticks gives 1.0.
                    player.getWorld().playSound(player.getLocation(), Sound.BLOCK_AZALEA_LEAVES_STEP, 0.3f, 0.8f + ((float) ticks / requiredTicks) * 0.4f);
                } else {
                    player.getWorld().spawnParticle(Particle.END_ROD, player.getLocation().add(0, 1.0, 0), 4, 0.25, 0.45, 0.25, 0.03);
                    player.getWorld().spawnParticle(Particle.CRIT, player.getLocation().add(0, 0.9, 0), 3, 0.25, 0.3, 0.25, 0.02);
                    // Pitch climbs from about 1.0 toward 2.0 with progress; 50 of 100 required
                    // ticks gives 1.5.
                    player.getWorld().playSound(player.getLocation(), Sound.BLOCK_END_PORTAL_SPAWN, 0.15f, 1.0f + (float) ticks / requiredTicks);
                }
            }
        }
    }

    /**
     * Returns whether the given gear item is in the charged state. If so,
     * consumes the charge and returns true — the caller is
     * expected to fire the skill. Returns false if the gear was not charged
     * (caller should NOT fire the skill).
     *
     * <p>Always consuming on read means the gear is immediately "used" once —
     * recharging requires another full charge cycle.
     */
    private boolean consumeCharge(LivingEntity player, String gearId) {
        // Non-player entities are never tracked in chargedGear, so they skip the charge
        // requirement entirely.
        if (!(player instanceof Player)) return true;  // mobs always use skills without charge
        UUID pid = player.getUniqueId();
        // Comparing against the stored id means a charge built for one gear cannot be spent by
        // another.
        if (gearId.equals(chargedGear.get(pid))) {
            chargedGear.remove(pid);
            return true;
        }
        return false;
    }

    // ── Utilities ────────────────────────────────────────────────────────────

    private List<LivingEntity> sphereLivingEntities(Location center, double radius) {
        // Collects entities from the axis-aligned box first, then trims the corners by squared
        // distance, keeping only those whose feet location lies within radius. For example, an
        // entity at offset (r, r, r) is inside the box but r√3 away, so it is dropped. The caster
        // is included, so callers must skip it.
        World world = center.getWorld();
        double r2 = radius * radius;
        List<LivingEntity> out = new ArrayList<>();
        for (Entity e : world.getNearbyEntities(center, radius, radius, radius)) {
            if (!(e instanceof LivingEntity le)) continue;
            if (le.getLocation().distanceSquared(center) <= r2) out.add(le);
        }
        return out;
    }

    /**
     * Plays once at the impact for everyone nearby and once more at the shooter's own position, so
     * a distant player shooter still hears the hit. A player standing at the impact hears it
     * twice, and a mob shooter triggers only the world sound.
     */
    private void playImpactSound(LivingEntity shooter, Location at, Sound sound, float volume, float pitch) {
        at.getWorld().playSound(at, sound, volume, pitch);
        if (shooter instanceof Player p) {
            p.playSound(p.getLocation(), sound, volume, pitch);
        }
    }

    // ── Arrow impact skill dispatch ───────────────────────────────────────────

    /**
     * Handles post-impact area effects for shooter-specific ranged gear.
     * Does nothing when the arrow carries no {@code gear_shot_by} metadata.
     */
    private void dispatchRangedGearImpact(LivingEntity player, Arrow arrow, Location impact) {
        if (!arrow.hasMetadata(SHOT_BY_GEAR_METADATA)) return;
        // Only the first metadata value is read; an id that matches no case below does nothing.
        String gearId = arrow.getMetadata(SHOT_BY_GEAR_METADATA).get(0).asString();
        boolean isPlayerShooter = player instanceof Player;

        switch (gearId) {

            // ── Riesling Crossbow — cooldown-gated freezing nova ─────────────
            case "riesling_crossbow" -> {
                // Every shooter is gated by cooldown here and draw force is ignored. The cooldown
                // is set before the nova, so only one impact per cooldown window triggers it.
                if (isOnCooldown(player, gearId)) return;
                setCooldown(player, gearId, BASE_COOLDOWNS.get(gearId));
                applyRangedNova(player, gearId, impact);
            }

            // ── ZT Bow Daedric — orbital blast scaled by draw force ───────────
            case "ztbow_daedric" -> {
                // Player arrows are neither cooldown- nor draw-gated for this gear. The draw
                // fraction only scales the blast, and an arrow without draw metadata passes 0.
                if (isPlayerShooter) {
                    // Player arrow: orbital blast scaling with draw force.
                    applyDaedricNova(player, impact, rangedHeldFraction(arrow));
                } else {
                    // Mob arrow: fires at full force — treat as hold-to-full blast.
                    if (isOnCooldown(player, gearId)) return;
                    setCooldown(player, gearId, BASE_COOLDOWNS.get(gearId));
                    applyDaedricNova(player, impact, 1.0f);
                }
            }

            // ── Assassination Bow — nova above the minimum draw ──────────────
            case "assassination_bow" -> {
                if (isPlayerShooter) {
                    float held = rangedHeldFraction(arrow);
                    // Player shooters are gated by draw strength instead of cooldown, so every
                    // shot drawn past the minimum triggers the nova.
                    if (held < minProcFraction(gearId)) return;
                    applyAssassinationNova(player, impact);
                } else {
                    if (isOnCooldown(player, gearId)) return;
                    setCooldown(player, gearId, BASE_COOLDOWNS.get(gearId));
                    applyAssassinationNova(player, impact);
                }
            }

            // ── Composite Bow / Thundering Pulse — nova above the minimum draw;
            //    mob shooters are cooldown-gated instead ──────────────────────
            case "composite_bow", "thundering_pulse" -> {
                if (isPlayerShooter) {
                    float held = rangedHeldFraction(arrow);
                    if (held < minProcFraction(gearId)) return;
                    applyRangedNova(player, gearId, impact);
                } else {
                    if (isOnCooldown(player, gearId)) return;
                    setCooldown(player, gearId, BASE_COOLDOWNS.get(gearId));
                    applyRangedNova(player, gearId, impact);
                }
            }

            // ── Netherite Crossbow — cooldown-gated fire burst regardless of draw
            case "netherite_crossbow" -> {
                // As with the Riesling case, every shooter is cooldown-gated and draw force plays
                // no part.
                if (isOnCooldown(player, gearId)) return;
                setCooldown(player, gearId, BASE_COOLDOWNS.get(gearId));
                applyRangedNova(player, gearId, impact);
            }
        }
    }

    /** Returns the held-draw fraction from the arrow's metadata, or 0 if absent. */
    private float rangedHeldFraction(Arrow arrow) {
        // Missing metadata yields 0, which fails any positive minimum-draw check in the
        // dispatcher.
        return arrow.hasMetadata(DRAW_FORCE_METADATA) ? arrow.getMetadata(DRAW_FORCE_METADATA).get(0).asFloat() : 0f;
    }

    // ── Ranged AOE effect ────────────────────────────────────────────────────

    /**
     * Built-in AOE burst for shooter-specific ranged gear.
     * Each gear type has its own damage formula, radius, status effects, and FX.
     */
    private void applyRangedNova(LivingEntity player, String gearId, Location impact) {
        World world = impact.getWorld();

        switch (gearId) {

            // ── Riesling Crossbow — radius 7 freezing nova ───────────────────
            // Snowflake sphere outline; Slowness + Mining Fatigue on every target.
            case "riesling_crossbow" -> {
                // The same radius drives both the sphere outline and the target query, so the
                // visible outline matches the hit area.
                double radius = 7.0;
                // Impact burst: snowflakes + snow dust
                world.spawnParticle(Particle.SNOWFLAKE, impact.clone().add(0, 1, 0), 25, 0.4, 0.5, 0.4, 0.02);
                world.spawnParticle(Particle.CLOUD,     impact,                        10, 0.3, 0.1, 0.3, 0.01);
                playImpactSound(player, impact, Sound.BLOCK_GLASS_BREAK,   1.3f, 1.2f);
                playImpactSound(player, impact, Sound.BLOCK_POWDER_SNOW_STEP, 0.6f, 0.8f);
                playImpactSound(player, impact, Sound.BLOCK_AMETHYST_BLOCK_BREAK, 0.8f, 1.3f);
                // Lingering ground effect
                GearFxUtils.lingerAtLocation(plugin, impact.clone(), Particle.SNOWFLAKE, 12, 2.0, 0.3, 2.0, null, 6L, 40L);
                // Frost sphere outline
                GearFxUtils.sphereOutline(plugin, impact.clone(), radius, Particle.SNOWFLAKE, null,
                        GearFxUtils.sphereOutlinePointCount(radius), 24L);

                // Seconds are converted to ticks at 20 per second and rounded; a vBase result of
                // 2.0 gives 40 ticks.
                int durationTicks = (int) Math.round(vBase(player, gearId, 2.0) * 20.0); // 2 s base
                int slowAmp = vAmplifier(player, gearId, 1);
                int fatigueAmp = vAmplifier(player, gearId, 0);
                // Damage and both amplifiers pass through vBase or vAmplifier with this shooter
                // and gear, so the same nova can differ between shooters.
                double dmg = vBase(player, gearId, 15.0) * 2.0;

                for (LivingEntity le : sphereLivingEntities(impact, radius)) {
                    // Targets are filtered in order: the shooter, deviant entities, then protected
                    // neutrals. Only the remaining entities take damage and effects.
                    if (le.equals(player)) continue;
                    if (DeviantEntityListener.isDeviantEntityStatic(le)) continue;
                    if (isProtectedNeutral(player, le)) continue;
                    world.spawnParticle(Particle.SNOWFLAKE, le.getLocation().add(0, 1, 0), 12, 0.3, 0.4, 0.3, 0.05);
                    world.playSound(le.getLocation(), Sound.BLOCK_GLASS_BREAK, 0.8f, 1.6f);
                    dealSkillDamage(player, le, dmg);
                    le.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS,       durationTicks, slowAmp));
                    le.addPotionEffect(new PotionEffect(PotionEffectType.MINING_FATIGUE, durationTicks, fatigueAmp));
                    // Lingering particles stop after at most 100 ticks even if the slowness lasts
                    // longer.
                    GearFxUtils.lingerOnEntity(plugin, le, Particle.SNOWFLAKE, 3, 0.25, 0.3, 0.25, 8L, Math.min(durationTicks, 100));
                }
            }

            // ── Thundering Pulse — radius 8 ──────────────────────────────────
            // White FLASH + heavy CLOUD burst; each target is hit twice around a
            // lightning effect, rooted for 3 s and blinded.
            case "thundering_pulse" -> {
                double radius = 8.0;
                // Flash + charge effect
                world.spawnParticle(Particle.FLASH,  impact, 1,  0, 0, 0, 0, Color.WHITE);
                world.spawnParticle(Particle.CLOUD,  impact, 40, 2.5, 0.5, 2.5, 0.05);
                playImpactSound(player, impact, Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 1.1f, 1.0f);
                playImpactSound(player, impact, Sound.ENTITY_LIGHTNING_BOLT_IMPACT,  0.9f, 1.0f);
                // Lingering CLOUD field
                GearFxUtils.lingerAtLocation(plugin, impact.clone(), Particle.CLOUD, 15, 2.0, 0.3, 2.0, null, 6L, 40L);
                GearFxUtils.sphereOutline(plugin, impact.clone(), radius, Particle.CLOUD, null,
                        GearFxUtils.sphereOutlinePointCount(radius), 24L);

                // This is damage per hit, and each target is hit twice; a vBase result of 15 gives
                // 45 per hit and 90 across both.
                double dmg = vBase(player, gearId, 15.0) * 3.0;
                for (LivingEntity le : sphereLivingEntities(impact, radius)) {
                    if (le.equals(player)) continue;
                    if (DeviantEntityListener.isDeviantEntityStatic(le)) continue;
                    if (isProtectedNeutral(player, le)) continue;
                    // Visual-only lightning between the two hits
                    dealSkillDamage(player, le, dmg);
                    world.strikeLightningEffect(le.getLocation());
                    dealSkillDamage(player, le, dmg);
                    // The root uses the same 60 ticks as the blindness below, so both effects end
                    // together.
                    rootFor(le, 60);  // 3 s root
                    le.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 60, 0));
                    GearFxUtils.lingerOnEntity(plugin, le, Particle.CLOUD, 3, 0.2, 0.3, 0.2, 8L, 70L);
                }
            }

            // ── Composite Bow — radius 5 ─────────────────────────────────────
            // Heavy CRIT burst + lingering CRIT field; damage plus bleed on every target.
            case "composite_bow" -> {
                double radius = 5.0;
                double dmg = vBase(player, gearId, 6.0) * 2.0;
                // Half the tiered value is passed to the bleed; for example, a vTiered result of
                // 4.5 gives 2.25.
                double bleedTickDmg = vTiered(player, gearId, 3.0, 4.5, 7.5) / 2.0;
                // Thud + subtle riptide burst
                playImpactSound(player, impact, Sound.ENTITY_ARROW_HIT, 1.3f, 1.0f);
                playImpactSound(player, impact, Sound.ITEM_TRIDENT_RIPTIDE_1, 0.9f, 1.5f);
                playImpactSound(player, impact, Sound.ENTITY_PLAYER_ATTACK_CRIT, 0.9f, 1.2f);
                // Heavy CRIT burst
                world.spawnParticle(Particle.CRIT, impact, 25, 0.5, 0.4, 0.5, 0.2);
                // Lingering CRIT field
                GearFxUtils.lingerAtLocation(plugin, impact.clone(), Particle.CRIT, 12, 1.5, 0.3, 1.5, null, 5L, 30L);
                GearFxUtils.sphereOutline(plugin, impact.clone(), radius, Particle.CRIT, null,
                        GearFxUtils.sphereOutlinePointCount(radius), 24L);
                for (LivingEntity le : sphereLivingEntities(impact, radius)) {
                    if (le.equals(player)) continue;
                    if (DeviantEntityListener.isDeviantEntityStatic(le)) continue;
                    if (isProtectedNeutral(player, le)) continue;
                    world.spawnParticle(Particle.CRIT, le.getLocation(), 10, 0.3, 0.4, 0.3, 0.1);
                    world.playSound(le.getLocation(), Sound.ENTITY_ARROW_HIT, 1.0f, 1.0f);
                    dealSkillDamage(player, le, dmg);
                    applyCompositeBleed(player, le, bleedTickDmg);
                    GearFxUtils.lingerOnEntity(plugin, le, Particle.CRIT, 4, 0.25, 0.3, 0.25, 8L, 70L);
                }
            }

            // ── Netherite Crossbow — radius 6 fire burst ─────────────────────
            // FLAME + LAVA + EXPLOSION sprites.
            // Knockback applied to all nearby except the player; damage and fire
            // only to valid targets.
            case "netherite_crossbow" -> {
                double radius = 6.0;
                double dmg = vBase(player, gearId, 9.0) * 2.0;
                world.spawnParticle(Particle.FLAME,     impact, 30, 1.0, 0.3, 1.0, 0.05);
                world.spawnParticle(Particle.LAVA,      impact, 8,  0.8, 0.3, 0.8, 0.0);
                world.spawnParticle(Particle.EXPLOSION, impact, 3,  0.4, 0.2, 0.4, 0.0);
                playImpactSound(player, impact, Sound.ENTITY_GENERIC_EXPLODE, 1.3f, 1.1f);
                playImpactSound(player, impact, Sound.BLOCK_FIRE_AMBIENT,          0.6f, 1.0f);
                playImpactSound(player, impact, Sound.ENTITY_BLAZE_SHOOT,          0.6f, 0.7f);
                // Lingering FLAME field
                GearFxUtils.lingerAtLocation(plugin, impact.clone(), Particle.FLAME, 10, 1.5, 0.2, 1.5, null, 5L, 30L);
                GearFxUtils.sphereOutline(plugin, impact.clone(), radius, Particle.FLAME, null,
                        GearFxUtils.sphereOutlinePointCount(radius), 24L);
                for (LivingEntity le : sphereLivingEntities(impact, radius)) {
                    if (le.equals(player)) continue;
                    // Knockback: push along direction away from impact
                    Vector push = le.getLocation().toVector().subtract(impact.toVector());
                    // Normalizing a zero-length vector gives NaN components, so an entity exactly
                    // at the impact gets a small fixed push along +Z instead.
                    if (push.lengthSquared() < 0.0001) push = new Vector(0, 0, 0.1);
                    // The direction is scaled to length 0.6 and then its Y is overwritten with
                    // 0.35. Any vertical part of the direction is therefore discarded, and the
                    // horizontal push shrinks when the target sits well above or below the impact.
                    BossSkillTargetUtils.applyAbsoluteKnockback(le, push.normalize().multiply(0.6).setY(0.35), true);
                    // Knockback runs before these checks, so deviant entities and protected
                    // neutrals are still pushed but take no damage or fire.
                    if (DeviantEntityListener.isDeviantEntityStatic(le)) continue;
                    if (isProtectedNeutral(player, le)) continue;
                    dealSkillDamage(player, le, dmg);
                    // max keeps a longer existing burn rather than shortening it.
                    le.setFireTicks(Math.max(le.getFireTicks(), 200));  // at least 10 s of fire
                    GearFxUtils.lingerOnEntity(plugin, le, Particle.FLAME, 3, 0.2, 0.3, 0.2, 8L, 70L);
                }
            }

        }
    }

    /*
     * Implements bow area skills and the refine-level scaling helpers that gear effects rely on. A
     * nova finds living entities in a sphere around an impact point and damages them at once, or marks
     * them in the shared markedBy and markExpiry maps so a task scheduled 100 ticks later can detonate
     * them. Value helpers turn a gear id's refine level into multipliers, tiered values, potion
     * amplifiers and set bonuses, reading it through a cache keyed by wielder that is cleared each
     * server tick. A repeating task scans players and deviant entities every second, and
     * pulseCooldowns rate-limits repeated effects per entity and key.
     */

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
        if (refine >= GearRegistry.REFINE_TIER_3) return 3;
        if (refine >= GearRegistry.REFINE_TIER_2) return 2;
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
        if (refine >= GearRegistry.REFINE_TIER_3) return 0.6;
        if (refine >= GearRegistry.REFINE_TIER_2)  return 0.5;
        return 0.4;
    }

    /** Regen duration by refine: below 6 gives 10, 6 or more gives 15, 12 or more gives 20. */
    private double vRegenDuration(LivingEntity wielder, String gearId) {
        int refine = refineLevelFor(wielder, gearId);
        if (refine >= GearRegistry.REFINE_TIER_3) return 20.0;
        if (refine >= GearRegistry.REFINE_TIER_2)  return 15.0;
        return 10.0;
    }

    //Picks one of three explicit values by the gear's refine level (0+, 6+, 12+).
    private double vTiered(LivingEntity wielder, String gearId, double atRefine0, double atRefine6, double atRefine12) {
        int refine = refineLevelFor(wielder, gearId);
        if (refine >= GearRegistry.REFINE_TIER_3) return atRefine12;
        if (refine >= GearRegistry.REFINE_TIER_2)  return atRefine6;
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
        if (refine >= GearRegistry.REFINE_TIER_3) return baseAmplifier + 2;
        if (refine >= GearRegistry.REFINE_TIER_2) return baseAmplifier + 1;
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
        if (minRefine >= GearRegistry.REFINE_TIER_3) return baseAmplifier + 2;
        if (minRefine >= GearRegistry.REFINE_TIER_2) return baseAmplifier + 1;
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

    static boolean isNegative(PotionEffectType type) {
        // Membership in NEGATIVE_EFFECTS alone decides whether an effect type counts as negative.
        return NEGATIVE_EFFECTS.contains(type);
    }

    /*
     * Applies equipment-driven passives to one living entity per call, identified by the item ids the
     * helpers report for its helmet, chest, legs, boots and main hand. A scan first drops stale weapon
     * state and refreshes shared attribute state. For non-player wielders it also auto-casts weapon
     * skills. It then runs each armour slot's passive and the four-piece set bonuses, in that order.
     * All state lives in maps and sets keyed by the wielder's UUID: the method writes some of them and
     * only reads others (lastCombatDamageAt, combatStartedAt), which it never sets itself.
     */
    // ── Combat-context tracking ─────────────────────────────────────────────────
    // Every hit taken stamps lastCombatDamageAt; combatStartedAt records the start
    // of the current combat, re-armed when the previous hit is older than the lapse.
    /**
     * Epoch milliseconds of the wielder's last combat damage. A missing entry reads as 0, so the
     * elapsed time becomes the whole clock value and the "hit within 10 s" checks fail.
     */
    private final Map<UUID, Long> lastCombatDamageAt = new HashMap<>();
    /** Player UUID → wall-clock millis when the current combat started. */
    /**
     * Epoch milliseconds when the current fight began, read only by verdant_core. A missing entry
     * reads as 0, which makes the elapsed time huge and passes that passive's 5 s minimum.
     */
    private final Map<UUID, Long> combatStartedAt = new HashMap<>();

    /**
     * Despite the parameter name, any LivingEntity can be passed; Player instances skip the
     * auto-cast block and the non-player-only passives, while everything else runs for both. Each
     * timed effect is gated by pulseReady with its own key and interval. Always-on effects such as
     * blood_focus or tidal_sight reapply on every scan.
     */
    private void scanArmorPassives(LivingEntity player) {
        UUID scanPid = player.getUniqueId();

        // Unequipping the frostmorne blade discards its stacks. Because the constant is the
        // receiver of equals, a null main hand also counts as "not frostmorne" and removes them.
        if (soulStacks.containsKey(scanPid) && !"frostmorne".equals(mainHand(player))) {
            soulStacks.remove(scanPid);
        }

        org.bukkit.World world = player.getWorld();
        String h = helm(player), c = chest(player), l = legs(player);
        String b = boots(player);
        double maxHealth = player.getAttribute(Attribute.MAX_HEALTH).getValue();

        // Both refreshes run before any passive, so the effects below see their result within the
        // same scan.
        resetAbsorptionCapIfDrained(player);
        refreshKnockbackResistancePassive(player);

        // Captured once, before any healing below, so a heal later in this scan does not turn off
        // other low-health passives until the next scan. Example: 40 max health means below 20.
        boolean lowHealth = player.getHealth() < maxHealth * 0.5;

        // ── Non-player wielders (companions) auto-cast their weapon skills. ──
        if (!(player instanceof Player)) {
            // Every weapon check puts the literal first, so a null main hand just fails each test.
            String mh = mainHand(player);
            if ("dark_blade".equals(mh) && !isOnCooldown(player, mh) && !isBuffActive(player, mh)) activateBuffSword(player, mh);
            // Devil Trigger auto-casts when off cooldown and not already active.
            if ("ztbow_dante".equals(mh) && !isOnCooldown(player, mh) && !isBuffActive(player, mh)) activateDevilTrigger(player, mh);
            // Reaper's Bow: above half health, spend 10% of max health to empower the next shot.
            if ("ztbow_death_bringer".equals(mh) && !isOnCooldown(player, mh) && !reaperEmpowered.contains(player.getUniqueId())
                    && player.getHealth() > maxHealth * 0.5) {
                // Example: max 40 gives a 4 health cost. The guard above requires more than 20
                // health, so the wielder keeps more than 16. The 0.5 floor in the next lines also
                // means the cost never sets health to zero.
                double spend = maxHealth * 0.1;
                // The cooldown is set before the cost, so the next scan's isOnCooldown check stops
                // an immediate second spend even after the empowered flag is cleared.
                setCooldown(player, mh, BASE_COOLDOWNS.get(mh));
                player.setHealth(Math.max(0.5, player.getHealth() - spend));
                reaperEmpowered.add(player.getUniqueId());
                world.spawnParticle(Particle.SOUL, player.getLocation().add(0, 1, 0), 20, 0.3, 0.5, 0.3, 0.02);
                world.playSound(player.getLocation(), Sound.ENTITY_WITHER_AMBIENT, 0.4f, 0.6f);
            }
            // Murasama: arms the frenzy burst when off cooldown.
            if ("murasama".equals(mh) && !isOnCooldown(player, mh)
                    && !frenzyBurstArmed.contains(player.getUniqueId())) {
                // Arming is gated both by the cooldown and by the set, so a burst that stays armed
                // is never re-armed or re-cooled.
                setCooldown(player, mh, BASE_COOLDOWNS.get(mh));
                frenzyBurstArmed.add(player.getUniqueId());
                world.spawnParticle(Particle.DUST, player.getLocation().add(0, 1, 0), 20, 0.3, 0.5, 0.3,
                        0.0, new Particle.DustOptions(Color.fromRGB(139, 0, 0), 1.3f));
                world.playSound(player.getLocation(), Sound.ENTITY_RAVAGER_ROAR, 0.5f, 1.4f);
            }
            // Bloodthirst: activates its stance when off cooldown and not already active.
            if ("ztbow_bloodthirst".equals(mh) && !isOnCooldown(player, mh) && !isBuffActive(player, mh)) {
                activateBloodthirstStance(player, mh);
            }
        }

        // Helmet — Mind Ward: chance to negate Levitation while worn
        if ("mind_ward".equals(h) && player.hasPotionEffect(PotionEffectType.LEVITATION) && Math.random() < vNegationChance(player, "mind_ward")) {
            player.removePotionEffect(PotionEffectType.LEVITATION);
            world.spawnParticle(Particle.PORTAL, player.getLocation().add(0, 1, 0), 15, 0.3, 0.5, 0.3, 0.03);
            world.playSound(player.getLocation(), Sound.ENTITY_ENDERMAN_AMBIENT, 0.3f, 1.4f);
        }

        // ── Helmet passives ──
        switch (h != null ? h : "") {
            case "tinkers_sight" -> {
                // Reveal pulse at most every 20 s by its interval argument, with a radius from
                // vBase defaulting to 8 blocks on each axis.
                if (pulseReady(player, "tinkers_sight", 20_000L)) {
                    double radius = vBase(player, "tinkers_sight", 8.0);
                    for (org.bukkit.entity.Entity e : player.getNearbyEntities(radius, radius, radius)) {
                        // Deviant entities are skipped entirely. Invisibility is stripped from any
                        // other living entity, players included, but only Monsters are made to
                        // glow.
                        if (e instanceof LivingEntity le && !DeviantEntityListener.isDeviantEntityStatic(le)) {
                            if (le.hasPotionEffect(PotionEffectType.INVISIBILITY))
                                le.removePotionEffect(PotionEffectType.INVISIBILITY);
                            if (le instanceof Monster m) {
                                m.setGlowing(true);
                                // Unglow is scheduled with 60L here against 20L for fox_sense, so
                                // the reveal keeps monsters lit three times longer.
                                scheduleUnglow(m, 60L);
                            }
                        }
                    }
                    world.spawnParticle(Particle.END_ROD, player.getLocation(), 25, 2.5, 1.0, 2.5, 0.02);
                    world.playSound(player.getLocation(), Sound.BLOCK_AMETHYST_BLOCK_RESONATE, 0.6f, 1.0f);
                }
            }
            case "fox_sense" -> {
                if (pulseReady(player, "fox_sense", 15_000L)) {
                    double radius = vBase(player, "fox_sense", 10.0);
                    for (org.bukkit.entity.Entity e : player.getNearbyEntities(radius, radius, radius)) {
                        // Unlike tinkers_sight, fox_sense only marks monsters and leaves
                        // invisibility alone.
                        if (e instanceof Monster m && !DeviantEntityListener.isDeviantEntityStatic(m)) {
                            m.setGlowing(true);
                            scheduleUnglow(m, 20L);
                        }
                    }
                    world.spawnParticle(Particle.GLOW, player.getLocation(), 20, 3.0, 1.0, 3.0, 0.02);
                    world.playSound(player.getLocation(), Sound.ENTITY_FOX_AMBIENT, 0.6f, 1.2f);
                }
            }
            case "blood_focus" -> {
                // Not pulse-gated: Strength is refreshed every scan for as long as health stays
                // under half.
                if (lowHealth) refresh(player, PotionEffectType.STRENGTH, vAmplifier(player, "blood_focus", 0));
            }
            case "shadow_veil" -> {
                // Non-player wielders only.
                if (player instanceof Player) break;
                if (pulseReady(player, "shadow_veil", 8_000L)) {
                    // Seconds to ticks at 20 per second; the default 3.0 gives 60 ticks, which the
                    // grace deadline below turns back into 3000 ms (50 ms per tick).
                    int durationTicks = (int) Math.round(vBase(player, "shadow_veil", 3.0) * 20);
                    player.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, durationTicks, 1));
                    stealthGraceUntil.put(player.getUniqueId(),
                            System.currentTimeMillis() + (long) durationTicks * 50L);
                    world.spawnParticle(Particle.SQUID_INK, player.getLocation(), 15, 0.3, 0.5, 0.3, 0.02);
                    world.playSound(player.getLocation(), Sound.ENTITY_ENDERMAN_AMBIENT, 0.4f, 0.7f);
                }
            }
        }

        // ── Chestplate passives ──
        switch (c != null ? c : "") {
            case "dragonhide_ward" -> {
                if (pulseReady(player, "dragonhide_ward", 20_000L)) {
                    // Absorption amount comes from vBase (default 4.0), with 200 passed as the
                    // third argument.
                    giveAbsorption(player, vBase(player, "dragonhide_ward", 4.0), 200);
                    world.spawnParticle(Particle.FLAME, player.getLocation().add(0, 1, 0), 15, 0.4, 0.6, 0.4, 0.02);
                    world.playSound(player.getLocation(), Sound.BLOCK_ANVIL_LAND, 0.4f, 1.6f);
                }
            }
            case "petravein_regen" -> {
                // Because && short-circuits, pulseReady is only consulted while health is below
                // half.
                if (lowHealth && pulseReady(player, "petravein_regen", 15_000L)) {
                    player.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, 60,
                            vAmplifier(player, "petravein_regen", 0)));
                    world.spawnParticle(Particle.DUST, player.getLocation(), 15, 0.3, 0.5, 0.3, 0.0,
                            new Particle.DustOptions(Color.fromRGB(220, 140, 60), 1.2f));
                    world.playSound(player.getLocation(), Sound.BLOCK_STONE_PLACE, 0.5f, 1.0f);
                }
            }
            case "sanctified_core" -> {
                // Heals only while hit within the last 10 seconds.
                long sinceLastHit = System.currentTimeMillis() - lastCombatDamageAt.getOrDefault(player.getUniqueId(), 0L);
                if (sinceLastHit <= SANCTIFIED_CORE_COMBAT_WINDOW_MS && pulseReady(player, "sanctified_core", 10_000L)) {
                    double heal = vBase(player, "sanctified_core", 2.0);
                    // Healing is capped at maxHealth so it never sets health above the attribute
                    // value.
                    player.setHealth(Math.min(maxHealth, player.getHealth() + heal));
                    world.spawnParticle(Particle.HEART, player.getLocation().add(0, 1.5, 0), 3, 0.2, 0.2, 0.2, 0.0);
                    world.playSound(player.getLocation(), Sound.BLOCK_BEACON_AMBIENT, 0.4f, 1.2f);
                }
            }
            case "verdant_core" -> {
                long sinceCombatStart = System.currentTimeMillis() - combatStartedAt.getOrDefault(player.getUniqueId(), 0L);
                boolean recentlyHit = System.currentTimeMillis() - lastCombatDamageAt.getOrDefault(player.getUniqueId(), 0L) <= 10_000L;
                // Needs a hit within 10 s and a fight lasting at least 5 s. Example: combat began
                // 6 s ago and the last hit was 2 s ago, so Regeneration fires if the 8 s pulse is
                // ready.
                if (recentlyHit && sinceCombatStart >= VERDANT_CORE_MIN_COMBAT_MS && pulseReady(player, "verdant_core", 8_000L)) {
                    player.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, 60,
                            vAmplifier(player, "verdant_core", 0)));
                    world.spawnParticle(Particle.HAPPY_VILLAGER, player.getLocation(), 10, 0.3, 0.5, 0.3, 0.0);
                    world.playSound(player.getLocation(), Sound.BLOCK_GRASS_PLACE, 0.4f, 1.0f);
                }
            }
            case "ember_core" -> {
                if (lowHealth && pulseReady(player, "ember_core", 15_000L)) {
                    int amplifier = vAmplifier(player, "ember_core", 0);
                    // Default 8.0 seconds becomes 160 ticks.
                    int durationTicks = (int) Math.round(vBase(player, "ember_core", 8.0) * 20);
                    player.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, durationTicks, amplifier));
                    world.spawnParticle(Particle.FLAME, player.getLocation(), 12, 0.3, 0.5, 0.3, 0.02);
                    world.spawnParticle(Particle.DUST, player.getLocation(), 15, 0.3, 0.5, 0.3, 0.0,
                            new Particle.DustOptions(Color.fromRGB(200, 60, 20), 1.2f));
                    world.playSound(player.getLocation(), Sound.ITEM_FIRECHARGE_USE, 0.5f, 1.4f);
                }
            }
            case "adamant_core" -> {
                // The top-up only happens when current absorption is below the target, so a
                // wielder already at or above it keeps their larger pool. vBase is evaluated once
                // for the test and once for the grant.
                if (pulseReady(player, "adamant_core", 10_000L) && player.getAbsorptionAmount() < vBase(player, "adamant_core", 4.0))
                    giveAbsorption(player, vBase(player, "adamant_core", 4.0), 200);
            }
        }

        // ── Legging passives ──
        switch (l != null ? l : "") {
            case "swift_steps" -> {
                if (pulseReady(player, "swift_steps", 15_000L)) {
                    // vTiered picks one of three durations, so 3, 6 or 9 seconds become 60, 120 or
                    // 180 ticks of Speed I.
                    double durationSeconds = vTiered(player, "swift_steps", 3.0, 6.0, 9.0);
                    player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, (int) Math.round(durationSeconds * 20), 0));
                    world.spawnParticle(Particle.CLOUD, player.getLocation(), 10, 0.3, 0.2, 0.3, 0.02);
                    world.playSound(player.getLocation(), Sound.ENTITY_PLAYER_ATTACK_SWEEP, 0.4f, 1.5f);
                }
            }
            case "scarlet_legs" -> {
                // The threshold is a fraction of max health. Example: 40 max with the 0.15 tier
                // gives a 6 health threshold, and Speed is refreshed every scan below it.
                double threshold = vTiered(player, "scarlet_legs", 0.10, 0.15, 0.20);
                if (player.getHealth() < maxHealth * threshold)
                    refresh(player, PotionEffectType.SPEED, vAmplifier(player, "scarlet_legs", 0));
            }
            case "tide_legs" -> {
                // Inside this case l equals "tide_legs", so the key passed to vAmplifier matches
                // the literal used by the other cases.
                if (player.isInWater()) refresh(player, PotionEffectType.DOLPHINS_GRACE, vAmplifier(player, l, 0));
            }
            case "servo_legs" -> {
                // Non-player wielders only.
                if (player instanceof Player) break;
                if (pulseReady(player, "servo_legs", 8_000L)) {
                    double durationSeconds = vTiered(player, "servo_legs", 3.0, 5.0, 7.0);
                    player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, (int) Math.round(durationSeconds * 20), 1));
                    world.spawnParticle(Particle.CLOUD, player.getLocation(), 10, 0.3, 0.2, 0.3, 0.02);
                    world.playSound(player.getLocation(), Sound.BLOCK_PISTON_EXTEND, 0.4f, 1.3f);
                }
            }
        }

        // ── Boot passives ──
        if ("shadow_dash".equals(b)) {
            // Non-player wielders only.
            if (!(player instanceof Player) && pulseReady(player, "shadow_dash", 6_000L)) {
                // Default 1.5 seconds rounds to 30 ticks of Speed II.
                int durationTicks = (int) Math.round(vBase(player, "shadow_dash", 1.5) * 20);
                player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, durationTicks, 1));
                world.spawnParticle(Particle.SMOKE, player.getLocation(), 15, 0.2, 0.3, 0.2, 0.03);
                world.playSound(player.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 0.4f, 0.6f);
            }
        }
        // Helmet — Tidal Sight: water breathing + night vision underwater
        if ("tidal_sight".equals(h) && player.isInWater()) {
            // No pulse gate: both effects are refreshed on every scan spent in water.
            refresh(player, PotionEffectType.WATER_BREATHING, 0);
            refresh(player, PotionEffectType.NIGHT_VISION, 0);
        }

        // ── Set bonuses ──

        // Halo Set (4pc): sight + sanctified + blessed + grace | Regen + cleanse
        if (wearsSet(player, "halo_sight", "sanctified_core", "blessed_guard", "grace_step")
                && pulseReady(player, "set_halo", 20_000L)) {
            // A fixed 60 ticks; only the amplifier scales through vSetAmplifier.
            int haloRegenDuration = 60;
            player.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, haloRegenDuration,
                    vSetAmplifier(player, 0, "halo_sight", "sanctified_core", "blessed_guard", "grace_step")));
            // Iterates a copy of the active effects, so removing an effect inside the loop does
            // not change the collection being walked.
            for (PotionEffect eff : new ArrayList<>(player.getActivePotionEffects())) {
                if (isNegative(eff.getType())) player.removePotionEffect(eff.getType());
            }
            world.spawnParticle(Particle.END_ROD, player.getLocation().add(0, 1, 0), 30, 0.5, 1.0, 0.5, 0.05);
            world.playSound(player.getLocation(), Sound.BLOCK_BEACON_ACTIVATE, 0.5f, 1.3f);
        }

        // Grimdark Netherite Set (4pc): iron_will | netherite + grim_stability + grounded | fires below 30% HP
        boolean belowGrimBulwarkThreshold = player.getHealth() < player.getAttribute(Attribute.MAX_HEALTH).getValue() * 0.30;

        if (wearsSet(player, "iron_will", "netherite_core", "grim_stability", "grounded") && belowGrimBulwarkThreshold
                && pulseReady(player, "set_grimdark_netherite", 60_000L)) {
            // The vSetBase result is used directly as ticks, with no *20, so the default 100.0
            // gives 100 ticks.
            int resistDuration = (int) Math.round(vSetBase(player, 100.0, "iron_will", "netherite_core", "grim_stability", "grounded"));
            player.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, resistDuration,
                    vSetAmplifier(player, 0, "iron_will", "netherite_core", "grim_stability", "grounded")));
            world.spawnParticle(Particle.SMOKE, player.getLocation(), 30, 0.4, 1.0, 0.4, 0.02);
            world.playSound(player.getLocation(), Sound.ENTITY_WITHER_SHOOT, 0.3f, 0.6f);
        }

        // Tidal Focus Aura (4pc): tidal_sight + frost_core + tide_legs + glide_step | frost nova
        if (wearsSet(player, "tidal_sight", "frost_core", "tide_legs", "glide_step") && pulseReady(player, "set_tidal_focus", 20_000L)) {
            // The radius drives both the entity search and the particle spread, which uses half
            // the radius on each horizontal axis.
            double radius = vSetBase(player, 4.0, "tidal_sight", "frost_core", "tide_legs", "glide_step");
            world.spawnParticle(Particle.SNOWFLAKE, player.getLocation(), 40, radius / 2, 1.0, radius / 2, 0.02);
            world.spawnParticle(Particle.CLOUD, player.getLocation(), 20, radius / 2, 0.5, radius / 2, 0.01);
            world.playSound(player.getLocation(), Sound.BLOCK_GLASS_BREAK, 0.5f, 1.3f);
            world.playSound(player.getLocation(), Sound.ENTITY_PLAYER_SPLASH, 0.5f, 1.0f);

            int slowAmp = vSetAmplifier(player, 1, "tidal_sight", "frost_core", "tide_legs", "glide_step");
            // Default 3.0 seconds gives 60 ticks, with a Slowness amplifier that defaults to 1.
            int slowDurationTicks = (int) Math.round(vSetBase(player, 3.0, "tidal_sight", "frost_core", "tide_legs", "glide_step") * 20);

            for (org.bukkit.entity.Entity e : player.getNearbyEntities(radius, radius, radius)) {
                // Excludes the wielder, deviant entities and anything isProtectedNeutral reports
                // for this wielder.
                if (e instanceof LivingEntity le && !le.equals(player) && !DeviantEntityListener.isDeviantEntityStatic(le)
                        && !isProtectedNeutral(player, le)) {
                    le.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, slowDurationTicks, slowAmp));
                }
            }
        }

        // ── Full Grimdark Gold Set (4pc): gilded_greed | golden_bulwark + molten_legguards + heavy_steps | Strength + Resistance pulse ──
        if (wearsSet(player, "gilded_greed", "golden_bulwark", "molten_legguards", "heavy_steps")
                && pulseReady(player, "set_grimdark_gold", 30_000L)) {
            // One duration and amplifier serve both Strength and Resistance; the duration is in
            // ticks, defaulting to 100.
            int frenzyDuration = (int) Math.round(vSetBase(player, 100.0, "gilded_greed", "golden_bulwark", "molten_legguards", "heavy_steps"));
            int frenzyAmplifier = vSetAmplifier(player, 0, "gilded_greed", "golden_bulwark", "molten_legguards", "heavy_steps");
            player.addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH, frenzyDuration, frenzyAmplifier));
            player.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, frenzyDuration, frenzyAmplifier));
            world.spawnParticle(Particle.DUST, player.getLocation().add(0, 1, 0), 35, 0.5, 1.0, 0.5, 0,
                    new Particle.DustOptions(Color.fromRGB(255, 215, 0), 1.4f));
            world.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.5f, 1.1f);
        }

        // ── Adamant Full Set (4pc): adamant_will | adamant_core + adamant_legs + adamant_step | Resistance pulse ──
        if (wearsSet(player, "adamant_will", "adamant_core", "adamant_legs", "adamant_step")
                && pulseReady(player, "set_adamant", 25_000L)) {
            // The default 80.0 is used directly as ticks.
            int resistDuration = (int) Math.round(vSetBase(player, 80.0, "adamant_will", "adamant_core", "adamant_legs", "adamant_step"));
            player.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, resistDuration,
                    vSetAmplifier(player, 0, "adamant_will", "adamant_core", "adamant_legs", "adamant_step")));
            world.spawnParticle(Particle.BLOCK, player.getLocation(), 30, 0.4, 1.0, 0.4, 0,
                    org.bukkit.Material.NETHERITE_BLOCK.createBlockData());
            world.playSound(player.getLocation(), Sound.BLOCK_NETHERITE_BLOCK_PLACE, 0.6f, 1.0f);
        }

        // ── Spectral Diamond Augment Chain (4pc): mind_ward | spectral_core + arcane_legs + phase_step | absorption + regen pulse ──
        if (wearsSet(player, "mind_ward", "spectral_core", "arcane_legs", "phase_step")) {
            double regenSeconds = vSetBase(player, 10.0, "mind_ward", "spectral_core", "arcane_legs", "phase_step");
            // The interval grows with the regen length: the default 10 s gives 20 000 + 10 000 =
            // 30 000 ms, so each pulse waits out its own Regeneration before the next.
            long intervalMs = 20_000L + Math.round(regenSeconds * 1000);
            if (pulseReady(player, "set_spectral_diamond", intervalMs)) {
                // Absorption target defaults to 2.0 here, smaller than the single-piece chest
                // absorptions.
                giveAbsorption(player, vSetBase(player, 2.0, "mind_ward", "spectral_core", "arcane_legs", "phase_step"), 200);
                player.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, (int) Math.round(regenSeconds * 20),
                        vSetAmplifier(player, 0, "mind_ward", "spectral_core", "arcane_legs", "phase_step")));
                world.spawnParticle(Particle.PORTAL, player.getLocation().add(0, 1, 0), 30, 0.5, 1.0, 0.5, 0.05);
                world.playSound(player.getLocation(), Sound.BLOCK_END_PORTAL_FRAME_FILL, 0.5f, 1.0f);
            }
        }

        // ── Tinker Set (4pc): tinkers_sight | reinforced_plating + servo_legs + piston_step | mark a random mob/enemy within 15 blocks ──
        if (wearsSet(player, "tinkers_sight", "reinforced_plating", "servo_legs", "piston_step")
                && pulseReady(player, "ellegaard_mark", 10_000L)) {
            List<org.bukkit.entity.Entity> candidates = new ArrayList<>();
            // A 15-block box per axis. Non-deviant monsters always qualify, while other players
            // qualify only when the world has PvP enabled and TeamUtils does not count them as
            // allies.
            for (org.bukkit.entity.Entity e : player.getNearbyEntities(15.0, 15.0, 15.0)) {
                if (e instanceof Monster && !DeviantEntityListener.isDeviantEntityStatic((LivingEntity) e)) {
                    candidates.add(e);
                } else if (e instanceof Player other && !other.equals(player) && WorldUtils.isPvpEnabled(world)
                        && !TeamUtils.areAllies(player, other)) {
                    candidates.add(e);
                }
            }
            // With no candidates, any previous mark and expiry are left untouched.
            if (!candidates.isEmpty()) {
                // nextInt(size) returns an index in [0, size), so every candidate is equally
                // likely.
                org.bukkit.entity.Entity marked = candidates.get(
                        java.util.concurrent.ThreadLocalRandom.current().nextInt(candidates.size()));
                // Overwrites the wielder's previous mark. With a 10 s expiry and a 10 s pulse
                // interval, at most one mark per wielder is live at a time.
                ellegaardMark.put(player.getUniqueId(), marked.getUniqueId());
                ellegaardMarkExpiry.put(player.getUniqueId(), System.currentTimeMillis() + 10_000L);
                world.spawnParticle(Particle.END_ROD, marked.getLocation().add(0, 1.5, 0), 15, 0.2, 0.3, 0.2, 0.02);
                world.playSound(marked.getLocation(), Sound.BLOCK_AMETHYST_BLOCK_CHIME, 0.5f, 1.4f);
            }
        }
    }

    /*
     * Applies gear-based combat effects to living entities, keyed by string gear ids read from the
     * helmet, chestplate, leggings, boots and main hand. Knockback resistance is recomputed from worn
     * pieces as the single largest bonus. When an entity is struck, its weapon and armor reactions run
     * in order: they scale or cancel the hit, grant absorption, debuff, burn or damage the attacker,
     * or teleport the victim. Potion effects being added to players are cancelled either by a Phase
     * Step immunity window or by per-piece negation rolls. Shared state lives in per-UUID maps of
     * wall-clock millisecond timestamps, so a write by one handler (such as Phase Step's immunity
     * expiry) is read later by another (onPotionEffectApply).
     */
    /**
     * Implements Gear Skill passive and reactive effects for Riftforged.
     **/

    // ── Knockback resistance refresh ─────────────────────────────────────────

    public void refreshKnockbackResistancePassive(LivingEntity player) {
        // Entities without this attribute return null and get no change.
        AttributeInstance kb = player.getAttribute(Attribute.KNOCKBACK_RESISTANCE);
        if (kb == null) return;
        String h = helm(player), l = legs(player), b = boots(player);
        // Each matching piece raises the bonus through Math.max, so pieces never stack and only
        // the strongest applies. For example, if vBasePercent gives 0.2 for steady_footing legs
        // and 0.15 for heavy_steps boots, the result is 0.2, not 0.35.
        double bonus = 0;
        if ("steady_footing".equals(l))                                          bonus = Math.max(bonus, vBasePercent(player, l, 0.2, 1.0));
        if ("heavy_steps"   .equals(b))                                          bonus = Math.max(bonus, vBasePercent(player, b, 0.15, 1.0));
        // grounded only counts while isNearLedge holds, so its bonus comes and goes as the entity
        // moves and is only current as of the latest call to this method.
        if ("grounded"      .equals(b) && isNearLedge(player))                   bonus = Math.max(bonus, vBasePercent(player, b, 0.25, 1.0));
        if ("thicket_legs"  .equals(l))                                          bonus = Math.max(bonus, vBasePercent(player, l, 0.1, 1.0));
        if ("tide_legs" .equals(l))                                              bonus = Math.max(bonus, vBasePercent(player, l, 0.2, 1.0));
        // Assigns full resistance outright instead of taking a max; the iron_will line below
        // cannot lower it because it also uses Math.max.
        if ("adamant_legs"  .equals(l))                                          bonus = 1.0;
        // iron_will uses a flat 0.2 that does not pass through vBasePercent.
        if ("iron_will" .equals(h))                                              bonus = Math.max(bonus, 0.2);
        // The base value is rewritten on every call and floored at the attribute default, so once
        // the gear is removed the next call puts the value back to the default instead of leaving
        // an old bonus.
        kb.setBaseValue(Math.max(kb.getDefaultValue(), bonus));
    }

    /** Reset Absorption Cap attribute to vanilla when absorption expires. */
    private void resetAbsorptionCapIfDrained(LivingEntity e) {
        // While any absorption remains, a raised cap is kept; it resets only once absorption
        // reaches zero.
        if (e.getAbsorptionAmount() > 0) return;
        AttributeInstance absorptionAttr = e.getAttribute(org.bukkit.attribute.Attribute.MAX_ABSORPTION);
        // Skips the write when the base already equals the default.
        if (absorptionAttr != null && absorptionAttr.getBaseValue() != absorptionAttr.getDefaultValue()) {
            absorptionAttr.setBaseValue(absorptionAttr.getDefaultValue());
        }
    }

    /** Returns true if the block beneath the player is solid and any cardinal neighbor of it is not. */
    private boolean isNearLedge(LivingEntity player) {
        // The block at the entity's feet, shifted DOWN, is the block it is standing on.
        org.bukkit.block.Block below = player.getLocation().getBlock()
                .getRelative(org.bukkit.block.BlockFace.DOWN);
        // If the block below is not solid (for example while airborne), the entity is never
        // treated as near a ledge.
        if (!below.getType().isSolid()) return false;
        for (org.bukkit.block.BlockFace face : new org.bukkit.block.BlockFace[]{
                org.bukkit.block.BlockFace.NORTH, org.bukkit.block.BlockFace.SOUTH,
                org.bukkit.block.BlockFace.EAST,  org.bukkit.block.BlockFace.WEST}) {
            // A single non-solid cardinal neighbour is enough. Diagonal neighbours are not
            // checked.
            if (!below.getRelative(face).getType().isSolid()) return true;
        }
        return false;
    }

    // ── Defensive reactions ──────────────────────────────────────────────────

    private void handleWeaponReactiveDamageTaken(LivingEntity victim,
                                                  EntityDamageByEntityEvent event) {
        // Main-hand weapon reactions (ember stacks are lost when struck;
        // thorns reflects when the holder is hit)
        String gearId = mainHand(victim);
        // With no main-hand gear id, there are no weapon reactions.
        if (gearId == null) return;

        if ("emberblade".equals(gearId)) {
            // Removing the entry drops all ember stacks on every hit the holder takes, however
            // small.
            emberStacks.remove(victim.getUniqueId());
        }

        if ("thorned_blade".equals(gearId)) {
            // On-hit proc, 50% chance, 1-second cooldown: reflects damage to the attacker
            // and poisons it for a tiered duration.
            if (!(event.getDamager() instanceof org.bukkit.entity.LivingEntity attacker) || attacker.equals(victim)) return;
            // From here on, the attacker is a living entity other than the victim itself.
            java.util.UUID vid = victim.getUniqueId();
            long now = System.currentTimeMillis();
            // The cooldown is checked before the chance roll. Example: a proc at 5000 ms followed
            // by a hit at 5800 ms gives 800 < 1000, so it returns; a hit at 6000 ms passes.
            if (now - brambleWardLastProc.getOrDefault(vid, 0L) < 1000L) return;
            // A failed 50% roll does not stamp the map, so the very next hit may roll again.
            if (Math.random() >= 0.5) return;
            brambleWardLastProc.put(vid, now);
            // The tiered value is dealt once to the attacker through dealSkillDamage, not spread
            // over time.
            double dmgPerSec = vTiered(victim, "thorned_blade", 10.0, 15.0, 30.0);
            dealSkillDamage(victim, attacker, dmgPerSec);
            // Seconds are converted to ticks at 20 per second; a tier value of 4.0 gives 80 ticks
            // of Poison at amplifier 0.
            int durTicks = (int) Math.round(vTiered(victim, "thorned_blade", 3.0, 4.0, 5.0) * 20.0);
            attacker.addPotionEffect(new PotionEffect(PotionEffectType.POISON, durTicks, 0));
            org.bukkit.World w = victim.getWorld();
            w.spawnParticle(org.bukkit.Particle.DUST, victim.getLocation().add(0, 1, 0), 12,
                    0.3, 0.4, 0.3, 0, new org.bukkit.Particle.DustOptions(org.bukkit.Color.fromRGB(34, 139, 34), 1.1f));
            w.playSound(victim.getLocation(), org.bukkit.Sound.ENTITY_PLAYER_ATTACK_KNOCKBACK, 0.6f, 1.1f);
            return;
        }
    }

    // Absolute-millisecond expiry keyed by UUID for the Phase Step damage-immunity window.
    private final Map<UUID, Long> phaseStepImmuneUntil = new HashMap<>();
    private static final long SANCTIFIED_CORE_COMBAT_WINDOW_MS = 10_000L;

    /** A hit must land within this window since the player's last combat damage to keep
     *  the player IN combat; a longer gap breaks combat. */
    private static final long COMBAT_LAPSE_MS = 10_000L;

    private static final long VERDANT_CORE_MIN_COMBAT_MS = 5_000L;

    /**
     * Reactions run in a fixed order and several of them act on event.getDamage() after earlier
     * steps have changed it. A dodge or evade cancels the event and returns, which skips every
     * reaction after it.
     */
    private void handleArmorReactiveDamageTaken(LivingEntity victim,
                                                 EntityDamageByEntityEvent event) {
        World    w  = victim.getWorld();
        String h = helm(victim), c = chest(victim), l = legs(victim), b = boots(victim);

        // Stamp this hit as combat activity. Only a fresh combat
        // (previous hit older than the lapse window, or none) re-arms combatStartedAt.
        long combatNow = System.currentTimeMillis();
        // Combat tracking runs before any dodge, so cancelled hits still count as combat activity.
        Long lastFresh = lastCombatDamageAt.get(victim.getUniqueId());
        // The lapse test is strict. Example: hits at 0 s and 8 s belong to one combat; a next hit
        // at 19 s is 11 s after the 8 s hit, which is over 10 s, so a new combat starts at 19 s. A
        // gap of exactly 10 s keeps the combat going.
        if (lastFresh == null || combatNow - lastFresh > COMBAT_LAPSE_MS)
            combatStartedAt.put(victim.getUniqueId(), combatNow);
        // The stamp is written after the comparison, so the check above always sees the previous
        // hit.
        lastCombatDamageAt.put(victim.getUniqueId(), combatNow);

        // ── Bulwark Stance / Umbral Guard: crouch-based damage reduction (capped at 60%) ──
        if (victim.isSneaking() && ("bulwark_stance".equals(l) || "umbral_guard".equals(c))) {
            // If both pieces are worn, the leggings take priority and the 0.2 base is used.
            String activeGearId = "bulwark_stance".equals(l) ? l : c;
            // bulwark_stance base 0.2, umbral_guard base 0.15.
            double base = "umbral_guard".equals(activeGearId) ? 0.15 : 0.2;
            // The reduction is capped at 60%, so at least 40% of the damage always remains.
            // Example: 10 damage with a 0.2 reduction becomes 8.
            event.setDamage(event.getDamage() * (1 - Math.min(0.60, vBasePercent(victim, activeGearId, base, 1.0))));
        }

        // ── Netherite Core: damage reduction (capped at 60%) ────────────────
        if ("netherite_core".equals(c)) {
            // This multiplies the already reduced damage, so the reductions compound: 10 × 0.8 ×
            // 0.9 = 7.2, rather than subtracting 30% at once.
            event.setDamage(event.getDamage() * (1 - Math.min(0.60, vBasePercent(victim, c, 0.1, 1.0))));
        }

        // ── Set Bonus: fox_sense / nimble_core / swift_legs / silent_paws → dodge chance ──
        if (wearsSet(h, c, l, b, "fox_sense", "nimble_core", "swift_legs", "silent_paws")
                && Math.random() < vSetBase(victim, 0.05, "fox_sense", "nimble_core", "swift_legs", "silent_paws")) {
            event.setCancelled(true);
            w.spawnParticle(org.bukkit.Particle.INSTANT_EFFECT, victim.getLocation(),
                    12, 0.3, 0.5, 0.3, 0.02, new org.bukkit.Particle.Spell(org.bukkit.Color.WHITE, 1f));
            w.playSound(victim.getLocation(), org.bukkit.Sound.ENTITY_FOX_SCREECH, 0.4f, 1.3f);
            return;
        }

        // ── Nimble Core: 5% universal dodge chance on any hit ───────────────────
        if ("nimble_core".equals(c) && Math.random() < vBase(victim, c, 0.05)) {
            event.setCancelled(true);
            w.spawnParticle(org.bukkit.Particle.POOF, victim.getLocation(), 10,
                    0.3, 0.5, 0.3, 0.02);
            w.playSound(victim.getLocation(), org.bukkit.Sound.ENTITY_FOX_SCREECH, 0.3f, 0.6f);
            return;
        }

        // ── Golden Bulwark: absorption on heavy hits (6s cooldown)
        if ("golden_bulwark".equals(c) && event.getDamage() >= 6
                && pulseReady(victim, "golden_bulwark", 6000)) {
            giveAbsorption(victim, vBase(victim, c, 2.0), 120);
            w.spawnParticle(org.bukkit.Particle.DUST, victim.getLocation(),
                    15, 0.3, 0.5, 0.3, 0, new org.bukkit.Particle.DustOptions(
                            org.bukkit.Color.fromRGB(255, 215, 0), 1.2f));
            w.playSound(victim.getLocation(), org.bukkit.Sound.BLOCK_GILDED_BLACKSTONE_HIT, 0.6f, 1.2f);
        }

        // ── Light Guard: absorption on heavy hits (5s cooldown)
        if ("light_guard".equals(c) && event.getDamage() >= 6
                && pulseReady(victim, "light_guard", 5000)) {
            giveAbsorption(victim, vBase(victim, c, 2.0), 100);
            w.spawnParticle(org.bukkit.Particle.END_ROD, victim.getLocation(),
                    15, 0.3, 0.5, 0.3, 0.02);
            w.playSound(victim.getLocation(), org.bukkit.Sound.BLOCK_AMETHYST_BLOCK_HIT, 0.6f, 1.2f);
        }

        // ── Reinforced Plating: 4HP absorption when below 50% HP (8s cooldown)
        if ("reinforced_plating".equals(c)
                && victim.getHealth() < victim.getAttribute(org.bukkit.attribute.Attribute.MAX_HEALTH).getValue() * 0.5
                && pulseReady(victim, "reinforced_plating", 8000)) {
            giveAbsorption(victim, vBase(victim, c, 4.0), 200);
            w.spawnParticle(org.bukkit.Particle.CRIT, victim.getLocation(),
                    15, 0.3, 0.5, 0.3, 0.02);
            w.playSound(victim.getLocation(), org.bukkit.Sound.ITEM_SHIELD_BLOCK, 0.6f, 1.1f);
        }

        // ── Frost Core: 10% slow on the attacker
        if ("frost_core".equals(c) && event.getDamager() instanceof LivingEntity attacker
                && Math.random() < vBase(victim, c, 0.1)) {
            // 40 ticks is 2 seconds of Slowness, with the amplifier taken from vAmplifier.
            attacker.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 40, vAmplifier(victim, c, 0)));
            w.spawnParticle(org.bukkit.Particle.SNOWFLAKE, victim.getLocation(),
                    15, 0.3, 0.4, 0.3, 0.02);
            w.playSound(victim.getLocation(), org.bukkit.Sound.BLOCK_GLASS_BREAK, 0.5f, 1.4f);
        }

        // ── Spectral Core: 10% chance to evade incoming projectiles
        if ("spectral_core".equals(c) && event.getDamager() instanceof Projectile
                && Math.random() < vBase(victim, c, 0.1)) {
            event.setCancelled(true);
            w.spawnParticle(org.bukkit.Particle.REVERSE_PORTAL, victim.getLocation(),
                    20, 0.3, 0.5, 0.3, 0.02);
            w.playSound(victim.getLocation(), org.bukkit.Sound.BLOCK_GLASS_BREAK, 0.6f, 0.6f);
            return;
        }

        // ── Phase Step: 15/20/25% chance to blink away from the attacker
        //    and gain 1s of negative-effect immunity
        if ("phase_step".equals(b) && Math.random() < vTiered(victim, b, 0.15, 0.2, 0.25)) {
            // Immunity starts whenever the roll succeeds, even if the damager is not a living
            // entity and no teleport happens. onPotionEffectApply reads this expiry.
            phaseStepImmuneUntil.put(victim.getUniqueId(), System.currentTimeMillis() + 1000);
            if (event.getDamager() instanceof LivingEntity attacker) {
                // The vector points from the attacker to the victim. When both stand at the same
                // spot it is zero-length and falls back to +X.
                Vector away = victim.getLocation().subtract(attacker.getLocation()).toVector();
                if (away.lengthSquared() > 0) away.normalize();
                else away = new Vector(1, 0, 0);
                // Moves the victim 3 blocks along the normalized direction, then flattens Y.
                // Example: attacker at (0,64,0) and victim at (1,65,0) give a direction of about
                // (0.707,0.707,0); the destination x is about 3.12 and y is reset to 65, so a
                // vertical offset shortens the horizontal move.
                org.bukkit.Location dest = victim.getLocation().add(away.multiply(3));
                dest.setY(victim.getLocation().getY());
                victim.teleport(dest);
            }
            // The effects play at the victim's location after the teleport.
            w.spawnParticle(org.bukkit.Particle.PORTAL, victim.getLocation(),
                    20, 0.3, 0.6, 0.3, 0.05);
            w.playSound(victim.getLocation(), org.bukkit.Sound.ENTITY_ENDERMAN_TELEPORT, 0.5f, 1.2f);
        }

        // ── Molten Legguards: chance to ignite attacker
        if ("molten_legguards".equals(l) && event.getDamager() instanceof LivingEntity attacker
                && Math.random() < vNegationChance(victim, "molten_legguards")) {
            // Math.max keeps any longer fire already burning; 60 ticks is 3 seconds.
            attacker.setFireTicks(Math.max(attacker.getFireTicks(), 60));
            w.spawnParticle(org.bukkit.Particle.FLAME, attacker.getLocation(),
                    12, 0.3, 0.5, 0.3, 0.02);
            w.playSound(victim.getLocation(), org.bukkit.Sound.ITEM_FIRECHARGE_USE, 0.5f, 1.2f);
        }

        // ── Dragonhide Ward set: hit by a boss → Strength (10-second cooldown) ──
        if (event.getDamager() instanceof LivingEntity attacker && isBossTarget(attacker)
                && wearsSet(h, c, l, b, "keen_eye", "dragonhide_ward", "steady_footing", "hunters_stride")
                && pulseReady(victim, "set_dragonhide", 10_000)) {
            // A duration in seconds from vSetBase is converted to ticks; 8.0 seconds becomes 160
            // ticks of Strength I.
            double strDurationSeconds = vSetBase(victim, 8.0, "keen_eye", "dragonhide_ward", "steady_footing", "hunters_stride");
            victim.addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH,
                    (int) Math.round(strDurationSeconds * 20), 0));
            w.spawnParticle(org.bukkit.Particle.FLAME, victim.getLocation(), 15, 0.3, 0.5, 0.3, 0.02);
            w.playSound(victim.getLocation(), org.bukkit.Sound.ITEM_FIRECHARGE_USE, 0.6f, 1.2f);
        }

        // ── Adamant Legs: thorns reflection on every hit from a living attacker ───────────────
        if ("adamant_legs".equals(l) && event.getDamager() instanceof LivingEntity thornAttacker) {
            // The reflected amount does not depend on the incoming damage and has no cooldown, so
            // every hit from a living attacker triggers it.
            double reflect = vBase(victim, "adamant_legs", 1.0);
            thornAttacker.damage(reflect);
            w.spawnParticle(org.bukkit.Particle.CRIT, thornAttacker.getLocation(),
                    8, 0.2, 0.3, 0.2, 0.02);
        }

        // ── Ambush bonus ──────────────────────────────
        // A player or deviant attacker consumes its stealth grace window; if it was still
        // open and the attacker wears the shadow set, the hit deals bonus damage.
        if (event.getDamager() instanceof LivingEntity attacker
                && (attacker instanceof Player || DeviantEntityListener.isDeviantEntityStatic(attacker))) {
            // remove consumes the window whether or not it has expired, so an expired window is
            // discarded on the attacker's next hit.
            Long graceUntil = stealthGraceUntil.remove(attacker.getUniqueId());
            if (graceUntil != null && graceUntil > System.currentTimeMillis()) {
                // The set check uses the attacker's gear, not the victim's.
                if (wearsSet(attacker, "shadow_veil", "umbral_guard", "silent_step", "shadow_dash")) {
                    // The bonus is added after the victim's reductions above, so it is not shrunk
                    // by them. Example: 8 reduced damage plus 6.0 gives 14.
                    event.setDamage(event.getDamage() + vSetBase(attacker, 6.0, "shadow_veil", "umbral_guard", "silent_step", "shadow_dash"));
                    w.spawnParticle(org.bukkit.Particle.SQUID_INK, victim.getLocation(),
                            20, 0.3, 0.5, 0.3, 0.02);
                    w.playSound(victim.getLocation(), org.bukkit.Sound.ENTITY_PLAYER_ATTACK_CRIT, 1f, 1f);
                }
            }
        }
    }

    // ── Potion effect negation ────────────────────────────────────────────────

    @EventHandler
    public void onPotionEffectApply(org.bukkit.event.entity.EntityPotionEffectEvent event) {
        // Only newly added effects are considered; changed or cleared effects pass through
        // untouched.
        if (event.getAction() != org.bukkit.event.entity.EntityPotionEffectEvent.Action.ADDED) return;
        if (!(event.getEntity() instanceof Player player)) return;
        if (event.getNewEffect() == null) return;
        PotionEffectType type = event.getNewEffect().getType();

        // Phase Step negative effect immunity
        Long immuneUntil = phaseStepImmuneUntil.get(player.getUniqueId());
        // Immunity blocks only types that isNegative accepts, and returns before any gear roll.
        if (immuneUntil != null && immuneUntil > System.currentTimeMillis() && isNegative(type)) {
            event.setCancelled(true);
            return;
        }

        // A player wears only one helmet and one pair of leggings, so for a given effect type at
        // most one helmet check and one leggings check can match.
        String h = helm(player), l = legs(player);
        World w = player.getWorld();
        org.bukkit.Location loc = player.getLocation().add(0, 1, 0);

        // Iron Will: Blindness negation (helmet)
        if ("iron_will".equals(h) && type == PotionEffectType.BLINDNESS
                && Math.random() < vNegationChance(player, "iron_will")) {
            // There is no return after cancelling, so a matching leggings check can still roll and
            // replay its effects; the event simply stays cancelled.
            event.setCancelled(true);
            w.spawnParticle(org.bukkit.Particle.CRIT, loc, 10, 0.3, 0.3, 0.3, 0.02);
            w.playSound(loc, org.bukkit.Sound.ITEM_SHIELD_BLOCK, 0.5f, 1.2f);
        }

        // Grim Stability: Slowness negation (legs)
        if ("grim_stability".equals(l) && type == PotionEffectType.SLOWNESS
                && Math.random() < vNegationChance(player, "grim_stability")) {
            event.setCancelled(true);
            w.spawnParticle(org.bukkit.Particle.CLOUD, loc, 10, 0.3, 0.1, 0.3, 0.01);
            w.playSound(loc, org.bukkit.Sound.BLOCK_STONE_STEP, 0.6f, 0.8f);
        }

        // Blessed Guard: Poison/Wither negation (legs)
        if ("blessed_guard".equals(l)
                && (type == PotionEffectType.POISON || type == PotionEffectType.WITHER)
                && Math.random() < vNegationChance(player, "blessed_guard")) {
            event.setCancelled(true);
            w.spawnParticle(org.bukkit.Particle.END_ROD, loc, 12, 0.3, 0.5, 0.3, 0.02);
            w.playSound(loc, org.bukkit.Sound.BLOCK_AMETHYST_BLOCK_CHIME, 0.6f, 1.3f);
        }

        // Clear Mind: Blindness/Nausea negation (helmet, mutually exclusive with iron_will)
        if ("clear_mind".equals(h)
                && (type == PotionEffectType.BLINDNESS || type == PotionEffectType.NAUSEA)
                && Math.random() < vNegationChance(player, "clear_mind")) {
            // clear_mind and iron_will share the helmet slot, so at most one of them is ever
            // checked for Blindness.
            event.setCancelled(true);
            w.spawnParticle(org.bukkit.Particle.ENCHANT, loc, 15, 0.3, 0.4, 0.3, 0.02);
            w.playSound(loc, org.bukkit.Sound.BLOCK_ENCHANTMENT_TABLE_USE, 0.4f, 1.5f);
        }

        // Arcane Legs: Slowness/Weakness negation (legs)
        if ("arcane_legs".equals(l)
                && (type == PotionEffectType.SLOWNESS || type == PotionEffectType.WEAKNESS)
                && Math.random() < vNegationChance(player, "arcane_legs")) {
            // arcane_legs and grim_stability share the leggings slot, so only one of them can
            // respond to Slowness.
            event.setCancelled(true);
            w.spawnParticle(org.bukkit.Particle.WITCH, loc, 12, 0.3, 0.4, 0.3, 0.02);
            w.playSound(loc, org.bukkit.Sound.BLOCK_AMETHYST_BLOCK_CHIME, 0.5f, 1.6f);
        }

        // Adamant Will: Weakness/Mining Fatigue negation (helmet)
        if ("adamant_will".equals(h)
                && (type == PotionEffectType.WEAKNESS || type == PotionEffectType.MINING_FATIGUE)
                && Math.random() < vNegationChance(player, "adamant_will")) {
            // adamant_will covers Weakness from the helmet slot, so it can roll alongside
            // arcane_legs on the same Weakness event.
            event.setCancelled(true);
            w.spawnParticle(org.bukkit.Particle.CRIT, loc, 15, 0.3, 0.4, 0.3, 0.02);
            w.playSound(loc, org.bukkit.Sound.BLOCK_NETHERITE_BLOCK_HIT, 0.5f, 1.2f);
        }
    }

    /**
     * Final damage as seen at LOWEST priority, taken before listeners at higher priorities change
     * it, so the debug report can compare it with the value seen later.
     */
    // Per-player snapshots for fall damage diagnostics.
    private final Map<UUID, Double> fallDebugLowestSnapshot = new HashMap<>();
    private final Map<UUID, Double> fallDebugHealthBefore   = new HashMap<>();

    /*
     * Applies gear-based effects to damage events for players and other living entities. A
     * lowest-priority fall handler records damage and health snapshots for players with fall debugging
     * on. The generic handler later drains those snapshots, so the two handlers share state through
     * UUID-keyed maps. A sunder handler scales damage by a victim's unexpired stacks. The generic
     * handler reads the player's helmet, leggings and boots IDs once, then checks a fixed order of
     * cancel and buff rules. Any rule that cancels the event returns early, so the rules after it
     * never run for that hit.
     */
    static {
        // Set.of returns an immutable set, so the IDs are copied into a mutable HashSet before the
        // melee IDs are added, and the result is then wrapped read-only.
        Set<String> ids = new HashSet<>(RANGED_DRAW_GEAR_IDS);
        ids.add("mythic_blade");
        ids.add("creation_weaver");
        ids.add("flamatic_katana");
        ids.add("ztbow_yamato");
        CHARGE_RELEVANT_MAINHAND_GEAR_IDS = Collections.unmodifiableSet(ids);
    }

    /* ── Entity types that count as undead for excalibur ── */
    private static final Set<EntityType> UNDEAD_TYPES = Set.of(
            EntityType.ZOMBIE, EntityType.ZOMBIE_VILLAGER, EntityType.HUSK, EntityType.DROWNED,
            EntityType.ZOMBIFIED_PIGLIN, EntityType.SKELETON, EntityType.STRAY,
            EntityType.WITHER_SKELETON, EntityType.ZOGLIN, EntityType.PHANTOM,
            EntityType.WITHER, EntityType.SKELETON_HORSE, EntityType.ZOMBIE_HORSE
    );
    private static final Set<EntityType> NEUTRAL_MOB_TYPES = Set.of(
            EntityType.PIGLIN, EntityType.ZOMBIFIED_PIGLIN, EntityType.WOLF,
            EntityType.POLAR_BEAR, EntityType.PANDA, EntityType.BEE,
            EntityType.IRON_GOLEM, EntityType.LLAMA, EntityType.TRADER_LLAMA,
            EntityType.DOLPHIN, EntityType.GOAT, EntityType.ENDERMAN
    );
    private static final Set<String> RIGHT_CLICK_ACTIVATED_SWORDS = Set.of(
            "dark_blade", "dragon_slaying_blade", "creation_splitter", "cyber_katana",
            "ztbow_dante", "ztbow_death_bringer", "ztbow_blue_rose", "murasama", "ztbow_bloodthirst"
    );
    /**
     * The set of potion effect types that isNegative checks.
     */
    private static final Set<PotionEffectType> NEGATIVE_EFFECTS = Set.of(
            PotionEffectType.POISON, PotionEffectType.WITHER, PotionEffectType.SLOWNESS,
            PotionEffectType.WEAKNESS, PotionEffectType.BLINDNESS, PotionEffectType.NAUSEA,
            PotionEffectType.MINING_FATIGUE, PotionEffectType.HUNGER, PotionEffectType.LEVITATION,
            PotionEffectType.UNLUCK, PotionEffectType.BAD_OMEN, PotionEffectType.DARKNESS
    );

    /**
     * LOWEST priority makes Bukkit call this before the normal-priority generic handler, which
     * drains both snapshots for the same fall.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onFallDamageLowestSnapshot(EntityDamageEvent event) {
        if (event.getCause() != EntityDamageEvent.DamageCause.FALL) return;
        if (!(event.getEntity() instanceof Player player)) return;
        if (!FallDebugManager.isEnabled(player.getUniqueId())) return;

        // Both snapshots are keyed by player UUID and are written only while fall debugging is
        // enabled for that player.
        fallDebugLowestSnapshot.put(player.getUniqueId(), event.getFinalDamage());
        fallDebugHealthBefore.put(player.getUniqueId(), player.getHealth());
    }

    @EventHandler
    public void onSunderDamageAmp(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof LivingEntity victim)) return;
        java.util.List<Long> stacks = sunderStacks.get(victim.getUniqueId());
        if (stacks == null || stacks.isEmpty()) return;

        // Expired stacks are pruned only here, when the victim takes damage, not on a timer.
        long now = System.currentTimeMillis();
        stacks.removeIf(exp -> exp <= now);
        // Once the last stack expires, both maps drop the victim, so later hits return at the null
        // check.
        if (stacks.isEmpty()) {
            sunderStacks.remove(victim.getUniqueId());
            sunderPercentPerStack.remove(victim.getUniqueId());
            return;
        }
        // The bonus is linear in stack count: with 8.0 percent per stack and 3 live stacks, damage
        // 10 becomes 10 × 1.24 = 12.4.
        double perStack = sunderPercentPerStack.getOrDefault(victim.getUniqueId(), 8.0);
        event.setDamage(event.getDamage() * (1.0 + (perStack * stacks.size()) / 100.0));
    }

    // ── EntityDamageEvent — phase step, blast/magic, contact, wards, speed bursts, fall effects ──
    @EventHandler
    public void onEntityDamageGeneric(EntityDamageEvent event) {
        // The three gear IDs are read once up front; any of them may be null, and the string
        // checks below put the literal first so a null ID simply fails to match.
        if (!(event.getEntity() instanceof Player player)) return;
        String h = helm(player);
        String l = legs(player);
        String b = boots(player);

        // Phase Step — cancel all damage while the immunity window has not yet expired.
        Long phaseImmuneUntil = phaseStepImmuneUntil.get(player.getUniqueId());
        // The immunity check comes first, so no other gear effect fires while the window is open;
        // the expiry must be strictly in the future.
        if (phaseImmuneUntil != null && phaseImmuneUntil > System.currentTimeMillis()) {
            event.setCancelled(true);
            return;
        }

        // Thrown potions reach this handler as entity damage, so they are matched by damager type
        // in addition to the MAGIC cause.
        boolean isBlastOrMagicDamage =
                event.getCause() == EntityDamageEvent.DamageCause.ENTITY_EXPLOSION
                || event.getCause() == EntityDamageEvent.DamageCause.BLOCK_EXPLOSION
                || event.getCause() == EntityDamageEvent.DamageCause.MAGIC
                || (event instanceof EntityDamageByEntityEvent byEntity
                        && byEntity.getDamager() instanceof ThrownPotion);
        if (isBlastOrMagicDamage && "warlords_focus".equals(h)
                && Math.random() < vNegationChance(player, "warlords_focus")) {
            event.setCancelled(true);
            player.getWorld().spawnParticle(Particle.END_ROD, player.getLocation().add(0, 1, 0), 15, 0.3, 0.5, 0.3, 0.02);
            player.getWorld().playSound(player.getLocation(), Sound.ITEM_SHIELD_BLOCK, 0.6f, 0.8f);
            return;
        }

        // Only contact damage (for example cactus or berry bushes) and thorns count for
        // thicket_legs.
        boolean isThicketImmuneDamage = switch (event.getCause()) {
            case CONTACT,
                 THORNS -> true;
            default -> false;
        };
        if (isThicketImmuneDamage && "thicket_legs".equals(l)) {
            event.setCancelled(true);
            player.getWorld().spawnParticle(Particle.HAPPY_VILLAGER, player.getLocation(), 8, 0.3, 0.4, 0.3, 0.02);
            return;
        }

        // This rule never cancels the hit and falls through to the rules below. It fires only when
        // the hit leaves the player alive at 20% of max health or less. For example, max 20,
        // health 6 and final damage 3 leave 3, which is at most 4. The grace pulse and the chance
        // roll must also pass.
        if ("halo_sight".equals(h)) {
            double maxHealth        = player.getAttribute(Attribute.MAX_HEALTH).getValue();
            double healthAfter = player.getHealth() - event.getFinalDamage();
            if (healthAfter > 0 && healthAfter <= maxHealth * 0.20
                    && pulseReady(player, "halo_sight_grace", 30_000L)
                    && Math.random() < vNegationChance(player, "halo_sight")) {
                // 100 ticks is 5 seconds at 20 ticks per second; amplifier 1 is Resistance II.
                player.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, 100, 1));
                giveAbsorption(player, vBase(player, "halo_sight", 4.0), 100);
                player.getWorld().spawnParticle(Particle.END_ROD, player.getLocation().add(0, 1, 0), 25, 0.4, 0.6, 0.4, 0.03);
                player.getWorld().playSound(player.getLocation(), Sound.ITEM_TOTEM_USE, 0.6f, 1.4f);
            }
        }

        // The burst is not added while any Speed effect is active, so it never overwrites or
        // refreshes an existing one. It runs on every hit, including hits that a later ward rule
        // cancels.
        boolean grantsSpeedBurst = "swift_legs".equals(l) || "cinder_step".equals(b);
        if (grantsSpeedBurst && player.getPotionEffect(PotionEffectType.SPEED) == null) {
            // When both pieces match, swift_legs decides the tier lookup.
            String speedGearId = "swift_legs".equals(l) ? l : b;
            // Seconds are turned into ticks; for example, a 7.0 second tier becomes 140 ticks of
            // Speed I.
            double durationSeconds = vTiered(player, speedGearId, 4.0, 7.0, 10.0);
            player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED,
                    (int) Math.round(durationSeconds * 20), 0));
            player.getWorld().spawnParticle(Particle.CLOUD, player.getLocation(), 10, 0.3, 0.3, 0.3, 0.02);
            player.getWorld().playSound(player.getLocation(), Sound.ENTITY_PLAYER_ATTACK_SWEEP, 0.4f, 1.4f);
        }

        if (event.getCause() == EntityDamageEvent.DamageCause.POISON && "poison_ward".equals(helm(player))
                && Math.random() < vNegationChance(player, "poison_ward")) {
            event.setCancelled(true);
            player.removePotionEffect(PotionEffectType.POISON);
            double regenSeconds = vRegenDuration(player, "poison_ward");
            player.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION,
                    (int) Math.round(regenSeconds * 20), 0));
            player.getWorld().spawnParticle(Particle.HAPPY_VILLAGER, player.getLocation().add(0, 1, 0), 12, 0.3, 0.4, 0.3, 0.02);
            player.getWorld().playSound(player.getLocation(), Sound.ENTITY_GENERIC_DRINK, 0.5f, 1.3f);
            return;
        }

        if (event.getCause() == EntityDamageEvent.DamageCause.WITHER && "mind_ward".equals(h)
                && Math.random() < vNegationChance(player, "mind_ward")) {
            event.setCancelled(true);
            player.removePotionEffect(PotionEffectType.WITHER);
            player.getWorld().spawnParticle(Particle.PORTAL, player.getLocation().add(0, 1, 0), 15, 0.3, 0.5, 0.3, 0.03);
            player.getWorld().playSound(player.getLocation(), Sound.ENTITY_ENDERMAN_AMBIENT, 0.4f, 1.3f);
            return;
        }

        if (event.getCause() == EntityDamageEvent.DamageCause.FALL) {
            double fallDistance        = player.getFallDistance();
            double baseDamage   = event.getDamage();
            double preNegationDamage = event.getFinalDamage();

            // A switch on a null String throws, so a missing boots ID is mapped to an empty
            // string, which falls to the default case.
            boolean eligible = switch (b != null ? b : "") {
                case "silent_paws", "grace_step", "featherfall" -> true;
                // leaf_step qualifies only when the block under the player has a material name
                // containing GRASS or LEAVES, such as GRASS_BLOCK or OAK_LEAVES.
                case "leaf_step" -> player.getLocation().subtract(0, 1, 0).getBlock().getType().name().contains("GRASS")
                        || player.getLocation().subtract(0, 1, 0).getBlock().getType().name().contains("LEAVES");
                default -> false;
            };
            // The chance, roll and outcome are kept in separate variables so the debug report can
            // show each of them.
            double procChance = eligible ? vNegationChance(player, b) : 0.0;
            double roll       = Math.random();
            boolean procced   = eligible && roll < procChance;
            if (procced) {
                event.setCancelled(true);
                player.getWorld().spawnParticle(Particle.CLOUD, player.getLocation(), 10, 0.3, 0.1, 0.3, 0.01);
            }

            // Slow Falling is 40 ticks (2 seconds) and needs only grace_step plus sneaking,
            // whether or not the negation roll succeeded.
            boolean graceSlowFall = "grace_step".equals(b) && player.isSneaking();
            if (graceSlowFall)
                player.addPotionEffect(new PotionEffect(PotionEffectType.SLOW_FALLING, 40, 0));

            // The boots effects below still run when the fall damage was cancelled.
            if ("earthshaker_step".equals(b)) {
                double radius    = vBase(player, b, 3.0);
                double aoeDamage = vBase(player, b, 4.0);
                // The scan is a box with half-size radius on each axis, not a sphere, and it skips
                // deviant entities.
                for (Entity nearby : player.getNearbyEntities(radius, radius, radius)) {
                    if (nearby instanceof LivingEntity target
                            && target != player
                            && !DeviantEntityListener.isDeviantEntityStatic(target)) {
                        dealSkillDamage(player, target, aoeDamage);
                        Vector kb = target.getLocation().subtract(player.getLocation()).toVector();
                        // Normalizing a zero-length vector would give NaN, so a target standing
                        // exactly on the player gets a fixed +Z direction instead.
                        if (kb.lengthSquared() > 0) kb.normalize(); else kb = new Vector(0, 0, 1);
                        // The Y value is replaced after normalizing, then the vector is scaled.
                        // For example, direction (1, 0, 0) becomes (1, 0.3, 0) and then (1.2,
                        // 0.36, 0).
                        BossSkillTargetUtils.applyAbsoluteKnockback(target, kb.setY(0.3).multiply(1.2), true);
                    }
                }
                player.getWorld().spawnParticle(Particle.EXPLOSION, player.getLocation(), 1);
                player.getWorld().spawnParticle(Particle.BLOCK, player.getLocation(), 30, radius / 2, 0.2, radius / 2, 0.0, Material.STONE.createBlockData());
                player.getWorld().playSound(player.getLocation(), Sound.ENTITY_GENERIC_EXPLODE, 0.6f, 1.2f);
            }

            if ("leaf_step".equals(b)) {
                player.addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH, 100, 0));
                player.getWorld().spawnParticle(Particle.HAPPY_VILLAGER, player.getLocation(), 10, 0.3, 0.2, 0.3, 0.01);
            }

            if ("glide_step".equals(b) && player.getPotionEffect(PotionEffectType.SPEED) == null) {
                double glideSpeedSeconds = vTiered(player, b, 3.0, 6.0, 9.0);
                player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED,
                        (int) Math.round(glideSpeedSeconds * 20), 0));
                player.getWorld().spawnParticle(Particle.SPLASH, player.getLocation(), 10, 0.3, 0.2, 0.3, 0.02);
            }

            if (FallDebugManager.isEnabled(player.getUniqueId())) {
                // Drain the LOWEST snapshot so it doesn't leak into the next fall.
                Double lowestSnapshot = fallDebugLowestSnapshot.remove(player.getUniqueId());

                // This reports the values captured before the negation roll, together with the
                // LOWEST-priority snapshot, which may be null if that handler did not record one.
                sendFallDebug(player, event, b, fallDistance, baseDamage, preNegationDamage,
                        lowestSnapshot, eligible, procChance, roll, procced, graceSlowFall);

                // Drain the health-before snapshot and report the actual health change one tick later.
                Double healthBefore = fallDebugHealthBefore.remove(player.getUniqueId());
                if (healthBefore != null) {
                    final double hb = healthBefore;
                    // runTask runs on the next server tick, after the damage has been applied, so
                    // the health difference shows what was really lost.
                    plugin.getServer().getScheduler().runTask(plugin, () -> {
                        // The player may log out before the task runs, so the report is skipped
                        // then.
                        if (!player.isOnline()) return;
                        // The loss is clamped at zero, so healing during that tick shows as 0 and
                        // never as a negative number.
                        double actualLost = Math.max(0, hb - player.getHealth());
                        String msg = ChatColor.GOLD + "[FallDebug] "
                                   + ChatColor.YELLOW + "Actual health lost (ground truth, 1 tick later): "
                                   + ChatColor.WHITE  + String.format("%.2f", actualLost);
                        player.sendMessage(msg);
                        plugin.getLogger().info("[FallDebug] " + player.getName() + " ground truth: " + ChatColor.stripColor(msg));
                    });
                }
            }
            // Every fall ends here, so the adamant_step rule below applies only to other damage
            // causes.
            return;
        }

        // Only direct entity attacks count for adamant_step; projectiles and explosions do not.
        if ("adamant_step".equals(b)
                && event.getCause() == EntityDamageEvent.DamageCause.ENTITY_ATTACK
                && Math.random() < vNegationChance(player, b)) {
            event.setCancelled(true);
            player.getWorld().spawnParticle(Particle.CLOUD, player.getLocation(), 20, 0.6, 0.2, 0.6, 0.02);
        }
    }

    /*
     * Reacts to what players and Deviants wear: a death handler rewards the killer's gear, a targeting
     * handler hides Silent Paws wearers from distant mobs, and a fall-damage report helper explains
     * how a fall hit was computed. The gear ids come from the helm and boots helpers. Set checks and
     * values come from wearsSet, vBase and vSetBase. The soulStacks map is the only state the handlers
     * share, and each dead entity's entry is removed on death. The report helper only formats values
     * its caller has already computed; it changes nothing in the event.
     */

    /**
     * Builds one report, sends every line to the player in colour, and logs the colour-stripped
     * copy as a single console block. A null lowestSnapshot means no earlier reading exists, and
     * procced alone decides whether the final damage shows as zero.
     */
    private void sendFallDebug(Player player, EntityDamageEvent event, String bootsGearId,
                               double fallDistance, double baseDamage, double preNegationDamage,
                               Double lowestSnapshot, boolean eligible, double procChance,
                               double roll, boolean procced, boolean graceSlowFall) {
        ItemStack bootsItem = equipment(player).getBoots();
        // Uses the display name when the boots have one, otherwise the material name; "none" when
        // no boots are worn.
        String bootsName = bootsItem == null ? "none"
                : (bootsItem.hasItemMeta() && bootsItem.getItemMeta().hasDisplayName()
                ? bootsItem.getItemMeta().getDisplayName()
                : bootsItem.getType().name());
        // Each enchantment appears as its key path plus level, for example "feather_falling 4",
        // joined with commas.
        String enchants = bootsItem == null || bootsItem.getEnchantments().isEmpty() ? "none"
                : bootsItem.getEnchantments().entrySet().stream()
                .map(e -> e.getKey().getKey().getKey() + " " + e.getValue())
                .collect(java.util.stream.Collectors.joining(", "));

        // ---- Feather Falling pipeline diagnostics ----
        String bypassesEnchantsLine;
        // Catches Throwable so that a damage source or tag the server cannot read turns into a
        // "could not read" note naming the exception class, instead of aborting the whole report.
        try {
            DamageType damageType = event.getDamageSource().getDamageType();
            boolean bypasses = DamageTypeTags.BYPASSES_ENCHANTMENTS.isTagged(damageType);
            bypassesEnchantsLine = damageType.getKey() + " bypasses_enchantments=" + bypasses;
        } catch (Throwable t) {
            bypassesEnchantsLine = "could not read (" + t.getClass().getSimpleName() + ")";
        }
        String activeSlotsLine;
        try {
            // Reports whether any of Feather Falling's active slot groups accepts the FEET slot,
            // alongside the raw group set.
            Set<EquipmentSlotGroup> activeGroups = Enchantment.FEATHER_FALLING.getActiveSlotGroups();
            boolean feetActive = activeGroups.stream().anyMatch(g -> g.test(EquipmentSlot.FEET));
            activeSlotsLine = "feet_active=" + feetActive + " (groups: " + activeGroups + ")";
        } catch (Throwable t) {
            activeSlotsLine = "could not read (" + t.getClass().getSimpleName() + ")";
        }

        StringBuilder modifierBreakdown = new StringBuilder();
        // BASE is skipped because raw base damage has its own line; modifiers that don't apply or
        // are exactly zero are skipped too. If only ARMOR applies at -1.5, the result reads
        // "ARMOR=-1.50"; with nothing left it reads "none".
        for (EntityDamageEvent.DamageModifier mod : EntityDamageEvent.DamageModifier.values()) {
            if (mod == EntityDamageEvent.DamageModifier.BASE) continue;
            if (!event.isApplicable(mod)) continue;
            double val = event.getDamage(mod);
            if (val == 0.0) continue;
            if (modifierBreakdown.length() > 0) modifierBreakdown.append(", ");
            modifierBreakdown.append(mod.name()).append("=").append(String.format("%.2f", val));
        }
        if (modifierBreakdown.length() == 0) modifierBreakdown.append("none");

        List<String> lines = new ArrayList<>();
        lines.add(ChatColor.GOLD + "[FallDebug] " +
                ChatColor.YELLOW + "Boots: " + ChatColor.WHITE + bootsName +
                ChatColor.YELLOW + " (RPG: " + ChatColor.WHITE + (bootsGearId == null ? "none" : bootsGearId) +
                ChatColor.YELLOW + ")");
        lines.add(ChatColor.YELLOW + "Enchants: " + ChatColor.WHITE + enchants);
        lines.add(ChatColor.YELLOW + "Fall distance: " + ChatColor.WHITE + String.format("%.2f", fallDistance) +
                ChatColor.YELLOW + " | Raw base damage: " + ChatColor.WHITE + String.format("%.2f", baseDamage));
        lines.add(ChatColor.YELLOW + "Vanilla modifiers (incl. Feather Falling): " + ChatColor.WHITE + modifierBreakdown +
                ChatColor.YELLOW + " -> damage after vanilla calc: " + ChatColor.WHITE + String.format("%.2f", preNegationDamage));
        lines.add(ChatColor.YELLOW + "Damage type tag check: " + ChatColor.WHITE + bypassesEnchantsLine);
        lines.add(ChatColor.YELLOW + "Feather Falling active-slot check: " + ChatColor.WHITE + activeSlotsLine);
        if (lowestSnapshot == null) {
            lines.add(ChatColor.YELLOW + "LOWEST-priority snapshot: " + ChatColor.WHITE +
                    "unavailable (debug was enabled mid-fall)");
        } else if (Math.abs(lowestSnapshot - preNegationDamage) < 0.001) {
            lines.add(ChatColor.YELLOW + "LOWEST-priority snapshot: " + ChatColor.WHITE +
                    String.format("%.2f", lowestSnapshot) + ChatColor.YELLOW + " (unchanged by the time Riftforged's NORMAL handler ran)");
        } else {
            lines.add(ChatColor.RED + "LOWEST-priority snapshot: " + ChatColor.WHITE +
                    String.format("%.2f", lowestSnapshot) + ChatColor.RED + " -> changed to " + ChatColor.WHITE +
                    String.format("%.2f", preNegationDamage) + ChatColor.RED +
                    " before Riftforged's NORMAL handler ran — another plugin altered fall damage in between");
        }
        // Keeps the handler list's registration order and drops this plugin's entries. A listener
        // from plugin Foo at HIGH priority that ignores cancelled events shows as "Foo/HIGH*".
        String otherPluginListeners = Arrays.stream(EntityDamageEvent.getHandlerList().getRegisteredListeners())
                .filter(rl -> rl.getPlugin() != plugin)
                .map(rl -> rl.getPlugin().getName() + "/" + rl.getPriority() + (rl.isIgnoringCancelled() ? "*" : ""))
                .collect(java.util.stream.Collectors.joining(" -> "));
        lines.add(ChatColor.YELLOW + "Other plugins' EntityDamageEvent listeners (call order, * = ignores cancelled): " +
                ChatColor.WHITE + (otherPluginListeners.isEmpty() ? "none" : otherPluginListeners));

        // The chance is printed as a percentage, so 0.25 shows as "25.0%". The roll is printed to
        // three decimals so it can be compared with that chance.
        if (eligible) {
            lines.add(ChatColor.YELLOW + "RPG negation: " + ChatColor.WHITE +
                    "eligible, chance " + String.format("%.1f%%", procChance * 100) +
                    ", rolled " + String.format("%.3f", roll) +
                    " -> " + (procced ? ChatColor.GREEN + "SUCCESS (damage cancelled)" : ChatColor.RED + "failed"));
        } else {
            lines.add(ChatColor.YELLOW + "RPG negation: " + ChatColor.WHITE + "not eligible (no matching boots/condition)");
        }
        if (graceSlowFall) {
            lines.add(ChatColor.YELLOW + "Grace Step: " + ChatColor.WHITE + "sneaking -> applied 2s Slow Falling");
        }

        // When the negation procced, the final damage is shown as 0.00; otherwise it is the damage
        // left after the vanilla calculation.
        lines.add(ChatColor.YELLOW + "Final damage: " + ChatColor.WHITE + String.format("%.2f", procced ? 0.0 : preNegationDamage));

        StringBuilder consoleBlock = new StringBuilder("[FallDebug] " + player.getName() + "\n");
        for (String line : lines) {
            player.sendMessage(line);
            consoleBlock.append("  ").append(ChatColor.stripColor(line)).append('\n');
        }
        plugin.getLogger().info(consoleBlock.toString());
    }

    private void giveOrDrop(Player player, ItemStack item) {
        // addItem returns the portions that did not fit, keyed by argument index. Dropping each
        // one at the player's feet means a full inventory never loses the reward.
        Map<Integer, ItemStack> leftovers = player.getInventory().addItem(item);
        for (ItemStack leftover : leftovers.values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), leftover);
        }
    }

    // Fires when any entity dies: drops the dead entity's soul stacks, then handles Gilded Greed's
    // gold drop and the armor-set absorption for the killer. The killer wielding the gear is the
    // player killer or, when there is none, a Deviant that dealt the last damage.
    @EventHandler
    public void onEntityDeath(EntityDeathEvent event) {
        LivingEntity dead = event.getEntity();
        // drop soul stacks for the dead entity itself
        soulStacks.remove(dead.getUniqueId());

        // getKiller only yields a player, so a Deviant kill needs the fallback below.
        Player killer = dead.getKiller();
        LivingEntity killerWielder = killer;
        boolean killerIsDeviant = false;
        // The Deviant fallback is tried only when there is no player killer, and only if the last
        // damage came from a living entity that is a Deviant.
        if (killerWielder == null
                && dead.getLastDamageCause() instanceof EntityDamageByEntityEvent lastDmg
                && lastDmg.getDamager() instanceof LivingEntity le
                && DeviantEntityListener.isDeviantEntityStatic(le)) {
            killerWielder = le;
            killerIsDeviant = true;
        }
        // Deaths from the environment, or from non-Deviant mobs, get no gear effects; the
        // soul-stack cleanup above has already run for them.
        if (killerWielder == null) return;

        // The gold drop goes to a player: for a Deviant killer that is its master, if online.
        Player rewardPlayer;
        if (killerIsDeviant) {
            // A missing master, or one who is offline, leaves rewardPlayer null. That skips the
            // gold drop, but the set absorption below still applies to the Deviant.
            UUID ownerId = DeviantRpgCombatListener.getMasterFor(killerWielder.getUniqueId());
            rewardPlayer = ownerId != null ? Bukkit.getPlayer(ownerId) : null;
        } else {
            rewardPlayer = killer;
        }

        String h = helm(killerWielder);
        // Math.random() is below the vBase value for base 0.01 with roughly that probability. The
        // gold drop also requires a player to receive it.
        if ("gilded_greed".equals(h) && rewardPlayer != null && Math.random() < vBase(killerWielder, h, 0.01)) {
            // The nugget count is rounded and kept at one or more. A value of 4.6 gives 5 nuggets,
            // and 0.3 rounds to 0 and is raised to 1.
            giveOrDrop(rewardPlayer, new ItemStack(Material.GOLD_NUGGET, (int) Math.max(1, Math.round(vBase(killerWielder, h, 5)))));
            killerWielder.getWorld().spawnParticle(Particle.HAPPY_VILLAGER, dead.getLocation(), 10, 0.3, 0.5, 0.3, 0);
            killerWielder.getWorld().playSound(dead.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.6f, 1.0f);
        }

        // All four set ids must pass wearsSet. The same four ids are passed to vSetBase, with base
        // 2.0, to size the absorption granted.
        if (wearsSet(killerWielder, "warlords_focus", "petravein_regen", "bulwark_stance", "earthshaker_step")) {
            giveAbsorption(killerWielder, vSetBase(killerWielder, 2.0, "warlords_focus", "petravein_regen", "bulwark_stance", "earthshaker_step"), 200);
            killerWielder.getWorld().spawnParticle(Particle.TOTEM_OF_UNDYING, killerWielder.getLocation(), 15, 0.4, 0.6, 0.4, 0.02);
            killerWielder.getWorld().playSound(killerWielder.getLocation(), Sound.ITEM_TOTEM_USE, 0.4f, 1.5f);
        }
    }

    // ============================================================
    // Silent Paws boots: a mob further from the wearer than half its own follow range
    // (16 when the attribute is missing) cannot pick the wearer as a target.
    // ============================================================
    @EventHandler(ignoreCancelled = true)
    public void onSilentPawsTarget(EntityTargetLivingEntityEvent event) {
        // Only targets that are players matter, and only Mob attackers have a follow-range
        // attribute to compare against.
        if (!(event.getTarget() instanceof Player player)) return;
        if (!(event.getEntity() instanceof Mob mob)) return;
        if (!"silent_paws".equals(boots(player))) return;
        AttributeInstance followRangeAttr = mob.getAttribute(Attribute.FOLLOW_RANGE);
        double followRange = followRangeAttr != null ? followRangeAttr.getValue() : 16;
        // With a follow range of 32, a mob more than 16 blocks away is refused the target. With
        // the default of 16, the cutoff is 8 blocks. Closer mobs may still target the wearer.
        if (mob.getLocation().distance(player.getLocation()) > followRange / 2) {
            event.setCancelled(true);
        }
    }
}
