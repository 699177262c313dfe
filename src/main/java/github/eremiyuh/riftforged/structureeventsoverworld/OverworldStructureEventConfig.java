package github.eremiyuh.riftforged.structureeventsoverworld;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.generator.structure.Structure;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Config wrapper for the Overworld Structure Events feature
 * (structure_events_overworld_config.yml).
 */
public class OverworldStructureEventConfig {

    /**
     * Used for the data folder, the bundled resource and the logger.
     */
    private final JavaPlugin plugin;
    /**
     * Fixed path inside the plugin data folder; load() creates it from the bundled resource when
     * absent.
     */
    private final File configFile;
    /**
     * Replaced on every load(); all cached fields below are derived from it in cache().
     */
    private FileConfiguration config;

    private List<String> worldNames;
    private int triggerRadiusBlocks;
    private Material portalFrameMaterial;
    private int portalFrameMinInteriorWidth;
    private int portalFrameMinInteriorHeight;
    private int portalFrameMaxInteriorWidth;
    private int portalFrameMaxInteriorHeight;
    private int awaitingEntryTimeoutMinutes;
    private int minSpawnRadiusBlocks;
    private int maxSpawnRadiusBlocks;
    private double guardArmorChance;
    private int maxBelowPlayerBlocks;
    private int interiorPaddingBlocks;
    private int undergroundMarginBlocks;
    private int respawnCooldownMinutes;
    private int failedRespawnCooldownSeconds;

    private double coreItemChance;
    private int enchantBooksMinCount;
    private int enchantBooksMaxCount;
    private double enchantmentStoneChance;
    private int emeraldMin;
    private int emeraldMax;
    private int diamondMin;
    private int diamondMax;
    private double armorTrimsChance;
    private int armorTrimsMinCount;
    private int armorTrimsMaxCount;
    private int goldenAppleMin;
    private int goldenAppleMax;
    private int enchantedGoldenAppleMin;
    private int enchantedGoldenAppleMax;
    private int goldenCarrotMin;
    private int goldenCarrotMax;
    private int goldIngotMin;
    private int goldIngotMax;
    private int totemMin;
    private int totemMax;
    private List<Integer> rocketAmounts;
    private double potionChance;
    private int potionMin;
    private int potionMax;
    private double worldBossCoreChance;
    private int worldBossCoreQuantity;
    private double worldBossSocketStoneChance;
    private double worldBossMaterialChance;
    private int ironGolemPunishCooldownSeconds;

    private int phase1MobsPerChunk;
    private int phase2MobsPerChunk;
    private int bossEscortMobsPerChunk;
    private int maxChunksCoveredForScaling;
    private int dynamicMapMobCountMultiplier;
    private int dynamicMapPhase1MaxMobs;
    private int dynamicMapPhase2MaxMobs;
    private int dynamicMapBossEscortMaxMobs;
    private int phaseSpawnDurationSeconds;
    private int interPhaseDelaySeconds;
    private int requiredKillsPerPhase;
    private int abandonCheckIntervalSeconds;
    private int abandonRadiusBlocks;
    private int broadcastRadiusBlocks;
    private int celebrationDurationSeconds;
    private int celebrationRadiusBlocks;
    /**
     * The pools below are rebuilt by cache() on every load. The fallback lists are immutable,
     * while the parsed ones are mutable ArrayLists.
     */
    private List<EntityType> mobPool;
    private List<GearTier> gearTiers;
    private List<Structure> structures;
    private List<EntityType> bossPool;
    private int levelingMaxLevel;
    private double levelingCurveExponent;
    private double levelingHpMultScale;
    private double levelingDmgMultScale;
    private double levelingBossFlatHpBase;
    private double levelingBossFlatHpPerLevel;
    private int levelingUnlockCeilingIncrement;
    private double levelingLevelUpStartChance;
    private double levelingLevelUpChanceDecayPerLevel;
    private double levelingLevelUpChanceFloor;
    private int levelingLevelUpJumpMin;
    private int levelingLevelUpJumpMax;
    private int levelingLevelDownAmount;
    private double levelingLevelUpStreakBonusPerClear;
    private double levelingLevelUpChanceCap;

    /** Config version written after the legacy-default migration has run. */
    private static final int CURRENT_CONFIG_VERSION = 2;

