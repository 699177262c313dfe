package github.eremiyuh.riftforged.rifttest;

import github.eremiyuh.riftforged.structureeventsoverworld.OverworldStructureEventConfig;
import github.eremiyuh.riftforged.structureeventsoverworld.OverworldStructureEventRegistry;
import github.eremiyuh.riftforged.structureeventsoverworld.StructureEventCompassGiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.damage.DamageSource;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPortalEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.generator.structure.GeneratedStructure;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.BoundingBox;

/**
 * Hosts the rift mechanic for portal frames inside whitelisted structures. Activating a frame
 * registers it against its enclosing whitelisted structure on {@link OverworldStructureEventRegistry}
 * and opens a rift (possibly rerouted to another known structure) in a freshly reset dynamic-map
 * world. Players then walk into a frame to enter, and combat starts on the first entry.
 *
 * Only one rift can be active at a time: further attempts while one is active are rejected
 * with a message, or pull the player into the already-open rift.
 */
public class RiftDynamicMapFeature implements Listener {

    /**
     * Blocks added to half the larger horizontal extent when computing footprintRadius.
     */
    private static final int FOOTPRINT_PAD = 8;
    /**
     * Blocks of padding above and below the structure box for the rift's Y band, also used in the
     * underground test.
     */
    private static final int INTERIOR_PADDING = 6;

    /* ---- Copy area ---- */
    private static final int AREA_CHUNKS = 10;
    /**
     * The copy area's half-width is 80 blocks (10 chunks / 2 × 16). It is also the maximum
     * horizontal distance a player may be from the anchor when a rift is opened.
     */
    private static final int AREA_HALF_WIDTH_BLOCKS = (AREA_CHUNKS / 2) * 16;

    /** Horizontal half-width (blocks) around the anchor inside which a player stays in the rift. */
    private static final int ABANDON_CHUNKS = 7;
    /**
     * The exit box half-width. It is kept smaller than the 80-block copy area, so players leave
     * the rift before they reach terrain that was not pregenerated.
     */
    private static final int ABANDON_HALF_WIDTH_BLOCKS = 56;
    /** Vertical margin (blocks) around the anchor Y that the rift's Y range always includes. */
    private static final int ANCHOR_Y_MARGIN = 16;
    /** Minimum gap between internal portal-teleports for the same player, so they don't ping-pong. */
    private static final long TRANSITION_DEBOUNCE_MS = 750L;
    /**
     * Cooldown between walk-in-triggered re-open attempts for the same player. Longer than
     * {@link #TRANSITION_DEBOUNCE_MS} because a re-open attempt does real work, not just a cheap teleport.
     */
    private static final long WALK_IN_RETRY_DEBOUNCE_MS = 8_000L;

    /**
     * How far below the ground surface a structure's padded top must sit for it to count as
     * underground (in the overworld).
     */
    private static final int UNDERGROUND_MARGIN_BLOCKS = 12;

    /** Max allowed |anchor Y - player Y| (blocks). Past this the anchor Y is snapped to the player's Y. */
    private static final double MAX_ANCHOR_VERTICAL_DRIFT_BLOCKS = 15.0;

    /** Action-bar countdown shown before a player is teleported into an open rift. */
    private static final int TELEPORT_COUNTDOWN_SECONDS = 10;

    /** Sound played at a structure's anchor when its rift is created. */
    private static final Sound ACTIVE_CREATE_SOUND = Sound.BLOCK_PORTAL_TRIGGER;

    private final JavaPlugin plugin;
    private final OverworldStructureEventConfig eventConfig;
    private final RiftDynamicMapManager manager;
    private RiftDynamicMapState dynamicMapState;
    /** Per-player debounce for walk-in re-open attempts. */
    private final Map<UUID, Long> lastWalkInAttemptAtByPlayer = new HashMap<>();
    /** Per-player pending walk-in teleport countdown tasks, cancellable if they step off the portal. */
    private final Map<UUID, BukkitTask> pendingTeleportCountdowns = new HashMap<>();
    /**
     * Marks a player as on the way to dying from a fatal hit inside the rift — set by the deferred
     * kill in {@link #onFatalDamage} and consumed by {@link #onRiftDeath}, so the real death
     * message can be silenced and replaced with the rift-specific one.
     */
    private final Map<UUID, String> pendingRiftDeathSource = new HashMap<>();

    /**
     * The latest constructed instance, which the static accessors read. Both static accessors
     * return null or false until the constructor has run.
     */
    private static RiftDynamicMapFeature instance;

