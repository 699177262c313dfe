package github.eremiyuh.riftforged.rifttest;

import github.eremiyuh.riftforged.playerrpg.GearLevelSystem;
import github.eremiyuh.riftforged.playerrpg.MonsterStatCalculator;
import github.eremiyuh.riftforged.playerrpg.RollableStat;
import github.eremiyuh.riftforged.playerrpg.WorldBossBarManager;
import github.eremiyuh.riftforged.playerrpg.WorldBossDamageTracker;
import github.eremiyuh.riftforged.playerrpg.WorldBossGearDropTable;
import github.eremiyuh.riftforged.playerrpg.WorldBossGolemPunisher;
import github.eremiyuh.riftforged.playerrpg.WorldBossRegistry;
import github.eremiyuh.riftforged.playerrpg.WorldBossThreatTracker;
import github.eremiyuh.riftforged.structureeventsoverworld.OverworldStructureEventConfig;
import github.eremiyuh.riftforged.structureeventsoverworld.OverworldStructureEventRegistry;
import github.eremiyuh.riftforged.structureeventsoverworld.StructureBossRitualFx;
import github.eremiyuh.riftforged.utils.EnchantmentStoneItem;
import github.eremiyuh.riftforged.utils.ItemUtils;
import github.eremiyuh.riftforged.utils.LandUtils;
import github.eremiyuh.riftforged.utils.WorldBossEpithets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.block.Chest;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.potion.PotionType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * The runtime behind the Dynamic Map feature. Drives a single dynamic rift instance at a time
 * off the shared {@link RiftDynamicMapState}.
 *
 * <p><b>Lifecycle</b> — {@link #startCombat} runs the phased guard spawning → boss ritual → boss
 * spawn, {@link #onMobDeath} starts the clear grace window before concluding, {@link #concludeFailed}
 * handles every failure path (nobody entered, everyone left, boss spawn problems), and
 * {@link #forceConcludeForShutdown} covers plugin disable.
 */
public final class RiftDynamicMapManager {

    // ── Boss stat baselines ─────────────────────────────────────────────────────────────────────
    // Bosses of these types use a fixed baseline instead of their high vanilla base HP/damage,
    // so the level curve isn't applied on top of already-large values.
    private static final double MELEE_BOSS_BASELINE_HP = 20.0;
    private static final double MELEE_BOSS_BASELINE_DMG = 9.0;
    private static final Set<EntityType> MELEE_BOSS_BASELINE_TYPES = EnumSet.of(
            EntityType.PIGLIN_BRUTE, EntityType.WARDEN, EntityType.RAVAGER);

    // ── Timing constants ────────────────────────────────────────────────────────────────────────
    /** Delay between the boss's death and the players being pulled back out. */
    private static final long CLEAR_GRACE_TICKS = 60 * 20L;
    private static final long WATCHDOG_INTERVAL_TICKS = 20 * 20L;

    /** How often awaitPhaseGate re-checks the kill count / timeout. */
    private static final long GATE_POLL_INTERVAL_TICKS = 20L;

    /** Loot chest celebration period — see {@link #startCelebration}. */
    private static final long CELEBRATION_PERIOD_TICKS = 10L; // one burst every 0.5s

    // ── Persistent-data tag for every entity this feature spawns ────────────────────────────────
    // The protection listeners check this tag to recognize mobs spawned by this feature, leaving
    // every other mob untouched. Stored in the PDC, so it survives restarts.
    private static NamespacedKey mobTagKey;

    /** Initializes the NamespacedKeys. Must be called before any listener runs. */
    public static void init(JavaPlugin plugin) {
        mobTagKey = new NamespacedKey(plugin, "rift_dynamic_map_mob");
        lootChestKey = new NamespacedKey(plugin, "rift_dynamic_map_loot_chest");
    }

    /** True only for an entity this feature spawned (tagged via {@link #tagMob}). */
    public static boolean isTaggedMob(LivingEntity entity) {
        return mobTagKey != null && entity.getPersistentDataContainer()
                .has(mobTagKey, PersistentDataType.BYTE);
    }

    // ── Persistent-data tag for the summoned loot chest itself ──────────────────────────────────
    // Lets RiftDynamicMapBlockProtectionListener protect only the boss's loot chest, not every
    // chest — tagged in {@link #fillLootChest}.
    private static NamespacedKey lootChestKey;

    /** True only for a Chest whose tile data carries the loot chest tag. */
    static boolean isLootChestBlock(Block block) {
        return lootChestKey != null && block.getState(false) instanceof Chest chest
                && chest.getPersistentDataContainer().has(lootChestKey, PersistentDataType.BYTE);
    }

    private static void tagMob(Monster monster) {
        monster.getPersistentDataContainer().set(mobTagKey, PersistentDataType.BYTE, (byte) 1);
    }

    // ── Collaborators ───────────────────────────────────────────────────────────────────────────
    private final JavaPlugin plugin;
    private final OverworldStructureEventConfig config;
    private final RiftDynamicMapFeature feature;
    private final Random random = new Random();
    private final NamespacedKey lootOwnerKey;

    // ── Current rift instance ───────────────────────────────────────────────────────────────────
    private RiftDynamicMapState currentState;

    RiftDynamicMapManager(JavaPlugin plugin, OverworldStructureEventConfig config,
                          RiftDynamicMapFeature feature) {
        this.plugin = plugin;
        this.config = config;
        this.feature = feature;
        this.lootOwnerKey = new NamespacedKey(plugin, "loot_owner");
        Bukkit.getPluginManager().registerEvents(new RiftDynamicMapMobProtectionListener(), plugin);
        Bukkit.getPluginManager().registerEvents(new RiftDynamicMapDeathListener(this), plugin);
        Bukkit.getPluginManager().registerEvents(new RiftDynamicMapBlockProtectionListener(), plugin);
    }

    private void log(String message) {
        plugin.getLogger().info("[RiftDynamicMap] " + message);
    }

    // ── Combat start ────────────────────────────────────────────────────────────────────────────

    /** Spawns guards phase by phase; each phase advances once its guards have spawned and the
     *  players have killed {@link OverworldStructureEventConfig#getRequiredKillsPerPhase} of them,
     *  or {@link OverworldStructureEventConfig#getInterPhaseDelaySeconds} has elapsed, whichever
     *  comes first. Phase 3 summons the boss. */
    void startCombat(RiftDynamicMapState state) {
        this.currentState = state;

        // Checked before anything is scheduled. Failing here means no watchdog or spawn task
        // exists yet to clean up.
        if (config.getBossPool().isEmpty()) {
            log("startCombat: boss pool is empty — check structure_events_overworld_config.yml "
                    + "'boss-pool'. Aborting.");
            concludeFailed(state, "no boss types configured",
                    "something went wrong summoning its ruler — sorry about that!");
            return;
        }

        // The footprint radius is a floor, so mobs can always spread across the whole structure
        // even if the configured radius is smaller.
        state.maxSpawnRadius = Math.max(config.getMaxSpawnRadiusBlocks(), state.footprintRadius);
        int multiplier = config.getDynamicMapMobCountMultiplier();
        int phase1Count = Math.min(config.getDynamicMapPhase1MaxMobs(),
                config.scaledCount(config.getPhase1MobsPerChunk() * multiplier, state.chunksCovered));
        int phase2Count = Math.min(config.getDynamicMapPhase2MaxMobs(),
                config.scaledCount(config.getPhase2MobsPerChunk() * multiplier, state.chunksCovered));
        int bossEscortCount = Math.min(config.getDynamicMapBossEscortMaxMobs(),
                config.scaledCount(config.getBossEscortMobsPerChunk() * multiplier, state.chunksCovered));
        // Seconds to ticks, with a floor of one second so a zero or negative delay can't make the
        // gate time out before its first poll.
        long phaseGateTimeoutTicks = Math.max(1, config.getInterPhaseDelaySeconds()) * 20L;
        // A negative configured quota is clamped to 0, which lets the gate pass on its first poll.
        int requiredKills = Math.max(0, config.getRequiredKillsPerPhase());

        log("startCombat: level=" + state.level + " boss=" + state.bossType
                + " phase1=" + phase1Count + " phase2=" + phase2Count + " bossEscort=" + bossEscortCount
                + " maxSpawnRadius=" + state.maxSpawnRadius
                + " requiredKillsPerPhase=" + requiredKills);

        // Abandonment watchdog — fails the rift once nobody is left inside.
        state.watchdogTask = Bukkit.getScheduler().runTaskTimer(plugin,
                () -> checkAbandonment(state), WATCHDOG_INTERVAL_TICKS, WATCHDOG_INTERVAL_TICKS);

        state.phase = RiftDynamicMapState.Phase.PHASE1;
        state.guardKillsThisPhase = 0;
        broadcast(state, ChatColor.RED + "" + ChatColor.BOLD + "The rift's guardians awaken. Fight!");
        // The kill quota is computed inside onComplete, that is, after the wave has finished
        // spawning. That makes activeMobs.size() the real survivor count at that moment, not the
        // requested count.
        trickleSpawnGuards(state, phase1Count, () -> awaitPhaseGate(state, phaseGateTimeoutTicks,
                // Clamp to how many guards are actually alive, so a partial spawn can't demand
                // more kills than exist and stall the gate until its timeout.
                Math.min(requiredKills, state.activeMobs.size()), () -> {
            state.phase = RiftDynamicMapState.Phase.PHASE2;
            state.guardKillsThisPhase = 0;
            // Survivors from phase 1 count toward the phase 2 cap, so only the gap is spawned.
            // Example: a cap of 20 with 7 still alive spawns 13, and a cap already met spawns 0.
            int phase2Gap = Math.max(0, phase2Count - state.activeMobs.size());
            broadcast(state, ChatColor.RED + "" + ChatColor.BOLD
                    + "More forces rally within the rift. It's about to get worse.");
            trickleSpawnGuards(state, phase2Gap, () -> awaitPhaseGate(state, phaseGateTimeoutTicks,
                    Math.min(requiredKills, state.activeMobs.size()),  // same clamp as above
                    () -> {
                state.phase = RiftDynamicMapState.Phase.PHASE3;
                state.guardKillsThisPhase = 0;
                // Same gap logic for the escort: the guards still alive when phase 3 starts count
                // against the escort cap.
                int bossEscortGap = Math.max(0, bossEscortCount - state.activeMobs.size());
                broadcast(state, ChatColor.DARK_PURPLE + "" + ChatColor.BOLD
                        + "The rift's ruler itself emerges to end this personally.");
                beginBossRitual(state, bossEscortGap);
            }));
        }));
    }

    /** Every {@link #GATE_POLL_INTERVAL_TICKS}, checks whether this phase's kill quota is met or
     *  the timeout elapsed, and runs {@code onReady} once either holds. */
    private void awaitPhaseGate(RiftDynamicMapState state, long timeoutTicks,
                                int requiredKills, Runnable onReady) {
        // This runnable is not tracked on the state, so cancelTasks cannot stop it. The active
        // check on each poll is what ends it after a conclusion.
        new BukkitRunnable() {
            long elapsedTicks = 0;

            @Override
            public void run() {
                if (!state.active) { // concluded meanwhile — just stop
                    this.cancel();
                    return;
                }
                // The first check runs one interval after scheduling. With a 30 s delay (600
                // ticks), the timeout fires on the 30th poll.
                elapsedTicks += GATE_POLL_INTERVAL_TICKS;
                boolean timedOut = elapsedTicks >= timeoutTicks;
                boolean killsReached = state.guardKillsThisPhase >= requiredKills;
                if (!timedOut && !killsReached) return;
                this.cancel();
                // The log line is only for a pure timeout. If kills and timeout are both reached
                // on the same poll, the gate advances without logging.
                if (timedOut && !killsReached) {
                    log("awaitPhaseGate: " + state.phase + " timed out after " + (elapsedTicks / 20) + "s"
                            + " with only " + state.guardKillsThisPhase + "/" + requiredKills
                            + " guard kills - advancing anyway, remaining guards stay alive.");
                }
                onReady.run();
            }
        }.runTaskTimer(plugin, GATE_POLL_INTERVAL_TICKS, GATE_POLL_INTERVAL_TICKS);
    }

    private void broadcast(RiftDynamicMapState state, String message) {
        for (UUID id : state.everParticipated) {
            Player p = Bukkit.getPlayer(id);
            if (p != null && p.isOnline()) p.sendMessage(message);
        }
    }

    /** Spawns {@code count} guards spread evenly across
     *  {@link OverworldStructureEventConfig#getPhaseSpawnDurationSeconds}. If not enough safe spots
     *  are found within the attempt budget, the rest are force-spawned near the portal. */
    private BukkitTask trickleSpawnGuards(RiftDynamicMapState state, int count, Runnable onComplete) {
        World world = state.dynamicWorld;
        // Spread the wave over the spawn duration. Example: 30 s is 600 ticks, and 12 guards gives
        // one attempt every 50 ticks. With count 0, the interval is the full duration and
        // maxAttempts is 0, so the first run (tick 0) completes immediately.
        long durationTicks = Math.max(1, config.getPhaseSpawnDurationSeconds()) * 20L;
        long intervalTicks = Math.max(1L, durationTicks / Math.max(1, count));
        // Twenty tries per requested guard. A failed findSafeSpot still uses an attempt, so the
        // wave always ends after at most count × 20 runs.
        int maxAttempts = count * ATTEMPT_BUDGET_MULTIPLIER;

        return new BukkitRunnable() {
            int spawned = 0;
            int attempts = 0;

            @Override
            public void run() {
                // A mid-spawn conclusion just stops this wave early.
                if (!state.active) {
                    this.cancel();
                    return;
                }
                // This is checked before attempting, so onComplete runs on the run after the last
                // spawn, one interval later.
                if (spawned >= count || attempts >= maxAttempts) {
                    this.cancel();
                    if (spawned < count) {
                        int shortfall = count - spawned;
                        log("trickleSpawnGuards: only found safe spots for " + spawned + "/" + count
                                + " after " + attempts + " attempts - force-spawning remaining " + shortfall
                                + " at the portal so the phase cap is still met.");
                        // Bounded retry budget; settles for a partial spawn if even this fails.
                        int forceSpawned = 0;
                        int forceAttempts = 0;
                        int maxForceAttempts = shortfall * FORCE_SPAWN_RETRY_MULTIPLIER;
                        while (forceSpawned < shortfall && forceAttempts < maxForceAttempts) {
                            forceAttempts++;
                            Location fallback = portalFallbackSpot(world, state);
                            if (spawnGuardAt(fallback, state, world)) forceSpawned++;
                        }
                        if (forceSpawned < shortfall) {
                            log("trickleSpawnGuards: force-spawn also fell short - only got "
                                    + forceSpawned + "/" + shortfall + " after " + forceAttempts
                                    + " attempts; the required-kills clamp and phase-stall watchdog cover this.");
                        }
                    }
                    // onComplete runs whether or not the full count was reached; the phase chain
                    // never waits on a perfect spawn.
                    onComplete.run();
                    return;
                }
                attempts++;
                // minRadius is clamped so it never exceeds maxRadius, which keeps findSafeSpot's
                // distance range non-negative.
                double minRadius = Math.min(config.getMinSpawnRadiusBlocks(), state.maxSpawnRadius);
                Location spot = findSafeSpot(world, state.dynamicAnchor, state.underground,
                        state.referenceY, minRadius, state.maxSpawnRadius, state.structureMinY,
                        state.structureMaxY);
                // A miss still counted as an attempt above.
                if (spot == null) return; // try again next run
                if (spawnGuardAt(spot, state, world)) spawned++;
            }
        }.runTaskTimer(plugin, 0L, intervalTicks);
    }

    /** Spawns one guard at the given spot. Returns true only on a successful spawn. */
    private boolean spawnGuardAt(Location point, RiftDynamicMapState state, World world) {
        EntityType type = pickGuardType();
        Class<? extends Entity> entityClass = type.getEntityClass();
        // Returns false without spawning. The caller counts that as a failed try and moves on.
        if (entityClass == null) return false; // mob type not available on this build
        Entity spawnedEntity = world.spawn(point, entityClass);
        // Tagging and the activeMobs entry happen only here. The protection listeners and
        // cullActiveMobs only see what passes this branch.
        if (spawnedEntity instanceof Monster monster) {
            prepareSpawnedMob(monster, state);
            applyGuardStats(monster, state.level);
            applyGuardArmor(monster, state.level);
            tagMob(monster);
            state.activeMobs.add(monster.getUniqueId());
            targetFirstEntrant(monster, state);
            return true;
        }
        // A non-Monster entity that did spawn is left in the world untagged and untracked.
        return false;
    }

    /** Per-guard chance of a full armor set from the shared {@code gear-tiers} table, picked by
     *  level. The armor never drops. */
    private void applyGuardArmor(Monster monster, int level) {
        List<OverworldStructureEventConfig.GearTier> tiers = config.getGearTiers();
        if (tiers.isEmpty()) return;
        // One roll per guard. The armor is all or nothing, never a partial set.
        if (random.nextDouble() >= config.getGuardArmorChance()) return;

        // Tiers are scanned in list order, and the first tier whose maxLevel covers the level
        // wins. A level above every maxLevel gets the last tier.
        OverworldStructureEventConfig.GearTier tier = tiers.get(tiers.size() - 1); // fallback: best
        for (OverworldStructureEventConfig.GearTier t : tiers) {
            if (level <= t.maxLevel()) { tier = t; break; }
        }

        EntityEquipment equipment = monster.getEquipment();
        if (equipment == null) return;
        equipment.setHelmet(guardArmorPiece(tier, "_HELMET"));
        equipment.setChestplate(guardArmorPiece(tier, "_CHESTPLATE"));
        equipment.setLeggings(guardArmorPiece(tier, "_LEGGINGS"));
        equipment.setBoots(guardArmorPiece(tier, "_BOOTS"));
        // Zero drop chance on every slot, so the guards' armor never reaches players.
        equipment.setHelmetDropChance(0.0f);
        equipment.setChestplateDropChance(0.0f);
        equipment.setLeggingsDropChance(0.0f);
        equipment.setBootsDropChance(0.0f);
    }

    private ItemStack guardArmorPiece(OverworldStructureEventConfig.GearTier tier, String slotSuffix) {
        // The tier prefix plus slot suffix must form a valid Material name. An unknown name yields
        // null, which leaves that slot empty.
        Material type = Material.matchMaterial(tier.materialPrefix() + slotSuffix);
        if (type == null) return null;
        ItemStack item = new ItemStack(type);
        // Unsafe variant, so a configured protection level above the vanilla cap still applies.
        if (tier.protectionLevel() > 0) {
            item.addUnsafeEnchantment(Enchantment.PROTECTION,
                    tier.protectionLevel());
        }
        return item;
    }

    /** Targets the first player who entered, if they're still inside the dynamic map. */
    private void targetFirstEntrant(Monster monster, RiftDynamicMapState state) {
        if (state.firstEntrantId == null) return;
        // The first entrant must still be tracked as inside, online and in the dynamic world.
        // Otherwise the mob keeps its default targeting.
        if (!state.playersInside.contains(state.firstEntrantId)) return;
        Player first = Bukkit.getPlayer(state.firstEntrantId);
        if (first == null || !first.isOnline()) return;
        if (!first.getWorld().equals(state.dynamicWorld)) return;
        monster.setTarget(first);
    }

    /** Spawn spot near the portal anchor. Tries {@link #findSafeSpot} within 3 blocks, then 3–10
     *  blocks, then scans the anchor column through the structure's Y band, and finally falls back
     *  to an unchecked spot in the anchor column. */
    private Location portalFallbackSpot(World world, RiftDynamicMapState state) {
        Location tight = findSafeSpot(world, state.dynamicAnchor, state.underground, state.referenceY,
                0.0, 3.0, state.structureMinY, state.structureMaxY);
        if (tight != null) return tight;

        Location wide = findSafeSpot(world, state.dynamicAnchor, state.underground, state.referenceY,
                3.0, 10.0, state.structureMinY, state.structureMaxY);
        if (wide != null) return wide;

        Location anchor = state.dynamicAnchor;
        int x = anchor.getBlockX();
        int z = anchor.getBlockZ();
        int paddingBlocks = config.getInteriorPaddingBlocks();
        int bandMinY = state.structureMinY - paddingBlocks;
        int bandMaxY = state.structureMaxY + paddingBlocks;
        for (int y = bandMinY; y <= bandMaxY; y++) {
            if (isOpenSpawnSpot(world, x, y, z)) {
                return new Location(world, x + 0.5, y, z + 0.5);
            }
        }
        log("portalFallbackSpot: no passable spot found anywhere in the structure's Y band at ("
                + x + "," + z + ") - falling back to an unchecked anchor-column spawn.");
        // Last resort. Above ground it uses the surface; underground it uses the anchor's own Y.
        // Neither is checked for being passable.
        int y = state.underground ? anchor.getBlockY() : world.getHighestBlockYAt(x, z) + 1;
        return new Location(world, x + 0.5, y, z + 0.5);
    }

    private void prepareSpawnedMob(Monster monster, RiftDynamicMapState state) {
        monster.setRemoveWhenFarAway(false);
        monster.setPersistent(true);
        if (monster instanceof Ageable ageable) {
            ageable.setAdult();
        }
        // Permanent fire resistance.
        monster.addPotionEffect(new PotionEffect(
                PotionEffectType.FIRE_RESISTANCE, Integer.MAX_VALUE, 0, true, false, false));
        // Zero the post-hit invulnerability window so simultaneous hits from several players
        // aren't dropped.
        monster.setMaximumNoDamageTicks(0);
        // Both values must be zero. The max alone doesn't clear a window that is already running.
        monster.setNoDamageTicks(0);

        // Raise follow range so mobs chase across the whole spawn area.
        AttributeInstance followRange = monster.getAttribute(Attribute.FOLLOW_RANGE);
        if (followRange != null) {
            // Example: a max radius of 48 needs a follow range of 80. An existing larger base
            // value is never lowered.
            double neededRange = state.maxSpawnRadius + 32.0;
            if (followRange.getBaseValue() < neededRange) {
                followRange.setBaseValue(neededRange);
            }
        }
    }

    // ── Stat scaling ────────────────────────────────────────────────────────────────────────────

    /** Spawn attempts allowed per requested guard. */
    private static final int ATTEMPT_BUDGET_MULTIPLIER = 20;
    /** Force-spawn attempts allowed per missing guard. */
    private static final int FORCE_SPAWN_RETRY_MULTIPLIER = 5;

    /**
     * Level curve shared by {@link #applyGuardStats} and {@link #applyBossStats}. {@code t} goes
     * from 0.0 (level 1) to 1.0 (max level); the exponent shapes the ramp between them.
     */
    private record LevelCurve(double hpMult, double dmgMult) {
        static LevelCurve of(int level, OverworldStructureEventConfig config) {
            // Example: with max level 100, level 1 gives t = 0 (multipliers 1.0), level 100 gives
            // t = 1, and level 51 gives t = 50/99 ≈ 0.505. With exponent 2 and HP scale 4, the HP
            // multiplier is 1 + 4 × 0.255 ≈ 2.02.
            double t = (double) (level - 1) / (config.getLevelingMaxLevel() - 1);
            return new LevelCurve(
                    1.0
                            + config.getLevelingHpMultScale() * Math.pow(t, config.getLevelingCurveExponent()),
                    1.0
                            + config.getLevelingDmgMultScale() * Math.pow(t, config.getLevelingCurveExponent()));
        }
    }

    private void applyGuardStats(Monster monster, int level) {
        AttributeInstance maxHpAttr = monster.getAttribute(Attribute.MAX_HEALTH);
        AttributeInstance atkAttr = monster.getAttribute(Attribute.ATTACK_DAMAGE);
        // The fallbacks 20 HP and 3 damage are used only if the mob lacks the attribute. Even
        // then, the computed value is still written to the PDC keys.
        double vanillaBaseHp = maxHpAttr != null ? maxHpAttr.getBaseValue() : 20.0;
        double vanillaBaseDmg = atkAttr != null ? atkAttr.getBaseValue() : 3.0;
        LevelCurve curve = LevelCurve.of(level, config);
        double finalHealth = vanillaBaseHp * curve.hpMult(); // no flat addend for guards
        double finalDmg = vanillaBaseDmg * curve.dmgMult();
        MonsterStatCalculator.setLevelOnly(monster, level);
        monster.getPersistentDataContainer().set(MonsterStatCalculator.MELEE_DMG_KEY,
                PersistentDataType.DOUBLE, finalDmg);
        // All three damage kinds set to the same value.
        monster.getPersistentDataContainer().set(MonsterStatCalculator.LONG_DMG_KEY,
                PersistentDataType.DOUBLE, finalDmg);
        monster.getPersistentDataContainer().set(MonsterStatCalculator.SPLASH_DMG_KEY,
                PersistentDataType.DOUBLE, finalDmg);
        if (maxHpAttr != null) {
            // The max must be raised before setHealth, because health can't exceed max health.
            maxHpAttr.setBaseValue(finalHealth);
            monster.setHealth(finalHealth);
        }
        if (atkAttr != null) {
            atkAttr.setBaseValue(finalDmg);
        }
    }

    /** Same level curve as the guards, plus a flat HP bonus, and the world boss tier/visuals. */
    private void applyBossStats(Monster monster, int level, boolean variant) {
        // The boss path requires both attributes and throws if either is missing. The guard path
        // tolerates missing attributes instead.
        AttributeInstance maxHpAttr = Objects.requireNonNull(monster.getAttribute(Attribute.MAX_HEALTH));
        AttributeInstance atkAttr = Objects.requireNonNull(monster.getAttribute(Attribute.ATTACK_DAMAGE));
        double vanillaBaseHp;
        double vanillaBaseDmg;
        // These types use the fixed 20 HP / 9 damage baseline in place of their own base values.
        if (MELEE_BOSS_BASELINE_TYPES.contains(monster.getType())) {
            vanillaBaseHp = MELEE_BOSS_BASELINE_HP;
            vanillaBaseDmg = MELEE_BOSS_BASELINE_DMG;
        } else {
            vanillaBaseHp = maxHpAttr.getBaseValue();
            vanillaBaseDmg = atkAttr.getBaseValue();
        }
        LevelCurve curve = LevelCurve.of(level, config);
        // Example: a baseline of 20 HP with multiplier 2.0, flat base 100 and 10 per level at
        // level 50 gives 40 + 100 + 500 = 640 HP.
        double finalHealth = vanillaBaseHp * curve.hpMult()
                + config.getLevelingBossFlatHpBase() + config.getLevelingBossFlatHpPerLevel() * level;
        double finalDmg = vanillaBaseDmg * curve.dmgMult();

        MonsterStatCalculator.setLevelOnly(monster, level);
        monster.getPersistentDataContainer().set(MonsterStatCalculator.MELEE_DMG_KEY,
                PersistentDataType.DOUBLE, finalDmg);
        monster.getPersistentDataContainer().set(MonsterStatCalculator.LONG_DMG_KEY,
                PersistentDataType.DOUBLE, finalDmg);
        monster.getPersistentDataContainer().set(MonsterStatCalculator.SPLASH_DMG_KEY,
                PersistentDataType.DOUBLE, finalDmg);

        maxHpAttr.setBaseValue(finalHealth);
        monster.setHealth(finalHealth);
        atkAttr.setBaseValue(finalDmg);
        // A base value of 1.0 makes the boss fully resistant to knockback.
        Objects.requireNonNull(monster.getAttribute(Attribute.KNOCKBACK_RESISTANCE)).setBaseValue(1.0);

        // Reuses the world boss infrastructure (tier, variant, boss bar, registry).
        MonsterStatCalculator.setTier(monster, "WORLD_BOSS");
        MonsterStatCalculator.setVariant(monster, variant);
        // Visual-only world boss: no special world boss abilities.
        MonsterStatCalculator.markSpecialWorldBossVisualOnly(monster);
        String epithet = WorldBossEpithets.nameFor(monster.getType(), variant);
        String baseName = WorldBossEpithets.mobTypeName(monster.getType());
        monster.setCustomName(ChatColor.DARK_PURPLE + "Lvl " + level + " " + ChatColor.GOLD + epithet
                + ChatColor.DARK_PURPLE + ", the " + baseName);
        monster.setCustomNameVisible(true);

        monster.addPotionEffect(new PotionEffect(
                PotionEffectType.REGENERATION, Integer.MAX_VALUE, 1, true, true));

        // Both registrations must be undone on death or culling. onMobDeath and cullActiveMobs
        // release them.
        WorldBossBarManager.register(plugin, monster);
        WorldBossRegistry.register(monster);
    }

    // ── Death / conclusion ──────────────────────────────────────────────────────────────────────

    void onMobDeath(LivingEntity entity) {
        RiftDynamicMapState state = currentState;
        if (state == null || !state.active) return;

        // Removed before the boss check, so both boss and guard deaths shrink the tracked set.
        state.activeMobs.remove(entity.getUniqueId());

        // Boss death — unconditional 60s grace before everyone is pulled back.
        if (entity instanceof Monster monster
                && MonsterStatCalculator.isWorldBossTier(monster)) {
            log("onMobDeath: boss " + monster.getType() + " defeated - starting 60s clear grace");
            // The escort task is cancelled first, so no new guards appear during the grace period.
            if (state.escortSpawnTask != null) {
                state.escortSpawnTask.cancel();
                state.escortSpawnTask = null;
            }
            WorldBossBarManager.remove(monster);
            WorldBossRegistry.remove(monster);
            // The damage report runs before the rewards, and it clears the damage, threat and
            // golem tracking for this boss.
            sendDamageReport(monster);
            giveBossKillRewards(monster);
            // Remaining guards are removed here. Guards killed afterward no longer matter, since
            // the phase is now CLEARED_GRACE.
            cullActiveMobs(state); // remaining guards are removed once the boss is dead
            state.phase = RiftDynamicMapState.Phase.CLEARED_GRACE;
            long now = System.currentTimeMillis();
            int oldLevel = state.level;
            // A success conclusion may raise the level. The returned value drives the "next time"
            // message below.
            int newLevel = OverworldStructureEventRegistry.concludeEvent(state.key, true, now,
                    config.getLevelingLevelUpStartChance(),
                    config.getLevelingLevelUpChanceDecayPerLevel(),
                    config.getLevelingLevelUpChanceFloor(),
                    config.getLevelingLevelUpJumpMin(),
                    config.getLevelingLevelUpJumpMax(),
                    config.getLevelingLevelDownAmount(),
                    config.getLevelingUnlockCeilingIncrement(),
                    config.getLevelingLevelUpStreakBonusPerClear(),
                    config.getLevelingLevelUpChanceCap());
            OverworldStructureEventRegistry.setCooldown(state.key,
                    now + config.getRespawnCooldownMinutes() * 60_000L);
            String levelMessage = newLevel > oldLevel
                    ? "Your kill echoes through the rift, drawing stronger foes — expect level "
                            + newLevel + " next time it opens."
                    : "The rift remains level " + newLevel + ".";
            broadcast(state, ChatColor.GREEN + "" + ChatColor.BOLD
                    + "Victory! The rift's ruler has fallen. You have 60 seconds before you're pulled back to the real world.\n"
                    + ChatColor.GREEN + levelMessage);
            spawnLootChest(state);
            // The state stays active during the grace period, so concludeCleared's active check
            // still passes when this fires. A failure conclusion in between cancels this task.
            state.clearGraceTask = Bukkit.getScheduler().runTaskLater(plugin,
                    () -> concludeCleared(state), CLEAR_GRACE_TICKS);
            return;
        }

        // Any other Monster counts toward the phase's required-kills gate.
        if (entity instanceof Monster) {
            // Only Monsters count toward the quota. The quota itself was clamped when the gate was
            // set up.
            state.guardKillsThisPhase++;
        }
    }

    /** Removes every still-tracked mob from the world and releases the boss's boss bar and
     *  registry entry if it is among them (or already gone). */
    private void cullActiveMobs(RiftDynamicMapState state) {
        // The loop iterates over a copy because the loop body removes entities, which can fire
        // death or remove handlers that touch activeMobs.
        for (UUID id : new HashSet<>(state.activeMobs)) {
            Entity entity = Bukkit.getEntity(id);
            // An unloaded or already-removed entity can't be removed again. If it was the boss,
            // only its bar and registry entry are released.
            if (entity == null) {
                if (id.equals(state.bossId)) {
                    WorldBossBarManager.removeById(id);
                    WorldBossRegistry.removeById(id);
                }
                continue;
            }
            if (entity instanceof Monster monster
                    && MonsterStatCalculator.isWorldBossTier(monster)) {
                WorldBossBarManager.remove(monster);
                WorldBossRegistry.remove(monster);
            }
            entity.remove();
        }
        state.activeMobs.clear();
    }

    /**
     * Sends the ranked damage report to each recipient, then always clears the boss's damage,
     * threat and golem-punisher tracking.
     */
    private void sendDamageReport(Monster mob) {
        // The finally block runs even on the empty-report return, so tracking for this boss never
        // outlives it.
        try {
            List<WorldBossDamageTracker.ReportLine> report = WorldBossDamageTracker.buildReport(mob);
            if (report.isEmpty()) return; // nobody had damaged it — no one to notify
            String bossName = mob.getCustomName() != null ? mob.getCustomName() : mob.getType().name();
            List<String> lines = new ArrayList<>();
            lines.add(ChatColor.GOLD + "" + ChatColor.BOLD + "Rift Boss Damage Report - "
                    + ChatColor.YELLOW + bossName);
            int rank = 1;
            for (WorldBossDamageTracker.ReportLine line : report) {
                lines.add(ChatColor.YELLOW + "" + rank++ + ". " + ChatColor.WHITE + line.displayName()
                        + ChatColor.GRAY + " - " + ChatColor.GREEN + String.format("%.1f", line.amount())
                        + ChatColor.GRAY + " dmg (" + ChatColor.AQUA
                        + String.format("%.1f%%", line.percent()) + ChatColor.GRAY + ")");
            }
            for (UUID recipientId : WorldBossDamageTracker.recipients(mob)) {
                Player recipient = Bukkit.getPlayer(recipientId);
                if (recipient != null && recipient.isOnline()) {
                    for (String line : lines) recipient.sendMessage(line);
                }
            }
        } finally {
            // Unconditional, including the empty-report early return above.
            WorldBossDamageTracker.clear(mob.getUniqueId());
            WorldBossThreatTracker.clear(mob.getUniqueId());
            WorldBossGolemPunisher.clear(mob.getUniqueId());
        }
    }

    /** Adds 0.1% per level above 1 to the base chance, capped at 1.0. */
    public static double scaleChancePerLevel(double base, int currentLevel) {
        // Example: base 0.05 at level 101 gives 0.05 + 100 × 0.001 = 0.15, and the result never
        // exceeds 1.0.
        return Math.min(1.0, base + (currentLevel - 1) * 0.001);
    }

    /** Drops owner-locked rewards for every attacker in the boss's world: an Enchantment Stone,
     *  plus level-scaled chances for a Gear Core, crafting materials and a Socket Stone. */
    private void giveBossKillRewards(Monster monster) {
        // Rewards require the attackerList metadata. A boss without it drops nothing, but the loot
        // chest still spawns.
        if (!monster.hasMetadata("attackerList")) return;
        @SuppressWarnings("unchecked")
        List<String> attackers = (List<String>) monster.getMetadata("attackerList").get(0).value();
        if (attackers == null) return;
        Location loc = monster.getLocation();
        int bossLevel = MonsterStatCalculator.getLevel(monster);
        // One socket stone tier per 20 levels, clamped to the range 1 to 5: levels 1–20 give tier
        // 1, 21–40 give tier 2, and 81 and above give tier 5.
        int stoneTier = Math.min(5, Math.max(1, 1 + (bossLevel - 1) / 20));
        double coreChance = scaleChancePerLevel(config.getWorldBossCoreChance(), bossLevel);
        double materialChance = scaleChancePerLevel(config.getWorldBossMaterialChance(), bossLevel);
        double socketStoneChance = scaleChancePerLevel(config.getWorldBossSocketStoneChance(), bossLevel);
        for (String attackerName : attackers) {
            // The attacker list holds names, and Bukkit.getPlayerExact(String) only finds online
            // players. Offline attackers and attackers in other worlds are skipped.
            Player attackerPlayer = Bukkit.getPlayerExact(attackerName);
            if (attackerPlayer == null || !monster.getWorld().equals(attackerPlayer.getWorld())) continue;
            List<String> earned = new ArrayList<>();
            RollableStat stat = RollableStat.random(random);
            // Gear level cap derived from the boss's own level.
            int cap = Math.max(1, Math.min(20, bossLevel / 5));
            int gearLevel = GearLevelSystem.rollGearLevel(cap, random);
            dropOwnerLockedIngredient(attackerPlayer, loc, EnchantmentStoneItem.create(stat, gearLevel),
                    "an Enchantment Stone (" + stat.displayName() + ")", earned);
            if (random.nextDouble() < coreChance) {
                ItemStack core = ItemUtils.getGearCoreItem();
                // The configured quantity is floored at 1 so a zero or negative value still drops
                // a core.
                core.setAmount(Math.max(1, config.getWorldBossCoreQuantity()));
                dropOwnerLockedIngredient(attackerPlayer, loc, core, "a Gear Core", earned);
            }
            for (ItemStack material : WorldBossGearDropTable.rollMaterials(monster.getType(), random, materialChance)) {
                dropOwnerLockedIngredient(attackerPlayer, loc, material, "a crafting Material", earned);
            }
            if (random.nextDouble() < socketStoneChance) {
                dropOwnerLockedIngredient(attackerPlayer, loc, ItemUtils.getSocketStone(stoneTier),
                        "a Tier " + stoneTier + " Socket Stone", earned);
            }
            if (!earned.isEmpty()) {
                attackerPlayer.sendMessage(ChatColor.GOLD + "The rift boss dropped " + ChatColor.YELLOW
                        + String.join(ChatColor.GOLD + ", " + ChatColor.YELLOW, earned)
                        + ChatColor.GOLD + " for you!");
            }
        }
    }

    /** Drops the item as a glowing, named item tagged with the owner's UUID, and records its
     *  descriptor for the summary message. */
    private void dropOwnerLockedIngredient(Player player, Location dropLocation, ItemStack item, String descriptor,
                                           List<String> descriptors) {
        Item dropped = dropLocation.getWorld().dropItem(dropLocation, item);
        dropped.setCustomName(ChatColor.YELLOW + player.getName() + "'s Loot");
        dropped.setCustomNameVisible(true);
        dropped.setGlowing(true);
        // The owner UUID is stored as a string under loot_owner. Only the player's name appears in
        // the visible label.
        dropped.getPersistentDataContainer().set(lootOwnerKey, PersistentDataType.STRING,
                player.getUniqueId().toString());
        descriptors.add(descriptor);
    }

    // Loot chest item tables used by buildLootPool.
    private static final List<Material> TRIM_TEMPLATES = List.of(
            Material.BOLT_ARMOR_TRIM_SMITHING_TEMPLATE, Material.COAST_ARMOR_TRIM_SMITHING_TEMPLATE,
            Material.DUNE_ARMOR_TRIM_SMITHING_TEMPLATE, Material.EYE_ARMOR_TRIM_SMITHING_TEMPLATE,
            Material.FLOW_ARMOR_TRIM_SMITHING_TEMPLATE, Material.HOST_ARMOR_TRIM_SMITHING_TEMPLATE,
            Material.RAISER_ARMOR_TRIM_SMITHING_TEMPLATE, Material.RIB_ARMOR_TRIM_SMITHING_TEMPLATE,
            Material.SENTRY_ARMOR_TRIM_SMITHING_TEMPLATE, Material.SHAPER_ARMOR_TRIM_SMITHING_TEMPLATE,
            Material.SILENCE_ARMOR_TRIM_SMITHING_TEMPLATE, Material.SNOUT_ARMOR_TRIM_SMITHING_TEMPLATE,
            Material.SPIRE_ARMOR_TRIM_SMITHING_TEMPLATE, Material.TIDE_ARMOR_TRIM_SMITHING_TEMPLATE,
            Material.VEX_ARMOR_TRIM_SMITHING_TEMPLATE, Material.WARD_ARMOR_TRIM_SMITHING_TEMPLATE,
            Material.WAYFINDER_ARMOR_TRIM_SMITHING_TEMPLATE, Material.WILD_ARMOR_TRIM_SMITHING_TEMPLATE);

    private static final List<PotionType> POTION_TYPES = List.of(
            PotionType.STRONG_HEALING, PotionType.STRONG_HARMING,
            PotionType.FIRE_RESISTANCE, PotionType.STRONG_SWIFTNESS,
            PotionType.STRONG_STRENGTH);

    /** Celebratory particles; one is picked at random each burst. */
    private static final List<Particle> CELEBRATION_PARTICLES = List.of(
            Particle.FIREWORK, Particle.TOTEM_OF_UNDYING,
            Particle.END_ROD, Particle.HAPPY_VILLAGER);

    private void spawnLootChest(RiftDynamicMapState state) {
        World world = state.dynamicWorld;
        Location safe = findSafeSpot(world, state.dynamicAnchor, state.underground,
                state.referenceY, 0, 8, state.structureMinY, state.structureMaxY);
        // If no spot is found within 8 blocks, a clone of the anchor is used so the shared anchor
        // isn't moved.
        Location chestLoc = safe != null ? safe : state.dynamicAnchor.clone();
        chestLoc.getBlock().setType(Material.CHEST);
        // Fill and tag the chest on the next tick, once its block state is available.
        Bukkit.getScheduler().runTask(plugin, () -> fillLootChest(chestLoc));
        Location fxCenter = chestLoc.clone().add(0.5, 0.5, 0.5);
        startCelebration(world, fxCenter);

        log("spawnLootChest: placed at " + chestLoc.getBlockX() + "," + chestLoc.getBlockY()
                + "," + chestLoc.getBlockZ());
    }

    /**
     * Fireworks sounds and particles around the loot chest for the configured duration. Volume
     * scales with the configured radius.
     */
    private void startCelebration(World world, Location fxCenter) {
        int radius = Math.max(1, config.getCelebrationRadiusBlocks());
        final World w = world;
        // Volume scales with radius. Example: radius 64 gives 4.0, radius 1 gives 0.0625, and it
        // tops out at 16.0 from radius 256 upward.
        final float volume = Math.min(16.0f, radius / 16.0f);
        // Seconds to ticks, with a floor of one second. 20 s (400 ticks) gives 40 bursts at the
        // 10-tick period.
        long totalTicks = Math.max(1, config.getCelebrationDurationSeconds()) * 20L;
        new BukkitRunnable() {
            long elapsed = 0;

            @Override
            public void run() {
                // The task stops once the duration is used up or fxCenter no longer points at the
                // same world.
                if (elapsed >= totalTicks || !w.equals(fxCenter.getWorld())) {
                    this.cancel();
                    return;
                }

                // ── Layered sound, every burst ──────────────────────────────────────────────
                // Pitch jitter so repeated bursts don't sound identical.
                float jitter = 0.9f + random.nextFloat() * 0.3f;  // 0.9 - 1.2
                w.playSound(fxCenter, Sound.ENTITY_FIREWORK_ROCKET_BLAST, volume, jitter);
                w.playSound(fxCenter, Sound.ENTITY_FIREWORK_ROCKET_TWINKLE, volume, 1.0f);
                // elapsed advances in steps of 10, so it hits multiples of 40 on every fourth
                // burst, i.e. every 2 s.
                if (elapsed % 40L == 0) { // every 2s
                    w.playSound(fxCenter, Sound.ENTITY_PLAYER_LEVELUP, volume, 1.0f);
                }

                // ── Visual burst from a random celebratory particle each cycle ─────────────
                Particle burst = CELEBRATION_PARTICLES.get(
                        random.nextInt(CELEBRATION_PARTICLES.size()));
                w.spawnParticle(burst, fxCenter, 15, 0.7, 0.7, 0.7, 0.15, null, true);
                w.spawnParticle(Particle.FIREWORK, fxCenter, 8,
                        0.4, 1.2, 0.4, 0.06, null, true);

                elapsed += CELEBRATION_PERIOD_TICKS;
            }
        }.runTaskTimer(plugin, 0L, CELEBRATION_PERIOD_TICKS);
    }

    //task associated with spawnloot chest spawn
    private void fillLootChest(Location chestLoc) {
        // getState(false) returns the live tile state, so the inventory adds and the PDC tag apply
        // without calling update().
        if (!(chestLoc.getBlock().getState(false) instanceof Chest chest)) return;
        for (ItemStack item : buildLootPool()) {
            chest.getInventory().addItem(item);
        }
        // Tag the chest's tile PDC so RiftDynamicMapBlockProtectionListener can recognize it.
        chest.getPersistentDataContainer().set(lootChestKey, PersistentDataType.BYTE, (byte) 1);
    }

    /**
     * Builds the loot chest's contents. Each category rolls independently.
     */
    private List<ItemStack> buildLootPool() {
        List<ItemStack> items = new ArrayList<>();

        // This one chance gates the book roll and each material roll separately. A chance of 0.5
        // gives each of those categories an independent 50 % chance.
        double coreChance = config.getCoreItemChance();
        if (random.nextDouble() < coreChance) {
            // Books are only added when the roll succeeds. The count comes from randomAmount, so
            // min 0 can yield no books.
            int bookCount = randomAmount(config.getEnchantBooksMinCount(), config.getEnchantBooksMaxCount());
            for (int i = 0; i < bookCount; i++) {
                items.add(rollEnchantedBook());
            }
        }

        // Enchantment Stone: own independent roll.
        if (random.nextDouble() < config.getEnchantmentStoneChance()) {
            items.add(EnchantmentStoneItem.create(RollableStat.random(random), 1));
        }

        // Materials/general items — each rolls independently against the core chance.
        if (random.nextDouble() < coreChance) {
            items.add(new ItemStack(Material.EMERALD, randomAmount(config.getEmeraldMin(), config.getEmeraldMax())));
        }
        if (random.nextDouble() < coreChance) {
            items.add(new ItemStack(Material.DIAMOND, randomAmount(config.getDiamondMin(), config.getDiamondMax())));
        }
        if (random.nextDouble() < coreChance) {
            items.add(new ItemStack(Material.GOLDEN_APPLE, randomAmount(config.getGoldenAppleMin(), config.getGoldenAppleMax())));
        }
        if (random.nextDouble() < coreChance) {
            items.add(new ItemStack(Material.ENCHANTED_GOLDEN_APPLE, randomAmount(config.getEnchantedGoldenAppleMin(), config.getEnchantedGoldenAppleMax())));
        }
        if (random.nextDouble() < coreChance) {
            items.add(new ItemStack(Material.GOLDEN_CARROT, randomAmount(config.getGoldenCarrotMin(), config.getGoldenCarrotMax())));
        }
        if (random.nextDouble() < coreChance) {
            items.add(new ItemStack(Material.GOLD_INGOT, randomAmount(config.getGoldIngotMin(), config.getGoldIngotMax())));
        }
        if (random.nextDouble() < coreChance) {
            // Totems are made stackable. A stack above the vanilla limit of one would otherwise
            // not stay together.
            items.add(forceStackable(new ItemStack(Material.TOTEM_OF_UNDYING, randomAmount(config.getTotemMin(), config.getTotemMax()))));
        }
        if (random.nextDouble() < coreChance) {
            List<Integer> rocketAmounts = config.getRocketAmounts();
            items.add(new ItemStack(Material.FIREWORK_ROCKET,
                    rocketAmounts.get(random.nextInt(rocketAmounts.size()))));
        }

        // Potions — each type has its own roll against the potion chance.
        for (PotionType potionType : POTION_TYPES) {
            if (random.nextDouble() < config.getPotionChance()) {
                items.add(buildPotion(potionType, randomAmount(config.getPotionMin(), config.getPotionMax())));
            }
        }

        if (random.nextDouble() < config.getArmorTrimsChance()) {
            int trimCount = randomAmount(config.getArmorTrimsMinCount(), config.getArmorTrimsMaxCount());
            List<Material> shuffled = new ArrayList<>(TRIM_TEMPLATES);
            Collections.shuffle(shuffled, random);
            // A trim count larger than the 18 templates is capped, and shuffling means no template
            // repeats within one chest.
            for (int i = 0; i < Math.min(trimCount, shuffled.size()); i++) {
                items.add(new ItemStack(shuffled.get(i)));
            }
        }

        return items;
    }

    /** A stack of vanilla potions of the given type, made stackable. */
    private ItemStack buildPotion(PotionType potionType, int amount) {
        ItemStack potion = new ItemStack(Material.POTION, amount);
        if (potion.getItemMeta() instanceof PotionMeta meta) {
            meta.setBasePotionType(potionType);
            potion.setItemMeta(meta);
        }
        return forceStackable(potion);
    }

    /** Sets the item's max stack size to 64 so stacks above the vanilla limit hold together. */
    private static ItemStack forceStackable(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;
        // 64 is the highest value setMaxStackSize accepts.
        meta.setMaxStackSize(64);
        item.setItemMeta(meta);
        return item;
    }

    /** One random non-cursed enchant at its max level, stored on an enchanted book. */
    private ItemStack rollEnchantedBook() {
        List<Enchantment> eligible = new ArrayList<>();
        // Curses are skipped, so only non-cursed enchants can land on the book.
        for (Enchantment enchantment : Registry.ENCHANTMENT) {
            if (!enchantment.isCursed()) eligible.add(enchantment);
        }
        Enchantment chosen = eligible.get(random.nextInt(eligible.size()));
        ItemStack book = new ItemStack(Material.ENCHANTED_BOOK);
        if (book.getItemMeta() instanceof EnchantmentStorageMeta meta) {
            // The last argument allows levels beyond the usual restrictions when storing the
            // enchant.
            meta.addStoredEnchant(chosen, chosen.getMaxLevel(), true);
            book.setItemMeta(meta);
        }
        return book;
    }

    private int randomAmount(int min, int max) {
        // Both ends are inclusive: min 2, max 5 gives 2 to 5. A max at or below min always returns
        // min.
        if (max <= min) return min;
        return min + random.nextInt(max - min + 1);
    }

    /** Fails the rift if nobody has entered it by the time the awaiting-entry timeout elapses. */
    void startAwaitingEntryTimeout(RiftDynamicMapState state) {
        long delayTicks = Math.max(1, config.getAwaitingEntryTimeoutMinutes()) * 60L * 20L;

        // This task is not stored on the state, so cancelTasks never cancels it. The active check
        // makes it a no-op once the rift has concluded, and the participation check makes it a
        // no-op once anyone has entered.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!state.active || !state.everParticipated.isEmpty()) return;
            log("startAwaitingEntryTimeout: nobody ever entered - marking failed");
            concludeFailed(state, "nobody entered before the awaiting-entry timeout elapsed",
                    "nobody stepped through before it closed back up.");
        }, delayTicks);
    }

    /** Drops players who are offline or outside the dynamic map from the inside set, and fails
     *  the rift once nobody is left. Skipped while closing or during the clear grace. */
    private void checkAbandonment(RiftDynamicMapState state) {
        // During CLEARED_GRACE and CLOSING, players leaving doesn't count as abandonment.
        if (!state.active || state.phase == RiftDynamicMapState.Phase.CLOSING
                || state.phase == RiftDynamicMapState.Phase.CLEARED_GRACE) return;
        // "Never entered at all" is handled by the awaiting-entry timeout instead.
        if (state.everParticipated.isEmpty()) return;
        // The filter prunes playersInside in place. Players who left the dynamic world stay out of
        // it, even if they are later still online.
        state.playersInside.removeIf(id -> {
            Player p = Bukkit.getPlayer(id);
            return p == null || !p.isOnline() || !p.getWorld().equals(state.dynamicWorld);
        });
        if (!state.playersInside.isEmpty()) return;
        log("checkAbandonment: dynamic map is empty - marking failed");
        concludeFailed(state, "no players remain inside the dynamic map",
                "everyone left before it could be cleared.");
    }

    // ── Conclusion ──────────────────────────────────────────────────────────────────────────────

    private void concludeCleared(RiftDynamicMapState state) {
        // The active flag makes this idempotent. Whichever conclusion runs first wins, and the
        // other returns immediately.
        if (!state.active) return;
        state.active = false;
        state.phase = RiftDynamicMapState.Phase.CLOSING;
        // This cancels only the tasks stored on the state. The gate, trickle and celebration
        // runnables stop themselves.
        cancelTasks(state);

        // A copy is iterated because teleporting can trigger world-change handling that edits
        // playersInside.
        for (UUID id : new HashSet<>(state.playersInside)) {
            Player p = Bukkit.getPlayer(id);
            if (p == null || !p.isOnline()) continue;
            relocateHome(state, p);
            p.sendMessage(ChatColor.LIGHT_PURPLE + "The rift pulls you back to the real world.");
        }
        state.playersInside.clear();
        cullActiveMobs(state); // guards spawned after the boss's death are cleared too
        // currentState is cleared before notifying the feature, so onMobDeath ignores anything
        // that dies after this point.
        currentState = null;
        feature.onRiftConcluded();
    }

    private void concludeFailed(RiftDynamicMapState state, String logReason, String playerReason) {
        // This covers repeated failure calls too: watchdog, awaiting-entry timeout, shutdown and
        // spawn errors can all arrive after an earlier conclusion.
        if (!state.active) return;
        state.active = false;
        state.phase = RiftDynamicMapState.Phase.CLOSING;
        cancelTasks(state);
        log("concludeFailed: " + logReason);

        long now = System.currentTimeMillis();
        OverworldStructureEventRegistry.concludeEvent(state.key, false, now,
                config.getLevelingLevelUpStartChance(),
                config.getLevelingLevelUpChanceDecayPerLevel(),
                config.getLevelingLevelUpChanceFloor(),
                config.getLevelingLevelUpJumpMin(),
                config.getLevelingLevelUpJumpMax(),
                config.getLevelingLevelDownAmount(),
                config.getLevelingUnlockCeilingIncrement(),
                config.getLevelingLevelUpStreakBonusPerClear(),
                config.getLevelingLevelUpChanceCap());
        // A failed rift uses its own, shorter cooldown.
        OverworldStructureEventRegistry.setCooldown(state.key,
                now + config.getFailedRespawnCooldownSeconds() * 1000L);

        for (UUID id : new HashSet<>(state.playersInside)) {
            Player p = Bukkit.getPlayer(id);
            if (p == null || !p.isOnline()) continue;
            relocateHome(state, p);
        }
        state.playersInside.clear();
        cullActiveMobs(state);

        // Broadcast to everyone who ever entered, not just who's still inside (empty by now).
        broadcast(state, ChatColor.RED + "" + ChatColor.BOLD
                + "The rift has failed — " + playerReason);

        currentState = null;
        feature.onRiftConcluded();
    }

    /** Plugin-disable/reload path — a rift already cleared is closed via {@link #concludeCleared};
     *  otherwise delegates to {@link #concludeFailed} so cooldown/leveling bookkeeping matches
     *  every other failure path. */
    void forceConcludeForShutdown() {
        if (currentState == null || !currentState.active) return;
        if (currentState.phase == RiftDynamicMapState.Phase.CLEARED_GRACE) {
            concludeCleared(currentState);
            return;
        }
        // This goes through concludeFailed, so players are returned and the failed cooldown is set
        // even on shutdown.
        concludeFailed(currentState,
                "plugin disabling (shutdown or /reload)",
                "the server is restarting — you've been returned to the real world.");
    }

    private void cancelTasks(RiftDynamicMapState state) {
        if (state.watchdogTask != null) { state.watchdogTask.cancel(); state.watchdogTask = null; }
        if (state.clearGraceTask != null) { state.clearGraceTask.cancel(); state.clearGraceTask = null; }
        if (state.escortSpawnTask != null) { state.escortSpawnTask.cancel(); state.escortSpawnTask = null; }
    }

    /** Teleports the player to the same coordinates in the source world. */
    private void relocateHome(RiftDynamicMapState state, Player p) {
        // The player keeps the same x, y, z, yaw and pitch; only the world is swapped.
        Location elsewhere = p.getLocation().clone();
        elsewhere.setWorld(state.sourceWorld);
        p.teleport(elsewhere);
    }

    private Location findSafeSpot(World world, Location anchor, boolean underground, int referenceY, double minRadius,
                                  double maxRadius, int structureMinY, int structureMaxY) {
        int paddingBlocks = config.getInteriorPaddingBlocks();
        int bandMinY = structureMinY - paddingBlocks;
        int bandMaxY = structureMaxY + paddingBlocks;
        // Eight random tries per call, then null. Callers handle null themselves.
        for (int attempt = 0; attempt < 8; attempt++) {
            double angle = random.nextDouble() * 2.0 * Math.PI;
            // The distance is uniform in the range min to max. Example: 3 to 10 picks any distance
            // between 3.0 and 10.0.
            double dist = minRadius + random.nextDouble() * (maxRadius - minRadius);
            int x = anchor.getBlockX() + (int) Math.round(dist * Math.cos(angle));
            int z = anchor.getBlockZ() + (int) Math.round(dist * Math.sin(angle));
            // Points outside the world border are skipped, using the anchor's Y for the test.
            if (!world.getWorldBorder().isInside(new Location(world, x, anchor.getY(), z))) continue;
            // First try a random height inside the structure's Y band.
            int interiorY = bandMinY + random.nextInt(Math.max(1, bandMaxY - bandMinY + 1));
            if (isOpenSpawnSpot(world, x, interiorY, z)) {
                return new Location(world, x + 0.5, interiorY, z + 0.5);
            }
            // Above ground, fall back to the surface if it isn't too far below the reference height.
            if (!underground && LandUtils.isLandColumn(world, x, z)) {
                int y = world.getHighestBlockYAt(x, z) + 1;
                // The surface is only accepted if it is at most the configured number of blocks
                // below the reference Y. Higher surfaces are always allowed.
                if (y >= referenceY - config.getMaxBelowPlayerBlocks()) {
                    Location point = new Location(world, x + 0.5, y, z + 0.5);
                    if (LandUtils.isLandSpawnPoint(point)) {
                        return point;
                    }
                }
            }
        }
        return null;
    }

    /** Two passable, non-hazard blocks on top of a solid, non-hazard block. */
    private boolean isOpenSpawnSpot(World world, int x, int y, int z) {
        // This check ensures both the floor block at y−1 and the head block at y+1 are inside the
        // world's height range.
        if (y <= world.getMinHeight() || y + 1 >= world.getMaxHeight()) return false;
        Block feet = world.getBlockAt(x, y, z);
        Block head = world.getBlockAt(x, y + 1, z);
        Block below = world.getBlockAt(x, y - 1, z);
        return feet.isPassable() && head.isPassable() && !below.isPassable() && !LandUtils.isHazardBlock(feet)
                && !LandUtils.isHazardBlock(head) && !LandUtils.isHazardBlock(below);
    }

    private EntityType pickGuardType() {
        List<EntityType> pool = config.getMobPool();
        // The mob pool must not be empty, because nextInt needs a positive bound.
        return pool.get(random.nextInt(pool.size()));
    }

    /** Plays the summoning ritual near the anchor, then spawns the boss and its escort. */
    private void beginBossRitual(RiftDynamicMapState state, int bossEscortCount) {
        World world = state.dynamicWorld;
        Location foundGround = findSafeSpot(world, state.dynamicAnchor, state.underground, state.referenceY, 0.0, 4.0,
                state.structureMinY, state.structureMaxY);
        // If no safe spot is found within 4 blocks, the anchor is used. It is cloned so the shared
        // anchor is never mutated.
        Location ground = foundGround != null ? foundGround : state.dynamicAnchor.clone();
        Location vortex = ground.clone().add(0.5, 2.5, 0.5);
        EntityType bossType = state.bossType;
        StructureBossRitualFx.playChannel(plugin, world, vortex, bossType, () -> {
            // The ritual finishes later. If the rift concluded during the channel, the boss and
            // escort are never spawned.
            if (!state.active) return;
            StructureBossRitualFx.playLandingBurst(world, ground, vortex, bossType);
            spawnBoss(state, bossType, ground);
            if (bossEscortCount > 0) {
                // The escort task is stored so a boss death can cancel it mid-wave, and it is
                // cleared when the wave completes on its own.
                state.escortSpawnTask = trickleSpawnGuards(state, bossEscortCount, () -> state.escortSpawnTask = null);
            }
        });
    }

    private void spawnBoss(RiftDynamicMapState state, EntityType bossType, Location ground) {
        World world = ground.getWorld();
        // A null boss type and a type with no entity class take the same failure path.
        Class<? extends Entity> entityClass = bossType != null ? bossType.getEntityClass() : null;
        if (entityClass == null) {
            log("spawnBoss: " + bossType + " has no entity class — failing rift.");
            concludeFailed(state, "boss type has no entity class",
                    "something went wrong summoning its ruler — sorry about that!");
            return;
        }
        // The spawn is lifted 0.1 above the ground spot.
        Entity entity = world.spawn(ground.clone().add(0.0, 0.1, 0.0), entityClass);
        if (entity instanceof Monster monster) {
            // Stats are applied before prepareSpawnedMob. The boss gets the same follow range and
            // no-damage-tick setup as the guards, on top of its boss stats.
            applyBossStats(monster, state.level, state.bossVariant);
            prepareSpawnedMob(monster, state);
            // Target the triggering player if they're within the abandon radius.
            Player triggering = Bukkit.getPlayer(state.triggeringPlayerId);
            if (triggering != null && triggering.isOnline() && triggering.getWorld().equals(monster.getWorld())) {
                double radius = config.getAbandonRadiusBlocks();
                if (triggering.getLocation().distanceSquared(monster.getLocation()) <= radius * radius) {
                    monster.setTarget(triggering);
                }
            }
            tagMob(monster);
            state.activeMobs.add(monster.getUniqueId());
            // The boss id is recorded so cullActiveMobs can still release the boss bar and
            // registry entry if the entity has already unloaded.
            state.bossId = monster.getUniqueId();
            return;
        }
        log("spawnBoss: spawn returned a non-Monster for " + bossType + " — failing rift.");
        // Any non-Monster entity is left in place, untagged and untracked.
        concludeFailed(state, "boss spawn returned a non-Monster entity",
                "something went wrong summoning its ruler — sorry about that!");
    }
}