    /** One gear tier: armor material prefix and protection level for levels up to maxLevel. */
    public record GearTier(int maxLevel, String materialPrefix, int protectionLevel) {}

    /** Constructs the config wrapper and performs the initial load and cache. */
    public OverworldStructureEventConfig(final JavaPlugin plugin) {
        // The constructor loads immediately, so every getter returns populated values as soon as
        // construction finishes.
        this.plugin = plugin;
        this.configFile = new File(plugin.getDataFolder(), "structure_events_overworld_config.yml");
        this.load();
    }

    /** Writes the default YAML if absent, migrates legacy defaults, loads it, attaches built-in defaults, caches all values. */
    public void load() {
        if (!this.configFile.exists()) {
            // Passing false never overwrites an existing file. Only a missing file is replaced
            // with the bundled copy.
            this.plugin.saveResource("structure_events_overworld_config.yml", false);
        }
        // Migration must come before the file is loaded below, because it rewrites the file on
        // disk; reversing the order would cache the stale legacy values for this load.
        this.migrateLegacyDefaults();
        // This is a fresh load, so a reload discards any earlier in-memory state and rereads the
        // file after migration.
        this.config = YamlConfiguration.loadConfiguration(this.configFile);
        // The stream is null when the resource is not in the plugin jar; in that case only the
        // inline fallbacks in cache() apply.
        InputStream stream = this.plugin.getResource("structure_events_overworld_config.yml");
        if (stream != null) {
            YamlConfiguration defaults = YamlConfiguration.loadConfiguration(
                    new InputStreamReader(stream, StandardCharsets.UTF_8));
            // The bundled resource supplies values for paths missing from the user file. These
            // fill gaps ahead of the hard-coded fallbacks in cache(), which then apply only when
            // the resource also lacks the path or cannot be found.
            this.config.setDefaults(defaults);
            // copyDefaults affects only what is copied on a later save. Nothing in this class
            // saves this.config, so the file on disk is not modified here.
            this.config.options().copyDefaults(true);
        }
        this.cache();
    }

    /**
     * One-time migration of changed loot defaults. Only rewrites a value whose on-disk number still
     * exactly matches the old default (or is missing). Gated behind {@code config-version}, which is
     * set and saved afterwards so the migration runs at most once.
     */
    private void migrateLegacyDefaults() {
        // Reads the file separately from this.config so the migration sees only on-disk values,
        // never bundled defaults.
        YamlConfiguration raw = YamlConfiguration.loadConfiguration(this.configFile);
        // A file without config-version counts as version 1, so any file predating the marker gets
        // migrated once. A file already at version 2 or higher is left untouched on every later
        // load.
        if (raw.getInt("config-version", 1) >= CURRENT_CONFIG_VERSION) {
            return;
        }

        String base = "structure-events-overworld.loot.";
        this.migrateIfUnchanged(raw, base + "armor-trims-chance", 0.30, 0.10);
        this.migrateIfUnchanged(raw, base + "golden-carrot-min", 30, 5);
        this.migrateIfUnchanged(raw, base + "golden-carrot-max", 64, 10);
        this.migrateIfUnchanged(raw, base + "totem-min", 5, 1);
        this.migrateIfUnchanged(raw, base + "totem-max", 10, 5);
        this.migrateIfUnchanged(raw, base + "potion-min", 10, 1);
        this.migrateIfUnchanged(raw, base + "potion-max", 20, 5);

        // The version is stamped even when no value matched its old default, so customised values
        // are never revisited by this migration on later loads.
        raw.set("config-version", CURRENT_CONFIG_VERSION);
        try {
            // Raw is saved back whole, so the file on disk ends up in the YAML library's own
            // formatting, not the hand-written layout.
            raw.save(this.configFile);
        } catch (IOException e) {
            // A failed save is only logged. The version marker then stays unwritten on disk, so
            // the migration is attempted again on the next load, and this load still reads the
            // unmigrated file.
            this.plugin.getLogger().warning("[StructureEventsOverworld] Failed to save migrated config: " + e.getMessage());
        }
    }