    public RiftDynamicMapFeature(JavaPlugin plugin, OverworldStructureEventConfig eventConfig) {
        this.plugin = plugin;
        this.eventConfig = eventConfig;
        this.manager = new RiftDynamicMapManager(plugin, eventConfig, this);
        instance = this;
        // Reconciliation runs before listener registration, so stale in-progress records are
        // concluded before any event can open a rift against them.
        reconcileInterruptedRiftsOnStartup();
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    /**
     * Cleans up any record still marked {@code inProgress} from a previous run — meaning a rift
     * was mid-session when the server last shut down without concluding it.
     * Concludes it as failed and puts it on the failure cooldown.
     */
    private void reconcileInterruptedRiftsOnStartup() {
        long now = System.currentTimeMillis();
        for (Map.Entry<OverworldStructureEventRegistry.Key, OverworldStructureEventRegistry.StructureRecord> entry :
                OverworldStructureEventRegistry.allRecords().entrySet()) {
            // Only records left as in-progress are touched. Completed or idle records from the
            // previous run stay as they are.
            if (!entry.getValue().inProgress) continue;
            OverworldStructureEventRegistry.Key key = entry.getKey();
            log("reconcileInterruptedRiftsOnStartup: " + key + " was still marked in-progress at startup (crash or ungraceful shutdown mid-rift) - concluding it as failed.");
            OverworldStructureEventRegistry.concludeEvent(key, false, now,
                    eventConfig.getLevelingLevelUpStartChance(),
                    eventConfig.getLevelingLevelUpChanceDecayPerLevel(),
                    eventConfig.getLevelingLevelUpChanceFloor(),
                    eventConfig.getLevelingLevelUpJumpMin(), eventConfig.getLevelingLevelUpJumpMax(),
                    eventConfig.getLevelingLevelDownAmount(),
                    eventConfig.getLevelingUnlockCeilingIncrement(),
                    eventConfig.getLevelingLevelUpStreakBonusPerClear(),
                    eventConfig.getLevelingLevelUpChanceCap());
            // Failed reconciliations get the same cooldown as a normal failure, so an interrupted
            // rift cannot be reopened immediately after restart.
            OverworldStructureEventRegistry.setCooldown(key, now + eventConfig.getFailedRespawnCooldownSeconds() * 1000L);
        }
    }

    /**
     * Moves a player back to the real world if they're currently inside the active rift's
     * dynamic map. A no-op if no rift is active or the player isn't inside it.
     *
     * @return true if a relocation actually happened
     */
    public static boolean relocateOutOfRiftIfInside(Player player) {
        // Returns false before the feature is constructed, so callers can use this
        // unconditionally.
        if (instance == null) return false;
        RiftDynamicMapState state = instance.dynamicMapState;
        if (state == null || !state.active || !state.playersInside.contains(player.getUniqueId())) {
            return false;
        }
        instance.relocateOutOfCopy(state, player, player.getLocation());
        return true;
    }

    /** A point-in-time view of the currently-ongoing rift, or null if none. */
    public record OngoingRiftSnapshot(OverworldStructureEventRegistry.Key key,
                                      String phase, int playersInside, UUID triggeringPlayerId) {}

    /** Returns a snapshot of the ongoing rift, or null if none (or if it is already concluding),
     *  without exposing the mutable state itself. */
    public static OngoingRiftSnapshot getOngoingSnapshot() {
        if (instance == null) return null;
        RiftDynamicMapState state = instance.dynamicMapState;
        // A concluding rift is reported as having no ongoing rift, even though its state still
        // holds the lock.
        if (state == null || !state.active
                || state.phase == RiftDynamicMapState.Phase.CLEARED_GRACE
                || state.phase == RiftDynamicMapState.Phase.CLOSING) {
            return null;
        }
        return new OngoingRiftSnapshot(state.key, state.phase.name(),
                state.playersInside.size(), state.triggeringPlayerId);
    }

    /**
     * All log lines share this prefix so rift output can be filtered out of the server log.
     */
    private void log(String message) {
        plugin.getLogger().info("[RiftDynamicMap] " + message);
    }

    /**
     * Called after a player successfully activates a rift frame. The frame is registered against
     * its structure, and then a rift is opened (or rerouted to another structure). If a rift is
     * already open and enterable, the player is only told to step through to join it.
     */
    public void attemptSpawnFromPortalFrame(Player player,
                                            OverworldStructureEventRegistry.FrameBounds bounds) {
        World source = player.getWorld();

        // This probe is used only to locate the structure and build its key. The real rift state
        // is computed again later in openRift or reopenStructure.
        RiftDynamicMapState probe = new RiftDynamicMapState();
        probe.sourceWorld = source;
        if (!computeArea(player, source, probe, true)) {
            return;
        }

        // Persist the whole enclosing whitelisted structure as one record, with this frame
        // registered right away. Level/boss are stamped onto it only once, on first interaction.
        OverworldStructureEventRegistry.getOrCreateRecord(probe.key,
                OverworldStructureEventRegistry.rollInitialLevel(ThreadLocalRandom.current()),
                pickBossType(),
                ThreadLocalRandom.current().nextBoolean(),
                probe.sourceAnchor.getBlockX(), probe.sourceAnchor.getBlockY(), probe.sourceAnchor.getBlockZ(),
                probe.footprintRadius, probe.chunksCovered, probe.structureMinY, probe.structureMaxY,
                probe.underground);
        OverworldStructureEventRegistry.addFrameBounds(probe.key,
                bounds.minX(), bounds.minY(), bounds.minZ(), bounds.maxX(), bounds.maxY(), bounds.maxZ());

        player.sendMessage(ChatColor.LIGHT_PURPLE + "" + ChatColor.BOLD + "The frame roars to life!");

        // The frame is still registered above even when a rift is already open, so it becomes a
        // valid entry frame for later openings.
        if (dynamicMapState != null && dynamicMapState.active && isEnterablePhase(dynamicMapState.phase)) {
            player.sendMessage(ChatColor.LIGHT_PURPLE + "A rift is already open elsewhere — step through to join it.");
            return;
        }

        // Rerouting is checked only when no rift is already enterable, since an enterable rift
        // always takes priority.
        RerouteTarget reroute = resolveRerouteTarget();
        // A reroute that points back at the same structure falls through to openRift, which
        // rescans from the player's position instead of using the stored record.
        if (reroute != null && !reroute.key().equals(probe.key)) {
            String name = StructureEventCompassGiver.friendlyStructureName(reroute.key().structureKey());
            String message = switch (reroute.reason()) {
                case OLDEST_UNCLEARED -> "A different rift is calling — this frame will lead there once " + name + " reopens.";
                case OTHER_UNCLEARED_OFF_COOLDOWN -> "The nearest unfinished rift is still regathering its strength — this frame will lead to " + name + " instead.";
                case CLEARED_FALLBACK -> "The nearest unfinished rift is still regathering its strength — rerouting you to " + name + " instead.";
            };
            player.sendMessage(ChatColor.LIGHT_PURPLE + message);
            reopenStructure(player, reroute.key(), true);
            return;
        }

        openRift(player, true, probe.key);
    }

    private enum RerouteReason { OLDEST_UNCLEARED, OTHER_UNCLEARED_OFF_COOLDOWN, CLEARED_FALLBACK }

    private record RerouteTarget(OverworldStructureEventRegistry.Key key, RerouteReason reason) {}

    /**
     * Works out which rift a single interaction with a frame should route toward. Prefers the
     * oldest UNCLEARED rift regardless of which frame was touched, falls back to a different
     * uncleared rift that is off cooldown, and only reroutes to a random available CLEARED rift
     * as a last resort. Returning null means there is no rift to reroute to at all.
     */
    private RerouteTarget resolveRerouteTarget() {
        OverworldStructureEventRegistry.Key oldestUncleared = OverworldStructureEventRegistry.findOldestUnclearedKey();
        // The oldest uncleared rift wins only when it is off cooldown. If it is on cooldown, it is
        // passed as the key to exclude from the next two lookups.
        if (oldestUncleared != null && !OverworldStructureEventRegistry.isOnCooldown(oldestUncleared)) {
            return new RerouteTarget(oldestUncleared, RerouteReason.OLDEST_UNCLEARED);
        }

        OverworldStructureEventRegistry.Key otherUncleared =
                OverworldStructureEventRegistry.findOldestUnclearedOffCooldownKey(oldestUncleared);
        if (otherUncleared != null) {
            return new RerouteTarget(otherUncleared, RerouteReason.OTHER_UNCLEARED_OFF_COOLDOWN);
        }

        OverworldStructureEventRegistry.Key fallback = OverworldStructureEventRegistry.findRandomAvailableClearedKey(oldestUncleared);
        if (fallback == null) return null;
        return new RerouteTarget(fallback, RerouteReason.CLEARED_FALLBACK);
    }

    /** Whether a rift in {@code phase} can currently be entered. */
    private static boolean isEnterablePhase(RiftDynamicMapState.Phase phase) {
        return phase != RiftDynamicMapState.Phase.LOADING
                && phase != RiftDynamicMapState.Phase.CLOSING
                && phase != RiftDynamicMapState.Phase.CLEARED_GRACE;
    }

    /**
     * Opens a rift for the structure around the player. Only one rift may be active at a time —
     * while any rift state exists the attempt is rejected, with a message when
     * {@code announceOnFailure} is true.
     */
    private void openRift(Player player, boolean announceOnFailure, OverworldStructureEventRegistry.Key knownTargetKey) {
        // Any non-null state blocks a new open, including LOADING, CLOSING and CLEARED_GRACE. The
        // lock is released only in onRiftConcluded or on a world-load failure.
        if (dynamicMapState != null) {
            rejectAlreadyActive(player, announceOnFailure, knownTargetKey);
            return;
        }
        World source = player.getWorld();

        RiftDynamicMapState state = new RiftDynamicMapState();
        state.sourceWorld = source;
        if (!computeArea(player, source, state, announceOnFailure)) {
            return;
        }
        openRiftForState(player, state, announceOnFailure);
    }

    /** Reopens a structure by its exact persisted key (rather than rescanning a player's current
     *  position), e.g. when entry triggered a reroute to a different structure. */
    private void reopenStructure(Player player, OverworldStructureEventRegistry.Key key, boolean announceOnFailure) {
        if (dynamicMapState != null) {
            rejectAlreadyActive(player, announceOnFailure, key);
            return;
        }
        RiftDynamicMapState state = new RiftDynamicMapState();
        if (!computeAreaFromRecord(key, state)) {
            if (announceOnFailure) {
                player.sendMessage(ChatColor.RED + "That rift couldn't be resumed right now.");
            }
            return;
        }
        openRiftForState(player, state, announceOnFailure);
    }

    /** Shared rejection message for both {@link #openRift} and {@link #reopenStructure}. */
    private void rejectAlreadyActive(Player player, boolean announceOnFailure, OverworldStructureEventRegistry.Key targetKey) {
        if (!announceOnFailure) return;
        // targetKey may be null, which always takes the "elsewhere" wording.
        boolean sameStructure = targetKey != null && targetKey.equals(dynamicMapState.key);
        RiftDynamicMapState.Phase phase = dynamicMapState.phase;
        String message;
        if (phase == RiftDynamicMapState.Phase.LOADING) {
            message = sameStructure
                    ? "This rift is still gathering its power here — hold tight, you'll be pulled in the moment it's ready."
                    : "A rift is already gathering elsewhere — wait for it to conclude before opening another.";
        } else if (phase == RiftDynamicMapState.Phase.CLOSING || phase == RiftDynamicMapState.Phase.CLEARED_GRACE) {
            message = sameStructure
                    ? "This rift just concluded and is closing back up here — give it a minute before trying again."
                    : "A rift is just wrapping up elsewhere — wait for it to conclude before opening another.";
        } else {
            message = sameStructure
                    ? "This rift is already open — step through the portal to join it."
                    : "A rift is already open elsewhere — wait for it to conclude before opening another.";
        }
        player.sendMessage(ChatColor.RED + message);
    }

    private void openRiftForState(Player player, RiftDynamicMapState state, boolean announceOnFailure) {
        log("openRift: player=" + player.getName() + " at=" + fmt(player.getLocation())
                + " world=" + state.sourceWorld.getName()
                + " structure=" + state.key + " final anchor=" + fmt(state.sourceAnchor));

        OverworldStructureEventRegistry.StructureRecord existingRecord = OverworldStructureEventRegistry.getRecord(state.key);
        // The cooldown check sits before the lock is claimed, so a refused open never holds the
        // single-rift slot.
        if (existingRecord != null && OverworldStructureEventRegistry.isOnCooldown(state.key)) {
            if (announceOnFailure) {
                long cooldownRemaining = OverworldStructureEventRegistry.cooldownRemainingMillis(state.key);
                // Rounds up to whole minutes with a floor of 1: 60,001 ms remaining gives (60,001
                // + 59,999) / 60,000 = 2 minutes, and 1 ms gives 1, so the message never says "0
                // minutes".
                long minutes = Math.max(1L, (cooldownRemaining + 59_999L) / 60_000L);
                player.sendMessage(ChatColor.RED + "This rift is still regathering its strength after its last defeat — try again in about "
                        + minutes + (minutes == 1 ? " minute." : " minutes."));
            }
            return;
        }

        // First touch creates the record; later opens just reuse the stamped level/boss.
        OverworldStructureEventRegistry.StructureRecord record = OverworldStructureEventRegistry.getOrCreateRecord(state.key,
                OverworldStructureEventRegistry.rollInitialLevel(ThreadLocalRandom.current()),
                pickBossType(), ThreadLocalRandom.current().nextBoolean(),
                state.sourceAnchor.getBlockX(), state.sourceAnchor.getBlockY(), state.sourceAnchor.getBlockZ(),
                state.footprintRadius, state.chunksCovered, state.structureMinY, state.structureMaxY,
                state.underground);
        state.level = record.level;
        state.bossType = record.bossType;
        state.bossVariant = record.bossVariant;

        // Claim the single-rift lock only after every guard above has passed.
        dynamicMapState = state;

        // The world reset runs asynchronously; dynamicMapState is already set at this point, so
        // any openRift or reopenStructure arriving before the callback is rejected as "still
        // gathering" instead of starting a second reset.
        RiftDynamicMapWorlds.resetWorldAsync(plugin, state.sourceWorld.getEnvironment(), () -> continueOpenRift(player, state.sourceWorld, state));
    }

    private void continueOpenRift(Player player, World source, RiftDynamicMapState state) {
        World dynamicWorld = RiftDynamicMapWorlds.ensureWorld(source.getEnvironment(), source.getSeed());
        if (dynamicWorld == null) {
            log("openRift: failed to load/create the dynamic-map world for environment=" + source.getEnvironment());
            player.sendMessage(ChatColor.RED + "The rift failed to open — try again in a moment.");
            // Releases the single-rift lock on this failure path, because no manager conclusion
            // will ever run for a rift whose world never loaded. Without this line, every later
            // open would be rejected.
            dynamicMapState = null;
            return;
        }
        state.dynamicWorld = dynamicWorld;
        state.dynamicAnchor = new Location(dynamicWorld,
                state.sourceAnchor.getX(), state.sourceAnchor.getY(), state.sourceAnchor.getZ());

        // The dynamic world is reset before every open; randomize its time of day (Normal worlds
        // only) so successive rifts don't all start at the same time.
        if (dynamicWorld.getEnvironment() == World.Environment.NORMAL) {
            // 24,000 ticks is one full Minecraft day, so this picks a uniform time of day.
            long randomTime = ThreadLocalRandom.current().nextLong(24_000L);
            dynamicWorld.setFullTime(randomTime);
            log("openRift: randomized dynamic world time to " + randomTime);
        }

        state.triggeringPlayerId = player.getUniqueId();
        // Marking the record in-progress is what the startup reconciliation relies on to detect a
        // rift that was interrupted.
        OverworldStructureEventRegistry.markInProgress(state.key, true);

        // Audible cue at the structure whose rift just opened.
        source.playSound(state.sourceAnchor, ACTIVE_CREATE_SOUND, 2.0f, 0.8f);
        player.sendMessage(ChatColor.LIGHT_PURPLE + "The rift begins to gather its power... give it a moment to fully form.");

        pregenerateChunks(player, state);
    }

    private EntityType pickBossType() {
        List<EntityType> pool = eventConfig.getBossPool();
        // Returns null when the boss pool is empty. The record then holds no boss type.
        return pool.isEmpty() ? null : pool.get(ThreadLocalRandom.current().nextInt(pool.size()));
    }

    /**
     * Finds the whitelisted structure around {@code player} (within the trigger radius) and
     * computes the rift area from its bounding box: footprint stats, the Y range, and an anchor
     * at the box center whose Y follows the structure for underground structures and the ground
     * surface otherwise. Returns false (with a message when {@code announceOnFailure}) if no
     * structure is close enough or the player is too far from its center.
     */
    private boolean computeArea(Player player, World source, RiftDynamicMapState state, boolean announceOnFailure) {
        Location origin = player.getLocation();
        GeneratedStructure found = null;
        // The trigger-radius buffer makes approaching the edge still qualify.
        for (GeneratedStructure gs : origin.getChunk().getStructures()) {
            if (!eventConfig.getStructures().contains(gs.getStructure())) continue;
            BoundingBox buffered = gs.getBoundingBox().clone()
                    .expand(eventConfig.getTriggerRadiusBlocks());
            // Only the first whitelisted structure in the player's chunk whose box, padded by the
            // trigger radius, contains the player is used. Structures whose boxes don't reach this
            // chunk are never found.
            if (buffered.contains(origin.getX(), origin.getY(), origin.getZ())) {
                found = gs;
                break;
            }
        }

        if (found == null) {
            if (announceOnFailure) {
                player.sendMessage(ChatColor.RED + "There's no rift-eligible structure close enough to you.");
                log("computeArea: no whitelisted structure within trigger range at " + fmt(origin));
            }
            return false;
        }

        BoundingBox box = found.getBoundingBox();
        double halfX = (box.getMaxX() - box.getMinX()) / 2.0;
        double halfZ = (box.getMaxZ() - box.getMinZ()) / 2.0;
        // Half of the larger horizontal extent, rounded up, plus 8. For example, a 37 × 20 box
        // gives ceil(18.5) + 8 = 27.
        state.footprintRadius = (int) Math.ceil(Math.max(halfX, halfZ)) + FOOTPRINT_PAD;
        // The number of chunks, rounded up on each axis. For example, a 37 × 20 box gives 3 × 2 =
        // 6.
        state.chunksCovered = (int) Math.ceil((box.getMaxX() - box.getMinX()) / 16.0)
                * (int) Math.ceil((box.getMaxZ() - box.getMinZ()) / 16.0);

        int structureMinY = (int) Math.floor(box.getMinY());
        int structureMaxY = (int) Math.ceil(box.getMaxY());
        state.structureMinY = structureMinY;
        state.structureMaxY = structureMaxY;
        state.minY = structureMinY - INTERIOR_PADDING;
        state.maxY = structureMaxY + INTERIOR_PADDING;

        // Anchor at the structure's bounding-box center. Underground structures center (clamped)
        // on their own Y range; surface ones sit on the world's ground surface.
        state.radius = ABANDON_HALF_WIDTH_BLOCKS;
        state.sourceAnchor = new Location(source, box.getCenterX(), box.getCenterY(), box.getCenterZ());
        int surfaceY = source.getHighestBlockYAt(state.sourceAnchor.getBlockX(), state.sourceAnchor.getBlockZ());
        state.referenceY = surfaceY;
        // Outside the Normal environment everything counts as underground. In the overworld, a
        // structure counts only if its padded top is more than 12 blocks below the surface. For
        // example, with the surface at 70, the top plus 6 must be below 58.
        boolean underground = source.getEnvironment() != World.Environment.NORMAL
                || structureMaxY + INTERIOR_PADDING < surfaceY - UNDERGROUND_MARGIN_BLOCKS;
        state.underground = underground;
        if (underground) {
            // Clamping keeps the anchor inside the structure's own Y span.
            double clampedCenterY = Math.max(structureMinY, Math.min(structureMaxY, box.getCenterY()));
            state.sourceAnchor.setY(clampedCenterY);
        } else {
            // Surface-level: anchor on the real ground surface.
            state.sourceAnchor.setY(surfaceY);
        }

        // Drift guard: an anchor far above or below the player is snapped to the player's own Y.
        if (Math.abs(state.sourceAnchor.getY() - origin.getY()) > MAX_ANCHOR_VERTICAL_DRIFT_BLOCKS) {
            state.sourceAnchor.setY(origin.getY());
        }
        // Lateral limit: refuse when the player is too far from the anchor for the copy window
        // to contain them.
        double dx = origin.getX() - state.sourceAnchor.getX();
        double dz = origin.getZ() - state.sourceAnchor.getZ();
        // The check uses the larger axis distance against 80 blocks (5 chunks × 16), so both X and
        // Z must be within 80 of the anchor.
        if (Math.max(Math.abs(dx), Math.abs(dz)) > AREA_HALF_WIDTH_BLOCKS) {
            if (announceOnFailure) {
                player.sendMessage(ChatColor.RED + "You're too far from the structure's center for a rift to take hold here — move within "
                        + (AREA_CHUNKS / 2) + " chunks of it.");
            }
            return false;
        }

        // Chunk coordinates of the anchor, taken by shifting right by 4. The anchor therefore ties
        // the key to a 16 × 16 chunk, and two opens that land in different chunks produce
        // different records.
        state.key = new OverworldStructureEventRegistry.Key(source.getName(),
                found.getStructure().getKey().toString(),
                state.sourceAnchor.getBlockX() >> 4, state.sourceAnchor.getBlockZ() >> 4);
        log("computeArea: found structure key=" + found.getStructure().getKey() + " box=[" + box.getMinX() + "," + box.getMinY() + "," + box.getMinZ()
                + " -> " + box.getMaxX() + "," + box.getMaxY() + "," + box.getMaxZ() + "] underground=" + underground
                + " anchor=" + fmt(state.sourceAnchor) + " -> radius=" + state.radius
                + " minY=" + state.minY + " maxY=" + state.maxY);

        // Widen the Y range so it always includes the anchor plus a margin.
        int beforeMinY = state.minY;
        int beforeMaxY = state.maxY;
        // The Y band is widened to at least anchor ± 16. For example, an anchor at Y 64 with a
        // structure band of 70 to 90 becomes 48 to 90.
        state.minY = Math.min(state.minY, state.sourceAnchor.getBlockY() - ANCHOR_Y_MARGIN);
        state.maxY = Math.max(state.maxY, state.sourceAnchor.getBlockY() + ANCHOR_Y_MARGIN);
        if (state.minY != beforeMinY || state.maxY != beforeMaxY) {
            log("computeArea: expanded Y range to include anchor Y=" + state.sourceAnchor.getBlockY()
                    + " -> minY=" + state.minY + " maxY=" + state.maxY);
        }

        // The band is clamped to the world's buildable height after widening, so it never goes
        // past the world floor or ceiling.
        state.minY = Math.max(state.minY, source.getMinHeight());
        state.maxY = Math.min(state.maxY, source.getMaxHeight() - 1);

        state.copyRadius = AREA_HALF_WIDTH_BLOCKS;
        log("computeArea: copy buffer -> copyRadius=" + state.copyRadius);
        return true;
    }

    /**
     * Rebuilds a rift's area geometry (anchor, bounds, copy radius) from its persisted record
     * rather than from a player's position — used when opening a structure by key, e.g. after a reroute.
     */
    private boolean computeAreaFromRecord(OverworldStructureEventRegistry.Key key, RiftDynamicMapState state) {
        OverworldStructureEventRegistry.StructureRecord record = OverworldStructureEventRegistry.getRecord(key);
        // Returns false when the record is missing or the world isn't loaded. The caller then
        // reports that the rift couldn't be resumed and keeps no lock.
        if (record == null) return false;
        World world = Bukkit.getWorld(key.world());
        if (world == null) return false;
        state.sourceWorld = world;
        state.key = key;
        state.footprintRadius = record.footprintRadius;
        state.chunksCovered = record.chunksCovered;
        state.structureMinY = record.structureMinY;
        state.structureMaxY = record.structureMaxY;
        state.underground = record.underground;
        state.radius = ABANDON_HALF_WIDTH_BLOCKS;
        state.minY = record.structureMinY - INTERIOR_PADDING;
        state.maxY = record.structureMaxY + INTERIOR_PADDING;
        // Centre the anchor on the persisted X/Z block.
        state.sourceAnchor = new Location(world, record.anchorX + 0.5, record.anchorY, record.anchorZ + 0.5);
        state.referenceY = world.getHighestBlockYAt(record.anchorX, record.anchorZ);
        // Same Y widening and clamping as computeArea.
        state.minY = Math.min(state.minY, record.anchorY - ANCHOR_Y_MARGIN);
        state.maxY = Math.max(state.maxY, record.anchorY + ANCHOR_Y_MARGIN);
        state.minY = Math.max(state.minY, world.getMinHeight());
        state.maxY = Math.min(state.maxY, world.getMaxHeight() - 1);
        state.copyRadius = AREA_HALF_WIDTH_BLOCKS;
        return true;
    }

    /**
     * Caps how many asynchronous chunk generations run at once, so pregeneration doesn't flood the
     * server with chunk loads.
     */
    private static final int PREGENERATE_MAX_CONCURRENT_CHUNKS = 6;

    private void pregenerateChunks(Player player, RiftDynamicMapState state) {
        // Generates every chunk of the copy area in the dynamic-map world asynchronously, with a
        // bounded number of loads in flight, and opens the rift only once all of them are done.
        int minX = state.sourceAnchor.getBlockX() - state.copyRadius;
        int maxX = state.sourceAnchor.getBlockX() + state.copyRadius;
        int minZ = state.sourceAnchor.getBlockZ() - state.copyRadius;
        int maxZ = state.sourceAnchor.getBlockZ() + state.copyRadius;

        final int minChunkX = minX >> 4;
        final int maxChunkX = maxX >> 4;
        final int minChunkZ = minZ >> 4;
        final int maxChunkZ = maxZ >> 4;
        final World dest = state.dynamicWorld;

        final List<int[]> pending = new ArrayList<>();
        for (int cx = minChunkX; cx <= maxChunkX; cx++) {
            for (int cz = minChunkZ; cz <= maxChunkZ; cz++) {
                pending.add(new int[]{cx, cz});
            }
        }
        final int totalChunks = pending.size();
        log("pregenerateChunks: center=(" + state.sourceAnchor.getBlockX() + "," + state.sourceAnchor.getBlockZ()
                + ") radius=" + state.copyRadius
                + " dest=" + dest.getName()
                + " totalChunks=" + totalChunks);

        state.copyTask = new BukkitRunnable() {
            int nextIndex = 0;
            int inFlight = 0;
            int completed = 0;
            boolean finished = false;

            // The completion callbacks from getChunkAtAsync can arrive on any thread. Hopping back
            // to the main thread keeps the counters and finishCopy on one thread.
            private void onChunkDone() {
                // Every continuation runs on the main thread, so inFlight/completed need no locking.
                Bukkit.getScheduler().runTask(RiftDynamicMapFeature.this.plugin, () -> {
                    inFlight--;
                    completed++;
                    // The finished flag guards against finishCopy running twice if an extra
                    // completion arrives after the total has been reached. It also stops run()
                    // from handing out more loads.
                    if (completed >= totalChunks && !finished) {
                        finished = true;
                        finishCopy(player, state);
                        // Cancels the repeating timer only after every chunk has reported back,
                        // success or failure. Until then, run() keeps refilling free slots once
                        // per tick.
                        cancel();
                    }
                });
            }

            @Override
            public void run() {
                // Keep up to PREGENERATE_MAX_CONCURRENT_CHUNKS chunk loads in flight at once.
                while (!finished && inFlight < PREGENERATE_MAX_CONCURRENT_CHUNKS && nextIndex < totalChunks) {
                    final int[] coord = pending.get(nextIndex++);
                    inFlight++;
                    dest.getChunkAtAsync(coord[0], coord[1], true).thenAccept(destChunk -> {
                        onChunkDone();
                    }).exceptionally(ex -> {
                        // Count it as done so a chunk failure can't stall the pregeneration.
                        log("pregenerateChunks: chunk (" + coord[0] + "," + coord[1] + ") failed: "
                                + ex);
                        onChunkDone();
                        return null;
                    });
                }
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    private void finishCopy(Player player, RiftDynamicMapState state) {
        log("finishCopy: dynamic-map world ready, opening portal(s) for " + state.key);

        // The rift becomes enterable only here: isEnterablePhase rejects LOADING, so walk-ins
        // before this point try to open a rift and get the "still gathering" message instead.
        state.phase = RiftDynamicMapState.Phase.AWAITING_ENTRY;
        manager.startAwaitingEntryTimeout(state);

        // Runs after the phase change and timeout start, so the rift opens even if the triggering
        // player logged off during loading. Only the notification and the countdown scan are
        // skipped.
        if (!player.isOnline()) return;
        // The countdown scan covers only players in the source world, because frames are looked up
        // per world.
        World world = state.sourceWorld;

        // Players sitting on a frame while the world was still loading receive the entry
        // countdown now that the rift is ready.
        boolean anyoneWaiting = false;
        for (Player nearby : world.getPlayers()) {
            OverworldStructureEventRegistry.Key touched = findTouchedFrameKey(world, nearby.getLocation());
            if (touched == null) continue;
            maybeStartTeleportCountdown(state, nearby);
            anyoneWaiting = true;
        }
        if (!anyoneWaiting) {
            player.sendMessage(ChatColor.LIGHT_PURPLE + "The rift is open. Walk into the portal to step through.");
        }
    }

    /* ---------------------------------------------------------------------------------------
     * Transition (stepping through the portal) via horizontal/vertical radius
     * --------------------------------------------------------------------------------------- */

    @EventHandler
    public void onMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        Location to = event.getTo();
        if (to == null) return;
        World world = to.getWorld();
        if (world == null) return;

        UUID id = player.getUniqueId();
        RiftDynamicMapState state = dynamicMapState;

        // --- Player INSIDE the rift: leaving the box takes them back out ---
        if (state != null && state.active && state.playersInside.contains(id)) {
            // Right after an entry or exit, movement is ignored for 750 ms so the arrival position
            // cannot immediately trigger the opposite transition.
            if (isWithinTransitionDebounce(state, id, System.currentTimeMillis()) ) return;
            // Movement in any other world is ignored. The box test only makes sense against the
            // dynamic anchor.
            if (!world.equals(state.dynamicWorld)) return;
            double dx = to.getX() - state.dynamicAnchor.getX();
            double dz = to.getZ() - state.dynamicAnchor.getZ();
            // The exit box is a square of half-width radius (56 blocks) around the anchor plus the
            // min/max Y band, not a circle.
            boolean outsideRadius = Math.abs(dx) > state.radius || Math.abs(dz) > state.radius;
            boolean outsideY = to.getY() < state.minY || to.getY() > state.maxY;
            if (outsideRadius || outsideY) {
                log("exit trigger: player=" + player.getName()
                        + " dx=" + dx + " dz=" + dz + " y=" + to.getY()
                        + " bounds=[" + state.minY + "," + state.maxY + "]");
                teleportOutOfCopy(state, player, to);
            }
            return;
        }

        Location from = event.getFrom();
        // Rotation-only and sub-block moves are skipped, keeping the frame scan below to at most
        // once per block change.
        if (from.getBlockX() == to.getBlockX() && from.getBlockY() == to.getBlockY() && from.getBlockZ() == to.getBlockZ()) return;

        // --- Player touches ANY rift frame (whether or not a rift is currently open) ---
        OverworldStructureEventRegistry.Key touchedKey = findTouchedFrameKey(world, to);
        if (touchedKey == null) {
            maybeRedirectFromNaturalPortal(state, player, to);
            return;
        }
        // If a rift is already active and accepting entry, touching any frame just pulls the
        // player into it (which frame they touched doesn't matter — there's only one rift).
        if (state != null && state.active && isEnterablePhase(state.phase)) {
            maybeStartTeleportCountdown(state, player);
            return;
        }
        // No enterable rift — try to open one, at most once per debounce window per player.
        long now = System.currentTimeMillis();
        Long last = lastWalkInAttemptAtByPlayer.get(id);
        // Reopening resets and pregenerates a whole world, so a player standing in a frame retries
        // at most once every 8 seconds rather than on every block step.
        if (last != null && now - last < WALK_IN_RETRY_DEBOUNCE_MS) return;
        // The timestamp is stored before the attempt is made, so even a failed or rejected attempt
        // uses up the window.
        lastWalkInAttemptAtByPlayer.put(id, now);

        // The reroute target takes precedence over the touched frame's own structure.
        RerouteTarget reroute = resolveRerouteTarget();
        OverworldStructureEventRegistry.Key targetKey = reroute != null ? reroute.key() : touchedKey;
        // When reroute is null, targetKey equals touchedKey and this branch is skipped. That keeps
        // the reroute.reason() call from being reached with a null reroute.
        if (!targetKey.equals(touchedKey)) {
            String name = StructureEventCompassGiver.friendlyStructureName(targetKey.structureKey());
            String message = switch (reroute.reason()) {
                case OLDEST_UNCLEARED -> "A different rift is calling — you're being pulled toward " + name + ".";
                case OTHER_UNCLEARED_OFF_COOLDOWN -> "The nearest unfinished rift is still regathering its strength — you're being pulled toward " + name + " instead.";
                case CLEARED_FALLBACK -> "The nearest unfinished rift is still regathering its strength — rerouting you to " + name + " instead.";
            };
            player.sendMessage(ChatColor.LIGHT_PURPLE + message);
        }
        log("walk-in trigger: player=" + player.getName() + " touched=" + touchedKey + " target=" + targetKey);
        reopenStructure(player, targetKey, true);
    }

    /** Any registered frame's interior in this world counts as "touching a rift frame";
     *  returns that frame's structure key, or null. */
    private OverworldStructureEventRegistry.Key findTouchedFrameKey(World world, Location loc) {
        for (Map.Entry<OverworldStructureEventRegistry.Key, OverworldStructureEventRegistry.StructureRecord> entry
                : OverworldStructureEventRegistry.recordsForWorld(world.getName()).entrySet()) {
            for (OverworldStructureEventRegistry.FrameBounds bounds : entry.getValue().frames) {
                // Returns the first match across all records in this world. Because of that,
                // overlapping frames from two structures resolve to whichever record iterates
                // first.
                if (RiftPortalFrameGeometry.containsInterior(world, bounds, loc)) {
                    return entry.getKey();
                }
            }
        }
        return null;
    }

    /**
     * Whether {@code loc} is a NETHER_PORTAL block within a whitelisted structure's bounding box
     * plus {@link OverworldStructureEventConfig#getTriggerRadiusBlocks} (checked on X/Z only).
     */
    private boolean isNaturalPortalWithinWhitelistedStructure(Location loc) {
        // Only an actual NETHER_PORTAL block qualifies. The structure bounding box alone is not
        // enough.
        if (loc.getBlock().getType() != Material.NETHER_PORTAL) return false;
        double radius = eventConfig.getTriggerRadiusBlocks();
        for (GeneratedStructure gs : loc.getChunk().getStructures()) {
            if (!eventConfig.getStructures().contains(gs.getStructure())) continue;
            var box = gs.getBoundingBox();
            // Only X and Z are tested against the radius-expanded box, so a portal far above or
            // below the structure still counts.
            if (loc.getX() < box.getMinX() - radius || loc.getX() > box.getMaxX() + radius) continue;
            if (loc.getZ() < box.getMinZ() - radius || loc.getZ() > box.getMaxZ() + radius) continue;
            return true;
        }
        return false;
    }

    /**
     * Cancels vanilla portal travel (players and other entities) that starts from a nether portal
     * inside or near a whitelisted structure, so those portals never lead to vanilla destinations.
     */
    @EventHandler
    public void onVanillaPortalTravel(PlayerPortalEvent event) {
        Location from = event.getFrom();
        World world = from.getWorld();
        if (world == null) return;
        if (isNaturalPortalWithinWhitelistedStructure(from)) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onVanillaPortalTravel(EntityPortalEvent event) {
        Location from = event.getFrom();
        World world = from.getWorld();
        if (world == null) return;
        if (isNaturalPortalWithinWhitelistedStructure(from)) {
            event.setCancelled(true);
        }
    }

    /** Treats a natural nether portal within a whitelisted structure like a frame: starts the
     *  entry countdown into the active rift if one is enterable. */
    private void maybeRedirectFromNaturalPortal(RiftDynamicMapState state, Player player, Location to) {
        if (state == null || !state.active || !isEnterablePhase(state.phase)) return;
        if (!isNaturalPortalWithinWhitelistedStructure(to)) return;
        maybeStartTeleportCountdown(state, player);
    }

    /** Starts a countdown toward entering {@code state}'s rift, unless one is already pending for
     *  this player. The countdown cancels itself if the player goes offline, the rift stops being
     *  enterable, or the player steps off the frame (or the natural portal that started it). */
    private void maybeStartTeleportCountdown(RiftDynamicMapState state, Player player) {
        UUID id = player.getUniqueId();
        // At most one countdown runs per player, so repeated move events while standing in a frame
        // don't stack timers.
        if (pendingTeleportCountdowns.containsKey(id)) return;

        BukkitTask task = new BukkitRunnable() {
            int remaining = TELEPORT_COUNTDOWN_SECONDS;

            @Override
            public void run() {
                // Rechecked every second: leaving the frame, going offline, or the rift leaving an
                // enterable phase all cancel the countdown and clear the pending entry. This lets
                // a new countdown start later.
                boolean stillEligible = player.isOnline()
                        && state.active
                        && isEnterablePhase(state.phase)
                        && (findTouchedFrameKey(player.getWorld(), player.getLocation()) != null
                            || isNaturalPortalWithinWhitelistedStructure(player.getLocation()));
                if (!stillEligible) {
                    pendingTeleportCountdowns.remove(id);
                    if (player.isOnline()) {
                        player.sendActionBar(ChatColor.GRAY + "Rift entry cancelled.");
                    }
                    cancel();
                    return;
                }
                // With remaining starting at 10 and ticking every 20 ticks from a delay of 0, the
                // messages show 10 down to 1. The teleport happens on the eleventh run, about 10
                // seconds after the start.
                if (remaining <= 0) {
                    pendingTeleportCountdowns.remove(id);
                    cancel();
                    // The entry is removed from the map and the timer is cancelled before the
                    // teleport, so a move event fired by the teleport cannot find a stale task and
                    // skip starting a new one.
                    teleportIntoCopy(state, player, player.getLocation());
                    return;
                }
                player.sendActionBar(ChatColor.LIGHT_PURPLE + "Entering the rift in " + remaining + "s... move away to cancel.");
                remaining--;
            }
        }.runTaskTimer(plugin, 0L, 20L);
        pendingTeleportCountdowns.put(id, task);
    }

    private static boolean isWithinTransitionDebounce(RiftDynamicMapState state, UUID id, long now) {
        Long last = state.lastTransitionAtByPlayer.get(id);
        return last != null && now - last < TRANSITION_DEBOUNCE_MS;
    }

    private static String fmt(Location loc) {
        return String.format("(%.2f, %.2f, %.2f)", loc.getX(), loc.getY(), loc.getZ());
    }

    private void teleportIntoCopy(RiftDynamicMapState state, Player player, Location to) {
        // Stepping in within the rift radius keeps your relative position in the dynamic world.
        // From farther away (e.g. a rerouted rift) it lands at the structure's first frame instead.
        double dx = to.getX() - state.sourceAnchor.getX();
        double dz = to.getZ() - state.sourceAnchor.getZ();
        Location dest;
        // Uses the same square test as the exit check: within 56 blocks on both axes of the source
        // anchor, the player keeps their exact coordinates in the dynamic world.
        if (Math.max(Math.abs(dx), Math.abs(dz)) <= state.radius) {
            dest = to.clone();
            // The coordinates are copied unchanged. This works because the dynamic anchor was
            // built with the same X/Y/Z as the source anchor.
            dest.setWorld(state.dynamicWorld);
        } else {
            dest = redirectedEntryDestination(state);
        }
        player.teleport(dest);
    }

    /**
     * Standing position for an entry from outside the rift radius — the center of the
     * structure's first registered frame in the dynamic world, or the dynamic anchor if the
     * structure has no frames.
     */
    private Location redirectedEntryDestination(RiftDynamicMapState state) {
        OverworldStructureEventRegistry.StructureRecord record = OverworldStructureEventRegistry.getRecord(state.key);
        if (record != null && !record.frames.isEmpty()) {
            OverworldStructureEventRegistry.FrameBounds bounds = record.frames.get(0);
            // The +0.5 moves from block coordinates to the block centre. For example, a frame
            // spanning X 10 to 13 gives (10 + 13) / 2 + 0.5 = 12.0.
            double centerX = (bounds.minX() + bounds.maxX()) / 2.0 + 0.5;
            double centerZ = (bounds.minZ() + bounds.maxZ()) / 2.0 + 0.5;
            // One block above the frame's lowest block, so the player stands on the bottom of the
            // frame rather than inside it.
            double floorY = bounds.minY() + 1;
            return new Location(state.dynamicWorld, centerX, floorY, centerZ);
        }
        return state.dynamicAnchor.clone();
    }

    private void teleportOutOfCopy(RiftDynamicMapState state, Player player, Location to) {
        relocateOutOfCopy(state, player, to);
        player.sendMessage(ChatColor.LIGHT_PURPLE + "You slip back out of the rift.");
    }

    /** Moves the player to the same coordinates in the source world and marks them as outside the rift. */
    private void relocateOutOfCopy(RiftDynamicMapState state, Player player, Location to) {
        Location dest = to.clone();
        dest.setWorld(state.sourceWorld);
        player.teleport(dest);
        // Removing the player from playersInside here means the onMove exit branch stops tracking
        // them. everParticipated is kept, so re-entry does not restart combat.
        state.playersInside.remove(player.getUniqueId());
        // This timestamp starts the 750 ms debounce, so the return position in the source world is
        // not taken as a new entry right away.
        state.lastTransitionAtByPlayer.put(player.getUniqueId(), System.currentTimeMillis());
    }

    /* ---------------------------------------------------------------------------------------
     * Entering the rift's world
     * --------------------------------------------------------------------------------------- */

    /**
     * The signal that someone arrived in the dynamic world. Tracks them as inside the rift
     * (including re-entry after slipping back out) and starts combat on the very first entry.
     */
    @EventHandler
    public void onWorldChange(PlayerChangedWorldEvent event) {
        Player player = event.getPlayer();
        RiftDynamicMapState state = dynamicMapState;
        if (state == null || !state.active) return;

        // Leaving the dynamic world by any teleport stops tracking the player as inside; other
        // world changes are ignored.
        if (!player.getWorld().equals(state.dynamicWorld)) {
            if (event.getFrom().equals(state.dynamicWorld)) {
                state.playersInside.remove(player.getUniqueId());
            }
            return;
        }

        UUID id = player.getUniqueId();
        // Protects against double counting when the player is already tracked as inside.
        if (state.playersInside.contains(id)) return;
        // First entry is decided by everParticipated, not playersInside, so the rift's first
        // entrant is recorded once and combat starts only once, even if everyone later leaves and
        // comes back.
        boolean firstEntry = state.everParticipated.isEmpty();
        if (firstEntry) {
            state.firstEntrantId = id;
        }
        state.playersInside.add(id);
        state.everParticipated.add(id);
        state.lastTransitionAtByPlayer.put(id, System.currentTimeMillis());
        player.sendMessage(ChatColor.LIGHT_PURPLE + "You step through the rift.");
        if (firstEntry) {
            log("onWorldChange: first player (" + player.getName() + ") entered the dynamic map - starting combat");
            // Combat starts only after the player has been added to playersInside and
            // everParticipated, so the manager sees them as a participant from the start.
            manager.startCombat(state);
        }
    }

    /* ---------------------------------------------------------------------------------------
     * Quit / disconnect handling
     * --------------------------------------------------------------------------------------- */

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        UUID id = player.getUniqueId();
        // The countdown is cancelled on quit. Otherwise its task would keep a reference to an
        // offline player until its next eligibility check.
        BukkitTask pendingCountdown = pendingTeleportCountdowns.remove(id);
        if (pendingCountdown != null) {
            pendingCountdown.cancel();
        }
        lastWalkInAttemptAtByPlayer.remove(id);
        RiftDynamicMapState state = dynamicMapState;
        if (state == null) return;
        if (!state.playersInside.contains(id)) return;

        // A player who disconnects inside the rift is moved back to the source world first, so
        // they are no longer counted as inside.
        relocateOutOfCopy(state, player, player.getLocation());
    }

    /**
     * A fatal hit on a player inside the rift is cancelled; the player is moved back to the real
     * world first, and the kill is then finished on the next tick there, remembering what killed
     * them for {@link #onRiftDeath}.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onFatalDamage(EntityDamageEvent event) {
        RiftDynamicMapState state = dynamicMapState;
        // The handler runs at MONITOR priority, so it sees the final damage after every other
        // plugin has changed it, and it skips hits that have already been cancelled.
        if (event.isCancelled() || state == null) return;
        if (!(event.getEntity() instanceof Player player)) return;
        if (!state.playersInside.contains(player.getUniqueId())) return;
        double remainingHealth = player.getHealth() - event.getFinalDamage();
        // Only a hit that would bring health to zero or below is intercepted. Non-fatal damage
        // inside the rift passes through untouched.
        if (remainingHealth > 0) return;

        String sourceDescription = describeDamageSource(event);
        log("onFatalDamage: genuinely fatal hit (" + event.getFinalDamage() + " dmg, "
                + player.getHealth() + " hp, source=" + sourceDescription + ") on " + player.getName()
                + " inside the copy - relocating body then finishing the kill in the real world");
        // The hit is cancelled before relocating, so the player is still alive when teleported.
        // The death itself then happens in the source world.
        event.setCancelled(true);
        relocateOutOfCopy(state, player, player.getLocation());

        Bukkit.getScheduler().runTask(plugin, () -> {
            // Skipped if the player left or already died during the tick in between, so no marker
            // is left behind that a later, unrelated death would use.
            if (!player.isOnline() || player.isDead()) return;
            // The marker is set right before setHealth(0), so the PlayerDeathEvent that setHealth
            // fires is the one onRiftDeath takes it from.
            pendingRiftDeathSource.put(player.getUniqueId(), sourceDescription);
            player.setHealth(0);
        });
    }

    /**
     * For a death finished by {@link #onFatalDamage}, removes the vanilla death message and
     * sends a rift-specific one to every rift participant who is online.
     */
    @EventHandler(priority = EventPriority.LOW)
    public void onRiftDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        // remove() uses up the marker, so each intercepted death replaces exactly one death
        // message. Deaths not routed through onFatalDamage keep their vanilla message.
        String sourceDescription = pendingRiftDeathSource.remove(player.getUniqueId());
        if (sourceDescription == null) return;

        // The vanilla message is cleared even if the rift concluded during that tick. In that case
        // no replacement is sent.
        event.deathMessage(null);

        RiftDynamicMapState state = dynamicMapState;
        if (state == null) return;
        String message = ChatColor.RED + player.getName() + " was slain in the rift by " + sourceDescription + ".";
        for (UUID participantId : state.everParticipated) {
            Player recipient = Bukkit.getPlayer(participantId);
            if (recipient != null && recipient.isOnline()) {
                recipient.sendMessage(message);
            }
        }
    }

    /** Best available human-readable name for whatever actually hurt this player enough to kill
     *  them — names the attacking player/mob specifically (including custom names) when one is
     *  present, rather than just the broad {@link EntityDamageEvent.DamageCause} category. */
    private static String describeDamageSource(EntityDamageEvent event) {
        DamageSource source = event.getDamageSource();
        Entity causing = source.getCausingEntity();
        if (causing instanceof Player p) return p.getName();
        if (causing instanceof LivingEntity le) {
            String customName = le.getCustomName();
            // A custom name is preferred. Otherwise, for example, CAVE_SPIDER becomes "Cave
            // Spider".
            return customName != null ? customName : formatEnumName(le.getType().name());
        }
        if (causing != null) {
            return formatEnumName(causing.getType().name());
        }
        // With no causing entity, the damage cause category is used. For example, FALL becomes
        // "Fall".
        return formatEnumName(event.getCause().name());
    }

    /** Turns an {@code UPPER_SNAKE_CASE} enum constant name into a readable Title Case phrase. */
    private static String formatEnumName(String rawName) {
        String[] parts = rawName.toLowerCase().split("_");
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            // Skips empty pieces left by leading, trailing or doubled underscores, so "__A" still
            // gives "A".
            if (part.isEmpty()) continue;
            if (!sb.isEmpty()) sb.append(' ');
            sb.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return sb.toString();
    }

    /** Called by the manager when a rift concludes — releases the single-active lock. */
    void onRiftConcluded() {
        // Cancel any pregeneration pass still in flight so it can't finish into a rift that has
        // already concluded.
        if (dynamicMapState != null && dynamicMapState.copyTask != null) {
            // Stops the pregeneration timer so a late run cannot call finishCopy on a state that
            // is no longer the current rift.
            dynamicMapState.copyTask.cancel();
        }
        // Clearing the state is what allows the next openRift or reopenStructure to proceed.
        dynamicMapState = null;
        log("onRiftConcluded: lock released");
    }

    public void shutdown() {
        manager.forceConcludeForShutdown();
    }
}
