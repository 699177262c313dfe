package github.eremiyuh.riftforged.structureeventsoverworld;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.plugin.Plugin;

/**
 * Holds global persistent state for the Overworld structure events:
 * the structure registry and the global unlock ceiling.
 *
 * Persisted to structure_events_overworld_state.yml in the plugin's data folder.
 */
public final class OverworldStructureEventRegistry {

    private OverworldStructureEventRegistry() {}

    /** record type — identifies a structure by world, structure key and chunk. */
    public record Key(String world, String structureKey, int chunkX, int chunkZ) {
        String serialize() {
            return world + "|" + structureKey + "|" + chunkX + "|" + chunkZ;
        }
        static Key deserialize(String raw) {
            // Limit -1 keeps trailing empty fields, so an empty structure key still yields four
            // parts. A world or structure key that contains "|" gives more than four parts and the
            // key is rejected.
            String[] parts = raw.split("\\|", -1);
            if (parts.length != 4) return null;
            try { return new Key(parts[0], parts[1], Integer.parseInt(parts[2]), Integer.parseInt(parts[3])); }
            catch (NumberFormatException e) { return null; }
        }
    }

    /** record type — bounding box of a structure frame. */
    public record FrameBounds(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        String serialize() {
            return minX + "," + minY + "," + minZ + "," + maxX + "," + maxY + "," + maxZ;
        }
        static FrameBounds deserialize(String raw) {
            // Limit -1 keeps empty trailing fields, which then fail integer parsing instead of
            // silently shortening the array.
            String[] parts = raw.split(",", -1);
            if (parts.length != 6) return null;
            try {
                return new FrameBounds(
                        Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]),
                        Integer.parseInt(parts[3]), Integer.parseInt(parts[4]), Integer.parseInt(parts[5]));
            } catch (NumberFormatException e) { return null; }
        }
    }

    public static final class StructureRecord {
        // mutable — levelled up in place on clear
        public volatile int level;
        public final EntityType bossType;
        /** True when the boss is a variant type. */
        public final boolean bossVariant;
        public final int anchorX;
        public final int anchorY;
        public final int anchorZ;
        public final int footprintRadius;
        /** Number of chunks this structure's footprint covers. */
        public final int chunksCovered;
        /** Lowest Y of this structure. */
        public final int structureMinY;
        /** Highest Y of this structure. */
        public final int structureMaxY;
        /** True when this structure is underground. */
        public final boolean underground;
        public final long discoveredAtMillis;
        public volatile Long cooldownUntilMillis;
        public volatile boolean cleared;
        public volatile Long lastClearedAtMillis;
        public volatile boolean inProgress;
        public final List<FrameBounds> frames = new CopyOnWriteArrayList<>();
        /** Running count of back-to-back clears at this structure without the level increasing. */
        public volatile int consecutiveClearsWithoutLevelUp;

        StructureRecord(int level, EntityType bossType, boolean bossVariant,
                        int anchorX, int anchorY, int anchorZ,
                        int footprintRadius, int chunksCovered,
                        int structureMinY, int structureMaxY,
                        boolean underground, long discoveredAtMillis,
                        Long cooldownUntilMillis, boolean cleared, Long lastClearedAtMillis,
                        boolean inProgress, int consecutiveClearsWithoutLevelUp) {
            this.level = level; this.bossType = bossType; this.bossVariant = bossVariant;
            this.anchorX = anchorX; this.anchorY = anchorY; this.anchorZ = anchorZ;
            this.footprintRadius = footprintRadius; this.chunksCovered = chunksCovered;
            this.structureMinY = structureMinY; this.structureMaxY = structureMaxY;
            this.underground = underground; this.discoveredAtMillis = discoveredAtMillis;
            this.consecutiveClearsWithoutLevelUp = consecutiveClearsWithoutLevelUp;
            this.cooldownUntilMillis = cooldownUntilMillis;
            this.cleared = cleared; this.lastClearedAtMillis = lastClearedAtMillis;
            this.inProgress = inProgress;
        }
    }

    private static final Map<Key, StructureRecord> structureRecords = new ConcurrentHashMap<>();
    private static final Map<String, Map<Key, StructureRecord>> recordsByWorld = new ConcurrentHashMap<>();
    private static volatile int unlockedCeiling = 0; // 0 = none unlocked yet

    private static Plugin ownerPlugin;
    private static File stateFile;

    public static void init(Plugin plugin) {
        ownerPlugin = plugin;
        stateFile = new File(plugin.getDataFolder(), "structure_events_overworld_state.yml");
        loadState();
    }

    // ── Registry ──────────────────────────────────────────────────────────────

    public static StructureRecord getRecord(Key key) {
        return structureRecords.get(key);
    }

    /** Returns the key of the oldest uncleared structure that still has frames, or null if none exist. */
    public static Key findOldestUnclearedKey() {
        Key oldest = null;
        long oldestTime = Long.MAX_VALUE;
        for (Map.Entry<Key, StructureRecord> entry : structureRecords.entrySet()) {
            StructureRecord record = entry.getValue();
            if (record.cleared) continue;
            // Structures with no recorded frames are never picked by this search or by the two
            // below.
            if (record.frames.isEmpty()) continue;
            if (record.discoveredAtMillis < oldestTime) {
                oldestTime = record.discoveredAtMillis;
                oldest = entry.getKey();
            }
        }
        return oldest;
    }

    /** Returns the key of the oldest uncleared, off-cooldown structure (excluding the given key), or null. */
    public static Key findOldestUnclearedOffCooldownKey(Key exclude) {
        Key oldest = null;
        long oldestTime = Long.MAX_VALUE;
        for (Map.Entry<Key, StructureRecord> entry : structureRecords.entrySet()) {
            Key key = entry.getKey();
            StructureRecord record = entry.getValue();
            if (record.cleared) continue;
            if (record.frames.isEmpty()) continue;
            if (key.equals(exclude)) continue;
            if (isOnCooldown(key)) continue;
            if (record.discoveredAtMillis < oldestTime) {
                oldestTime = record.discoveredAtMillis;
                oldest = key;
            }
        }
        return oldest;
    }

    /**
     * Returns a random cleared structure key that is valid for rematch:
     * cleared, has an active frame, off cooldown, and not the exclude key.
     * Returns null if no candidates exist.
     */
    public static Key findRandomAvailableClearedKey(Key exclude) {
        List<Key> candidates = new ArrayList<>();
        for (Map.Entry<Key, StructureRecord> entry : structureRecords.entrySet()) {
            Key key = entry.getKey();
            StructureRecord record = entry.getValue();
            if (!record.cleared) continue;
            if (record.frames.isEmpty()) continue;
            if (key.equals(exclude)) continue;
            if (isOnCooldown(key)) continue;
            candidates.add(key);
        }
        if (candidates.isEmpty()) return null;
        // Each eligible key is equally likely; the list is filled in map iteration order, which
        // has no meaning of its own.
        return candidates.get(ThreadLocalRandom.current().nextInt(candidates.size()));
    }

    public static boolean isOnCooldown(Key key) {
        return cooldownRemainingMillis(key) > 0L;
    }

    public static long cooldownRemainingMillis(Key key) {
        StructureRecord record = structureRecords.get(key);
        if (record == null || record.cooldownUntilMillis == null) return 0L;
        // A null expiry means no cooldown, and an expired one reads as 0, not as a negative value.
        return Math.max(0L, record.cooldownUntilMillis - System.currentTimeMillis());
    }

    /**
     * Create a new StructureRecord if one doesn't exist for this key, seeding it
     * with the given candidate values. If a record already exists for this key,
     * returns the existing record unchanged. Persists the registry when a new record is created.
     */
    public static StructureRecord getOrCreateRecord(Key key,
                                                    int candidateLevel,
                                                    EntityType candidateBossType,
                                                    boolean candidateBossVariant,
                                                    int candidateAnchorX,
                                                    int candidateAnchorY,
                                                    int candidateAnchorZ,
                                                    int candidateFootprintRadius,
                                                    int candidateChunksCovered,
                                                    int candidateStructureMinY,
                                                    int candidateStructureMaxY,
                                                    boolean candidateUnderground) {
        StructureRecord existing = structureRecords.get(key);
        if (existing != null) return existing;
        StructureRecord created = new StructureRecord(
                candidateLevel, candidateBossType, candidateBossVariant,
                candidateAnchorX, candidateAnchorY, candidateAnchorZ,
                candidateFootprintRadius, candidateChunksCovered,
                candidateStructureMinY, candidateStructureMaxY, candidateUnderground,
                System.currentTimeMillis(), null, false, null, false, 0);
        // putIfAbsent settles a race between two callers that both missed the get above: the
        // loser's record is thrown away and the winner's is returned, so only one record is ever
        // indexed per key and only the winner triggers a save.
        StructureRecord race = structureRecords.putIfAbsent(key, created);
        if (race != null) return race;
        // The per-world index is filled only after the main map accepts the record, so both maps
        // hold the same instance; a concurrent reader may briefly see it in structureRecords but
        // not yet in recordsByWorld.
        recordsByWorld.computeIfAbsent(key.world(), w -> new ConcurrentHashMap<>()).put(key, created);
        saveState();
        return created;
    }

    // ── Bulk access ──────────────────────────────────────────────────────────

    public static Map<Key, StructureRecord> allRecords() {
        // A shallow copy: the map can be iterated safely, but the records inside are the live
        // instances.
        return new HashMap<>(structureRecords);
    }

    public static Map<Key, StructureRecord> recordsForWorld(String worldName) {
        // The returned map is the live per-world map, or an immutable empty map for unknown
        // worlds.
        return recordsByWorld.getOrDefault(worldName, Map.of());
    }

    // ── Targeted mutators ─────────────────────────────────────────────────────

    /** Sets a cooldown expiry on an existing record. Silently ignores keys with no record. */
    public static void setCooldown(Key key, long untilMillis) {
        StructureRecord record = structureRecords.get(key);
        if (record == null) return;
        record.cooldownUntilMillis = untilMillis;
        saveState();
    }

    /** Sets the in-progress flag on an existing record. Silently ignores keys with no record. */
    public static void markInProgress(Key key, boolean inProgress) {
        StructureRecord record = structureRecords.get(key);
        if (record == null) return;
        record.inProgress = inProgress;
        saveState();
    }

    /** Records the bounding box of a discovered structure frame. Silently ignores keys with no record. */
    public static void addFrameBounds(Key key,
                                      int minX, int minY, int minZ,
                                      int maxX, int maxY, int maxZ) {
        StructureRecord record = structureRecords.get(key);
        if (record == null) return;
        FrameBounds bounds = new FrameBounds(minX, minY, minZ, maxX, maxY, maxZ);
        // A frame lit again is recorded once, so breaking it leaves no copy behind.
        if (record.frames.contains(bounds)) return;
        record.frames.add(bounds);
        saveState();
    }

    /** Removes a specific frame bounds entry. Silently ignores keys with no record. */
    public static void removeFrameBounds(Key key, FrameBounds bounds) {
        StructureRecord record = structureRecords.get(key);
        if (record == null) return;
        record.frames.remove(bounds);
        saveState();
    }

    // ── Level logic ───────────────────────────────────────────────────────────

    /** Roll a starting level for a newly discovered structure, picking from unlocked range. */
    public static int rollInitialLevel(Random random) {
        // With no ceiling unlocked every new structure starts at level 1; otherwise the level is
        // uniform in 1..ceiling inclusive.
        if (unlockedCeiling <= 0) return 1;
        return 1 + random.nextInt(unlockedCeiling);
    }

    private static void bumpUnlockCeiling(int clearedAtLevel, int ceilingIncrement) {
        // The first clear ever only sets the ceiling to one increment, whatever level was cleared;
        // the cleared level is not compared until the ceiling is non-zero.
        if (unlockedCeiling == 0) {
            unlockedCeiling = ceilingIncrement;
            return;
        }
        // Raises the ceiling in whole increments until it is strictly above the cleared level.
        // With ceiling 10 and increment 5, a clear at level 10 gives 15, and a clear at level 17
        // gives 15, then 20.
        while (clearedAtLevel >= unlockedCeiling) {
            unlockedCeiling += ceilingIncrement;
        }
    }

    /**
     * Calculate and apply post-clear outcome for a structure: to increase or decrease the level,
     * and update the global unlock ceiling if applicable.
     *
     * <p>Level-up chance starts at {@code levelUpStartChance} at level 1 and decays by
     * {@code decayPerLevel} per level, floored at {@code chanceFloor}.
     * When the roll succeeds, the level jumps by {@code random(jumpMin..jumpMax)}.
     *
     * @return the new (or unchanged) level.
     */
    public static int concludeEvent(Key key,
                                    boolean cleared,
                                    long timestampMillis,
                                    double levelUpStartChance,
                                    double decayPerLevel,
                                    double chanceFloor,
                                    int jumpMin,
                                    int jumpMax,
                                    int levelDownAmount,
                                    int ceilingIncrement,
                                    double streakBonusPerClear,
                                    double chanceCap) {
        StructureRecord record = structureRecords.get(key);
        // 0 signals that no record exists for the key; real levels are never below 1 after a
        // failure.
        if (record == null) return 0;

        // The in-progress flag is cleared on both outcomes, and cleared is overwritten, so a
        // failed rematch turns a cleared structure back into an uncleared one.
        record.inProgress = false;
        record.cleared = cleared;

        if (cleared) {
            record.lastClearedAtMillis = timestampMillis;
            // The ceiling is bumped using the level as it was before any level-up from this clear.
            bumpUnlockCeiling(record.level, ceilingIncrement);
            int preLevel = record.level;
            // Level-up chance is softened by both base decay and a streak bonus for each
            // back-to-back clear without a level gain.
            double chance = Math.max(chanceFloor, levelUpStartChance - decayPerLevel * (record.level - 1));
            // The streak bonus is added after the floor is applied, and the cap is applied last,
            // so the cap wins even when it is lower than the floor. With base 0.3, a streak of 4,
            // bonus 0.05 and cap 0.6, the chance becomes min(0.6, 0.5) = 0.5.
            chance = Math.min(chanceCap, chance + record.consecutiveClearsWithoutLevelUp * streakBonusPerClear);
            if (ThreadLocalRandom.current().nextDouble() < chance) {
                // Jump size is uniform over jumpMin..jumpMax inclusive; with 2..4 the nextInt
                // bound is 3, giving 2, 3 or 4. jumpMax below jumpMin makes the bound zero or
                // negative and nextInt throws.
                record.level += jumpMin + ThreadLocalRandom.current().nextInt(jumpMax - jumpMin + 1);
            }
            // The streak resets only when the level actually rose, so a successful roll with a
            // jump of zero or less counts as a clear without a level-up.
            if (record.level > preLevel) {
                record.consecutiveClearsWithoutLevelUp = 0;
            } else {
                record.consecutiveClearsWithoutLevelUp++;
            }
        } else {
            // A failed event lowers the level but never below 1; the streak counter is left
            // unchanged.
            record.level = Math.max(1, record.level - levelDownAmount);
        }

        saveState();
        return record.level;
    }

    // ── Persistence ───────────────────────────────────────────────────────────

    private static void loadState() {
        // With no file, the ceiling stays 0 and the registry starts empty.
        if (!stateFile.exists()) return;
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(stateFile);

        unlockedCeiling = yaml.getInt("global.unlocked-ceiling", 0);

        ConfigurationSection records = yaml.getConfigurationSection("records");
        if (records == null) return;
        for (String rawKey : records.getKeys(false)) {
            Key key = Key.deserialize(rawKey);
            ConfigurationSection section = records.getConfigurationSection(rawKey);
            if (key == null || section == null) continue;
            final EntityType bossType;
            try {
                // A missing boss-type reads as "", which valueOf rejects, so records without a
                // boss type are skipped with a warning as well.
                bossType = EntityType.valueOf(section.getString("boss-type", ""));
            } catch (IllegalArgumentException e) {
                ownerPlugin.getLogger().warning("[StructureEventsOverworld] Skipping corrupt state record for "
                        + rawKey + " — unknown boss-type.");
                continue;
            }
            StructureRecord record = new StructureRecord(
                    section.getInt("level", 1),
                    bossType,
                    section.getBoolean("boss-variant", false),
                    section.getInt("anchor-x", 0),
                    section.getInt("anchor-y", 0),
                    section.getInt("anchor-z", 0),
                    section.getInt("footprint-radius", 0),
                    section.getInt("chunks-covered", 1),
                    section.getInt("structure-min-y", section.getInt("anchor-y", 0)),
                    section.getInt("structure-max-y", section.getInt("anchor-y", 0)),
                    section.getBoolean("underground", false),
                    section.getLong("discovered-at", System.currentTimeMillis()),
                    section.contains("cooldown-until") ? section.getLong("cooldown-until") : null,
                    section.getBoolean("cleared", false),
                    section.contains("cleared-at") ? section.getLong("cleared-at") : null,
                    section.getBoolean("in-progress", false),
                    section.getInt("consecutive-clears-without-level-up", 0)
            );
            for (String raw : section.getStringList("frames")) {
                FrameBounds bounds = FrameBounds.deserialize(raw);
                // Unparseable frame strings are dropped one by one; the rest of the record still
                // loads.
                if (bounds != null) record.frames.add(bounds);
            }
            structureRecords.put(key, record);
            recordsByWorld.computeIfAbsent(key.world(), w -> new ConcurrentHashMap<>()).put(key, record);
        }
    }

    // Single-thread executor ensures writes are ordered and never run concurrently.
    // daemon=true means it won't prevent JVM shutdown if flushSync() is never called.
    private static final ExecutorService stateWriteExecutor =
            Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "OverworldStructureEventRegistry-StateWriter");
                // The writer thread is a daemon, so queued writes are lost if the JVM exits before
                // they run unless flushSync is called.
                t.setDaemon(true);
                return t;
            });

    /**
     * Queues building the state snapshot and writing it to disk on the writer thread,
     * so callers never block waiting on disk I/O.
     */
    private static void saveState() {
        // The snapshot is built on the writer thread when the task runs, not at call time, so it
        // reflects every change made before the task starts; several queued saves may each write
        // the same latest state.
        stateWriteExecutor.execute(() -> writeStateToDisk(buildStateYaml()));
    }

    /** Writes the current state to disk synchronously, then shuts down the writer thread. */
    public static void flushSync() {
        // Shuts down the writer and waits for queued writes to finish before writing on the
        // caller's thread, so only one write touches the file at a time. saveState calls made
        // after shutdown are rejected by the executor.
        stateWriteExecutor.shutdown();
        try {
            stateWriteExecutor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        writeStateToDisk(buildStateYaml());
    }

    /**
     * Builds a YamlConfiguration snapshot of all current state from in-memory maps.
     * Synchronized so snapshots are never built concurrently.
     */
    private static synchronized YamlConfiguration buildStateYaml() {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("global.unlocked-ceiling", unlockedCeiling);

        for (Map.Entry<Key, StructureRecord> entry : structureRecords.entrySet()) {
            // Keys are written with the same "|" format that loadState parses back through
            // Key.deserialize.
            String path = "records." + entry.getKey().serialize();
            StructureRecord record = entry.getValue();
            yaml.set(path + ".level", record.level);
            yaml.set(path + ".boss-type", record.bossType.name());
            yaml.set(path + ".boss-variant", record.bossVariant);
            yaml.set(path + ".anchor-x", record.anchorX);
            yaml.set(path + ".anchor-y", record.anchorY);
            yaml.set(path + ".anchor-z", record.anchorZ);
            yaml.set(path + ".footprint-radius", record.footprintRadius);
            yaml.set(path + ".chunks-covered", record.chunksCovered);
            yaml.set(path + ".structure-min-y", record.structureMinY);
            yaml.set(path + ".structure-max-y", record.structureMaxY);
            yaml.set(path + ".underground", record.underground);
            yaml.set(path + ".discovered-at", record.discoveredAtMillis);
            yaml.set(path + ".cleared", record.cleared);
            yaml.set(path + ".in-progress", record.inProgress);
            yaml.set(path + ".consecutive-clears-without-level-up", record.consecutiveClearsWithoutLevelUp);
            if (record.cooldownUntilMillis != null) {
                yaml.set(path + ".cooldown-until", record.cooldownUntilMillis);
            }
            if (record.lastClearedAtMillis != null) {
                yaml.set(path + ".cleared-at", record.lastClearedAtMillis);
            }
            // Frames are written only when present; on load a missing list reads as empty, so an
            // empty list round-trips.
            if (!record.frames.isEmpty()) {
                List<String> serializedFrames = new ArrayList<>();
                for (FrameBounds bounds : record.frames) {
                    serializedFrames.add(bounds.serialize());
                }
                yaml.set(path + ".frames", serializedFrames);
            }
        }
        return yaml;
    }

    private static void writeStateToDisk(YamlConfiguration yaml) {
        try {
            yaml.save(stateFile);
        } catch (IOException e) {
            ownerPlugin.getLogger().severe("[StructureEventsOverworld] Failed to save " + stateFile.getName()
                    + ": " + e.getMessage());
        }
    }
}