    private void migrateIfUnchanged(final YamlConfiguration raw, final String path, final double oldDefault, final double newDefault) {
        // A missing key reads as oldDefault, so an absent entry counts as unchanged and gets the
        // new default written. The exact double comparison holds for int paths too: a stored 30
        // reads back as 30.0 and matches.
        if (raw.getDouble(path, oldDefault) != oldDefault) {
            return;
        }
        // Writes only into the raw in-memory copy; the change reaches disk when
        // migrateLegacyDefaults saves it after all paths are handled.
        raw.set(path, newDefault);
    }

    private void cache() {
        // All keys sit under this root. Getters return the values cached here, not live reads, so
        // edits to the file take effect only after load().
        String base = "structure-events-overworld.";

        this.worldNames = this.config.getStringList(base + "world-names");
        // An empty or missing list falls back to the single world "world", so the feature always
        // has at least one world.
        if (this.worldNames.isEmpty()) {
            this.worldNames = List.of("world");
        }
        this.triggerRadiusBlocks = this.config.getInt(base + "scan.trigger-radius-blocks", 10);
        // Material.matchMaterial accepts looser spellings; an unrecognised name gives null, and
        // that falls back to EMERALD_BLOCK instead of leaving the field null.
        Material frameMat = Material.matchMaterial(this.config.getString(base + "scan.portal-frame-material", "EMERALD_BLOCK"));
        this.portalFrameMaterial = frameMat != null ? frameMat : Material.EMERALD_BLOCK;
        this.portalFrameMinInteriorWidth = this.config.getInt(base + "scan.portal-frame-min-interior-width", 2);
        this.portalFrameMinInteriorHeight = this.config.getInt(base + "scan.portal-frame-min-interior-height", 3);
        this.portalFrameMaxInteriorWidth = this.config.getInt(base + "scan.portal-frame-max-interior-width", 21);
        this.portalFrameMaxInteriorHeight = this.config.getInt(base + "scan.portal-frame-max-interior-height", 21);
        this.awaitingEntryTimeoutMinutes = this.config.getInt(base + "scan.awaiting-entry-timeout-minutes", 5);
        this.minSpawnRadiusBlocks = this.config.getInt(base + "guards.min-spawn-radius-blocks", 4);
        this.maxSpawnRadiusBlocks = this.config.getInt(base + "guards.max-spawn-radius-blocks", 24);
        // Chances are read as plain doubles and are not clamped to [0,1] here.
        this.guardArmorChance = this.config.getDouble(base + "guards.armor-chance", 0.10);
        this.maxBelowPlayerBlocks = this.config.getInt(base + "guards.max-below-player-blocks", 5);
        this.interiorPaddingBlocks = this.config.getInt(base + "guards.interior-padding-blocks", 6);
        this.undergroundMarginBlocks = this.config.getInt(base + "guards.underground-margin-blocks", 12);
        this.respawnCooldownMinutes = this.config.getInt(base + "guards.respawn-cooldown-minutes", 5);
        this.failedRespawnCooldownSeconds = this.config.getInt(base + "guards.failed-respawn-cooldown-seconds", 10);
        // Read from the guards section even though it is grouped with pacing in the fields.
        this.requiredKillsPerPhase = this.config.getInt(base + "guards.required-kills-per-phase", 10);
        this.coreItemChance = this.config.getDouble(base + "loot.core-item-chance", 0.30);
        this.enchantBooksMinCount = this.config.getInt(base + "loot.enchant-books-min-count", 1);
        this.enchantBooksMaxCount = this.config.getInt(base + "loot.enchant-books-max-count", 6);
        this.enchantmentStoneChance = this.config.getDouble(base + "loot.enchantment-stone-chance", 0.30);
        this.emeraldMin = this.config.getInt(base + "loot.emerald-min", 20);
        this.emeraldMax = this.config.getInt(base + "loot.emerald-max", 64);
        this.diamondMin = this.config.getInt(base + "loot.diamond-min", 10);
        this.diamondMax = this.config.getInt(base + "loot.diamond-max", 20);
        this.armorTrimsChance = this.config.getDouble(base + "loot.armor-trims-chance", 0.30);
        this.armorTrimsMinCount = this.config.getInt(base + "loot.armor-trims-min-count", 1);
        this.armorTrimsMaxCount = this.config.getInt(base + "loot.armor-trims-max-count", 3);
        this.goldenAppleMin = this.config.getInt(base + "loot.golden-apple-min", 3);
        this.goldenAppleMax = this.config.getInt(base + "loot.golden-apple-max", 10);
        this.enchantedGoldenAppleMin = this.config.getInt(base + "loot.enchanted-golden-apple-min", 1);
        this.enchantedGoldenAppleMax = this.config.getInt(base + "loot.enchanted-golden-apple-max", 3);
        // These inline fallbacks still carry the pre-migration numbers (30/64, 5/10, 10/20, 0.30).
        // They apply only when neither the file nor the bundled resource supplies the path.
        this.goldenCarrotMin = this.config.getInt(base + "loot.golden-carrot-min", 30);
        this.goldenCarrotMax = this.config.getInt(base + "loot.golden-carrot-max", 64);
        this.goldIngotMin = this.config.getInt(base + "loot.gold-ingot-min", 10);
        this.goldIngotMax = this.config.getInt(base + "loot.gold-ingot-max", 20);
        this.totemMin = this.config.getInt(base + "loot.totem-min", 5);
        this.totemMax = this.config.getInt(base + "loot.totem-max", 10);
        // An empty or missing list falls back to 10, 20 and 30 so the list is never empty.
        this.rocketAmounts = this.config.getIntegerList(base + "loot.rocket-amounts");
        if (this.rocketAmounts.isEmpty()) {
            this.rocketAmounts = List.of(10, 20, 30);
        }
        this.potionChance = this.config.getDouble(base + "loot.potion-chance", 0.3);
        this.potionMin = this.config.getInt(base + "loot.potion-min", 10);
        this.potionMax = this.config.getInt(base + "loot.potion-max", 20);
        this.worldBossCoreChance = this.config.getDouble(base + "loot.worldboss-core-chance", 0.30);
        this.worldBossCoreQuantity = this.config.getInt(base + "loot.worldboss-core-quantity", 1);
        this.worldBossSocketStoneChance = this.config.getDouble(base + "loot.worldboss-socket-stone-chance", 0.20);
        this.worldBossMaterialChance = this.config.getDouble(base + "loot.worldboss-material-chance", 0.30);
        this.ironGolemPunishCooldownSeconds = this.config.getInt(base + "world-boss.iron-golem-punish-cooldown-seconds", 5);
        this.phase1MobsPerChunk = this.config.getInt(base + "guards.phase1-mobs-per-chunk", 3);
        this.phase2MobsPerChunk = this.config.getInt(base + "guards.phase2-mobs-per-chunk", 3);
        this.bossEscortMobsPerChunk = this.config.getInt(base + "guards.boss-escort-mobs-per-chunk", 3);
        this.maxChunksCoveredForScaling = this.config.getInt(base + "guards.max-chunks-covered-for-scaling", 10);
        this.dynamicMapMobCountMultiplier = this.config.getInt(base + "guards.dynamic-map-mob-count-multiplier", 5);
        this.dynamicMapPhase1MaxMobs = this.config.getInt(base + "guards.dynamic-map-phase1-max-mobs", 15);
        this.dynamicMapPhase2MaxMobs = this.config.getInt(base + "guards.dynamic-map-phase2-max-mobs", 15);
        this.dynamicMapBossEscortMaxMobs = this.config.getInt(base + "guards.dynamic-map-boss-escort-max-mobs", 15);
        this.phaseSpawnDurationSeconds = this.config.getInt(base + "pacing.phase-spawn-duration-seconds", 5);
        this.interPhaseDelaySeconds = this.config.getInt(base + "pacing.inter-phase-delay-seconds", 60);
        this.abandonCheckIntervalSeconds = this.config.getInt(base + "abandon.check-interval-seconds", 20);
        this.abandonRadiusBlocks = this.config.getInt(base + "abandon.radius-blocks", 80);
        this.broadcastRadiusBlocks = this.config.getInt(base + "broadcast-radius-blocks", 150);
        this.celebrationDurationSeconds = this.config.getInt(base + "loot.celebration-duration-seconds", 20);
        this.celebrationRadiusBlocks = this.config.getInt(base + "loot.celebration-radius-blocks", 100);

        // Entries must match EntityType constant names exactly, including case. Unknown names are
        // logged and skipped, and if none survive, the pool falls back to zombie, skeleton and
        // piglin.
        this.mobPool = new ArrayList<>();
        for (String mobName : this.config.getStringList(base + "mob-pool")) {
            try {
                this.mobPool.add(EntityType.valueOf(mobName));
            } catch (IllegalArgumentException e) {
                this.plugin.getLogger().warning("[StructureEventsOverworld] Unknown mob-pool entry: " + mobName);
            }
        }
        if (this.mobPool.isEmpty()) {
            this.mobPool = List.of(EntityType.ZOMBIE, EntityType.SKELETON, EntityType.PIGLIN);
        }

        // Unlike the other pools, gear tiers have no fallback, so an absent or fully invalid list
        // leaves this empty.
        this.gearTiers = new ArrayList<>();
        // Entries missing any of the three keys are dropped silently. A non-numeric max-level or
        // protection throws ClassCastException and aborts the whole cache step.
        for (Map<?, ?> entry : this.config.getMapList(base + "gear-tiers")) {
            Object maxLevelObj = entry.get("max-level");
            Object materialObj = entry.get("material");
            Object protectionObj = entry.get("protection");
            if (maxLevelObj == null || materialObj == null || protectionObj == null) {
                continue;
            }
            this.gearTiers.add(new GearTier(
                    ((Number) maxLevelObj).intValue(),
                    materialObj.toString(),
                    ((Number) protectionObj).intValue()));
        }
        // Sorting ascending lets callers pick the first tier whose maxLevel is at least the
        // current level. Tiers with equal maxLevel keep their file order because the sort is
        // stable.
        this.gearTiers.sort((a, b) -> Integer.compare(a.maxLevel(), b.maxLevel()));

        this.structures = new ArrayList<>();
        // Names are lowercased and looked up in the minecraft namespace, so "VILLAGE_PLAINS" and
        // "village_plains" resolve the same. Unknown names are logged and skipped, and the list
        // may end up empty because there is no fallback.
        for (String structureName : this.config.getStringList(base + "structures")) {
            Structure structure = Registry.STRUCTURE.get(
                    NamespacedKey.minecraft(structureName.toLowerCase(Locale.ROOT)));
            if (structure != null) {
                this.structures.add(structure);
            } else {
                this.plugin.getLogger().warning("[StructureEventsOverworld] Unknown structure entry: " + structureName);
            }
        }

        this.bossPool = new ArrayList<>();
        // Same rules as the mob pool: exact constant names, unknown entries logged, and an empty
        // result falls back to zombified piglin and piglin brute.
        for (String bossName : this.config.getStringList(base + "boss-pool")) {
            try {
                this.bossPool.add(EntityType.valueOf(bossName));
            } catch (IllegalArgumentException e) {
                this.plugin.getLogger().warning("[StructureEventsOverworld] Unknown boss-pool entry: " + bossName);
            }
        }
        if (this.bossPool.isEmpty()) {
            this.bossPool = List.of(EntityType.ZOMBIFIED_PIGLIN, EntityType.PIGLIN_BRUTE);
        }

        // None of the leveling values are range-checked here, so min/max pairs and chances can be
        // inconsistent if the file sets them so.
        this.levelingMaxLevel = this.config.getInt(base + "leveling.max-level", 99);
        this.levelingCurveExponent = this.config.getDouble(base + "leveling.curve-exponent", 0.70);
        this.levelingHpMultScale = this.config.getDouble(base + "leveling.hp-mult-scale", 1.0);
        this.levelingDmgMultScale = this.config.getDouble(base + "leveling.dmg-mult-scale", 2.0);
        this.levelingBossFlatHpBase = this.config.getDouble(base + "leveling.boss-flat-hp-base", 400.0);
        this.levelingBossFlatHpPerLevel = this.config.getDouble(base + "leveling.boss-flat-hp-per-level", 100.0);
        this.levelingUnlockCeilingIncrement = this.config.getInt(base + "leveling.unlock-ceiling-increment", 10);
        this.levelingLevelUpStartChance = this.config.getDouble(base + "leveling.level-up-start-chance", 0.50);
        this.levelingLevelUpChanceDecayPerLevel = this.config.getDouble(base + "leveling.level-up-chance-decay-per-level", 0.005);
        this.levelingLevelUpChanceFloor = this.config.getDouble(base + "leveling.level-up-chance-floor", 0.05);
        this.levelingLevelUpJumpMin = this.config.getInt(base + "leveling.level-up-jump-min", 0);
        this.levelingLevelUpJumpMax = this.config.getInt(base + "leveling.level-up-jump-max", 1);
        this.levelingLevelDownAmount = this.config.getInt(base + "leveling.level-down-amount", 1);
        this.levelingLevelUpStreakBonusPerClear = this.config.getDouble(base + "leveling.level-up-streak-bonus-per-clear", 0.10);
        this.levelingLevelUpChanceCap = this.config.getDouble(base + "leveling.level-up-chance-cap", 0.99);
    }

    /** @return configured world names (default {@code world}) */
    public List<String> getWorldNames() { return this.worldNames; }

    /** @return trigger radius in blocks */
    public int getTriggerRadiusBlocks() { return this.triggerRadiusBlocks; }

    /** @return material the portal frame is built from (default {@code EMERALD_BLOCK}) */
    public Material getPortalFrameMaterial() { return this.portalFrameMaterial; }

    /** @return minimum interior width of the portal frame */
    public int getPortalFrameMinInteriorWidth() { return this.portalFrameMinInteriorWidth; }

    /** @return minimum interior height of the portal frame */
    public int getPortalFrameMinInteriorHeight() { return this.portalFrameMinInteriorHeight; }

    /** @return maximum interior width of the portal frame */
    public int getPortalFrameMaxInteriorWidth() { return this.portalFrameMaxInteriorWidth; }

    /** @return maximum interior height of the portal frame */
    public int getPortalFrameMaxInteriorHeight() { return this.portalFrameMaxInteriorHeight; }

    /** @return timeout in minutes while awaiting entry */
    public int getAwaitingEntryTimeoutMinutes() { return this.awaitingEntryTimeoutMinutes; }

    /** @return lower bound of the guard spawn radius in blocks */
    public int getMinSpawnRadiusBlocks() { return this.minSpawnRadiusBlocks; }

    /** @return upper bound of the guard spawn radius in blocks */
    public int getMaxSpawnRadiusBlocks() { return this.maxSpawnRadiusBlocks; }

    /** @return chance in [0,1] that a guard gets armor */
    public double getGuardArmorChance() { return this.guardArmorChance; }

    /** @return max blocks below the player where guards may spawn */
    public int getMaxBelowPlayerBlocks() { return this.maxBelowPlayerBlocks; }

    /** @return interior padding in blocks used for guard spawning */
    public int getInteriorPaddingBlocks() { return this.interiorPaddingBlocks; }

    /** @return underground margin in blocks used for guard spawning */
    public int getUndergroundMarginBlocks() { return this.undergroundMarginBlocks; }

    /** @return respawn cooldown in minutes */
    public int getRespawnCooldownMinutes() { return this.respawnCooldownMinutes; }

    /** @return cooldown in seconds after a failed respawn */
    public int getFailedRespawnCooldownSeconds() { return this.failedRespawnCooldownSeconds; }

    /** @return kills required to complete a phase */
    public int getRequiredKillsPerPhase() { return this.requiredKillsPerPhase; }

    /** @return chance in [0,1] of a core item drop */
    public double getCoreItemChance() { return this.coreItemChance; }

    /** @return minimum number of enchanted books in the loot */
    public int getEnchantBooksMinCount() { return this.enchantBooksMinCount; }

    /** @return maximum number of enchanted books in the loot */
    public int getEnchantBooksMaxCount() { return this.enchantBooksMaxCount; }

    /** @return chance in [0,1] that the loot includes an enchantment stone */
    public double getEnchantmentStoneChance() { return this.enchantmentStoneChance; }

    /** @return minimum emerald stack in the loot */
    public int getEmeraldMin() { return this.emeraldMin; }

    /** @return maximum emerald stack in the loot */
    public int getEmeraldMax() { return this.emeraldMax; }

    /** @return minimum diamond stack in the loot */
    public int getDiamondMin() { return this.diamondMin; }

    /** @return maximum diamond stack in the loot */
    public int getDiamondMax() { return this.diamondMax; }

    /** @return chance in [0,1] that the loot includes armor trims */
    public double getArmorTrimsChance() { return this.armorTrimsChance; }

    /** @return minimum number of armor trims when the armor-trims roll succeeds */
    public int getArmorTrimsMinCount() { return this.armorTrimsMinCount; }

    /** @return maximum number of armor trims when the armor-trims roll succeeds */
    public int getArmorTrimsMaxCount() { return this.armorTrimsMaxCount; }

    /** @return minimum golden-apple stack in the loot */
    public int getGoldenAppleMin() { return this.goldenAppleMin; }

    /** @return maximum golden-apple stack in the loot */
    public int getGoldenAppleMax() { return this.goldenAppleMax; }

    /** @return minimum enchanted-golden-apple stack in the loot */
    public int getEnchantedGoldenAppleMin() { return this.enchantedGoldenAppleMin; }

    /** @return maximum enchanted-golden-apple stack in the loot */
    public int getEnchantedGoldenAppleMax() { return this.enchantedGoldenAppleMax; }

    /** @return minimum golden-carrot stack in the loot */
    public int getGoldenCarrotMin() { return this.goldenCarrotMin; }

    /** @return maximum golden-carrot stack in the loot */
    public int getGoldenCarrotMax() { return this.goldenCarrotMax; }

    /** @return minimum gold-ingot stack in the loot */
    public int getGoldIngotMin() { return this.goldIngotMin; }

    /** @return maximum gold-ingot stack in the loot */
    public int getGoldIngotMax() { return this.goldIngotMax; }

    /** @return minimum totem-of-undying stack in the loot */
    public int getTotemMin() { return this.totemMin; }

    /** @return maximum totem-of-undying stack in the loot */
    public int getTotemMax() { return this.totemMax; }

    /** @return possible rocket stack sizes in the loot */
    public List<Integer> getRocketAmounts() { return this.rocketAmounts; }

    /** @return chance in [0,1] that the loot includes potions */
    public double getPotionChance() { return this.potionChance; }

    /** @return minimum number of potions when the potion roll succeeds */
    public int getPotionMin() { return this.potionMin; }

    /** @return maximum number of potions when the potion roll succeeds */
    public int getPotionMax() { return this.potionMax; }

    /** @return chance in [0,1] of a world-boss core drop */
    public double getWorldBossCoreChance() { return this.worldBossCoreChance; }

    /** @return number of cores dropped on a successful world-boss core roll */
    public int getWorldBossCoreQuantity() { return this.worldBossCoreQuantity; }

    /** @return chance in [0,1] of a world-boss socket stone drop */
    public double getWorldBossSocketStoneChance() { return this.worldBossSocketStoneChance; }

    /** @return chance in [0,1] of a world-boss material drop */
    public double getWorldBossMaterialChance() { return this.worldBossMaterialChance; }

    /** @return iron golem punish cooldown in seconds */
    public int getIronGolemPunishCooldownSeconds() { return this.ironGolemPunishCooldownSeconds; }

    /** @return Phase-1 guard count per chunk covered */
    public int getPhase1MobsPerChunk() { return this.phase1MobsPerChunk; }

    /** @return Phase-2 guard count per chunk covered */
    public int getPhase2MobsPerChunk() { return this.phase2MobsPerChunk; }

    /** @return boss escort count per chunk covered */
    public int getBossEscortMobsPerChunk() { return this.bossEscortMobsPerChunk; }

    /** @return cap on the chunk count used by {@link #scaledCount(int, int)} */
    public int getMaxChunksCoveredForScaling() { return this.maxChunksCoveredForScaling; }

    /** @return Dynamic Map mob count multiplier */
    public int getDynamicMapMobCountMultiplier() { return this.dynamicMapMobCountMultiplier; }

    /** @return Dynamic Map Phase-1 mob cap */
    public int getDynamicMapPhase1MaxMobs() { return this.dynamicMapPhase1MaxMobs; }

    /** @return Dynamic Map Phase-2 mob cap */
    public int getDynamicMapPhase2MaxMobs() { return this.dynamicMapPhase2MaxMobs; }

    /** @return Dynamic Map boss escort mob cap */
    public int getDynamicMapBossEscortMaxMobs() { return this.dynamicMapBossEscortMaxMobs; }

    /** @return duration in seconds of a phase's spawning */
    public int getPhaseSpawnDurationSeconds() { return this.phaseSpawnDurationSeconds; }

    /** @return delay in seconds between phases */
    public int getInterPhaseDelaySeconds() { return this.interPhaseDelaySeconds; }

    /** @return seconds between abandonment checks */
    public int getAbandonCheckIntervalSeconds() { return this.abandonCheckIntervalSeconds; }

    /** @return abandonment radius in blocks */
    public int getAbandonRadiusBlocks() { return this.abandonRadiusBlocks; }

    /** @return broadcast radius in blocks */
    public int getBroadcastRadiusBlocks() { return this.broadcastRadiusBlocks; }

    /** @return celebration duration in seconds */
    public int getCelebrationDurationSeconds() { return this.celebrationDurationSeconds; }

    /** @return celebration radius in blocks */
    public int getCelebrationRadiusBlocks() { return this.celebrationRadiusBlocks; }

    /**
     * Scales a flat per-chunk guard count by how many chunks a structure's footprint covers,
     * clamping the chunk count to at least 1 and at most {@link #getMaxChunksCoveredForScaling()},
     * and capping the total at {@link #MAX_SCALED_MOB_COUNT} (100).
     */
    public int scaledCount(final int mobsPerChunk, final int chunksCovered) {
        // Clamps the chunk count to [1, maxChunksCoveredForScaling]; with the defaults (cap 10),
        // chunksCovered = 0 becomes 1 and 25 becomes 10. If the configured cap is below 1,
        // Math.min wins and the effective count drops to that value, so a cap of 0 yields a total
        // of 0.
        int effectiveChunks = Math.min(Math.max(1, chunksCovered), this.maxChunksCoveredForScaling);
        // Caps the product at MAX_SCALED_MOB_COUNT. With 3 per chunk and 10 chunks the result is
        // 30, while 15 per chunk over 10 chunks gives 150 and is cut to 100.
        return Math.min(mobsPerChunk * effectiveChunks, MAX_SCALED_MOB_COUNT);
    }

    /** The absolute ceiling on a scaled mob count. */
    public static final int MAX_SCALED_MOB_COUNT = 100;

    /** @return pool of guard entity types */
    public List<EntityType> getMobPool() { return this.mobPool; }

    /** @return gear tiers sorted ascending by {@code maxLevel} */
    public List<GearTier> getGearTiers() { return this.gearTiers; }

    /** @return configured overworld structures */
    public List<Structure> getStructures() { return this.structures; }

    /** @return pool of boss entity types */
    public List<EntityType> getBossPool() { return this.bossPool; }

    /** @return level cap */
    public int getLevelingMaxLevel() { return this.levelingMaxLevel; }

    /** @return leveling curve exponent */
    public double getLevelingCurveExponent() { return this.levelingCurveExponent; }

    /** @return HP multiplier scale */
    public double getLevelingHpMultScale() { return this.levelingHpMultScale; }

    /** @return damage multiplier scale */
    public double getLevelingDmgMultScale() { return this.levelingDmgMultScale; }

    /** @return base flat boss HP */
    public double getLevelingBossFlatHpBase() { return this.levelingBossFlatHpBase; }

    /** @return additional flat boss HP per level */
    public double getLevelingBossFlatHpPerLevel() { return this.levelingBossFlatHpPerLevel; }

    /** @return unlock ceiling increment in levels */
    public int getLevelingUnlockCeilingIncrement() { return this.levelingUnlockCeilingIncrement; }

    /** @return starting level-up chance */
    public double getLevelingLevelUpStartChance() { return this.levelingLevelUpStartChance; }

    /** @return level-up chance decay per level */
    public double getLevelingLevelUpChanceDecayPerLevel() { return this.levelingLevelUpChanceDecayPerLevel; }

    /** @return lowest level-up chance */
    public double getLevelingLevelUpChanceFloor() { return this.levelingLevelUpChanceFloor; }

    /** @return minimum levels jumped on a level-up */
    public int getLevelingLevelUpJumpMin() { return this.levelingLevelUpJumpMin; }

    /** @return maximum levels jumped on a level-up */
    public int getLevelingLevelUpJumpMax() { return this.levelingLevelUpJumpMax; }

    /** @return levels lost on a level-down */
    public int getLevelingLevelDownAmount() { return this.levelingLevelDownAmount; }

    /** @return level-up chance bonus per consecutive clear */
    public double getLevelingLevelUpStreakBonusPerClear() { return this.levelingLevelUpStreakBonusPerClear; }

    /** @return highest allowed level-up chance */
    public double getLevelingLevelUpChanceCap() { return this.levelingLevelUpChanceCap; }
}
