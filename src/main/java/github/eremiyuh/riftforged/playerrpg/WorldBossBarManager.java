/*
 * Keeps one boss bar per registered boss, stored in a static map keyed by entity UUID. A single
 * repeating task, started by the first register call, refreshes every bar once per second. On each
 * pass the boss is looked up by UUID. A dead boss has its bar cleared along with its damage,
 * threat and golem-punisher state. A boss that cannot be resolved keeps its bar for a five-minute
 * grace period, limited to viewers in its last known world, before it is dropped. A live boss gets
 * its title, health fraction and viewer list refreshed. unresolvedSince and lastKnownWorld are
 * per-UUID side maps that are cleared together with the bar entry.
 */
package github.eremiyuh.riftforged.playerrpg;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Boss;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Single source of truth for world-boss boss bars. Bars are registered per boss
 * and updated once per second so the bar tracks health, and only players near
 * the boss see it.
 */
public final class WorldBossBarManager {

    /**
     * Measured in blocks and compared as a squared distance in syncPlayers, so the test is against
     * 6400.
     */
    private static final double VISIBILITY_RADIUS = 80.0;
    /**
     * 300,000 ms is five minutes, which the warning prints as 300s.
     */
    private static final long UNRESOLVED_GRACE_PERIOD_MS = 300_000L;

    private static final Map<UUID, BossBar> bars = new ConcurrentHashMap<>();
    /**
     * Time in milliseconds when a boss first failed to resolve or threw during a tick. It is
     * removed whenever the boss resolves again, so the grace period starts over after each
     * recovery.
     */
    private static final Map<UUID, Long> unresolvedSince = new ConcurrentHashMap<>();
    /**
     * Used to drop viewers who are in other worlds while the boss itself cannot be looked up.
     */
    private static final Map<UUID, World> lastKnownWorld = new ConcurrentHashMap<>();
    /**
     * A plain flag that stops later register calls from scheduling a second timer.
     */
    private static boolean loopStarted = false;

    private WorldBossBarManager() {}

    /**
     * Adds a bar for a freshly spawned or loaded boss. Safe to call again for entities
     * already registered; their existing bar is reused and refreshed.
     */
    public static void register(Plugin plugin, LivingEntity boss) {
        // Registering again counts as a resolution, so any pending grace timer starts over.
        unresolvedSince.remove(boss.getUniqueId());
        lastKnownWorld.put(boss.getUniqueId(), boss.getWorld());
        // computeIfAbsent makes a repeat register keep the same bar instead of creating a
        // duplicate. Only the title and progress are refreshed.
        BossBar bar = bars.computeIfAbsent(boss.getUniqueId(), id -> resolveBar(boss));
        bar.setTitle(cleanName(boss));
        // Must run after the bar is in the map, because setHealth looks the bar up and silently
        // does nothing when it is absent.
        setHealth(boss, boss.getHealth());
        startLoop(plugin);
    }

    /**
     * Registers bars for world-boss-tier mobs already present in loaded worlds.
     */
    public static void bootstrapExisting(Plugin plugin) {
        for (World world : Bukkit.getWorlds()) {
            for (LivingEntity entity : world.getLivingEntities()) {
                // Only monsters that pass the world-boss tier check get bars. Other living
                // entities are skipped.
                if (entity instanceof Monster monster && MonsterStatCalculator.isWorldBossTier(monster)) {
                    register(plugin, entity);
                }
            }
        }
    }

    /** Vanilla bosses reuse their own bar; other mobs get a newly created one. */
    private static BossBar resolveBar(LivingEntity boss) {
        // The vanilla bar is restyled in place and stored in the map, so later removeAll and
        // viewer syncing act on that same bar.
        if (boss instanceof Boss vanillaBoss) {
            BossBar bar = vanillaBoss.getBossBar();
            bar.setTitle(cleanName(boss));
            bar.setColor(BarColor.PURPLE);
            bar.setStyle(BarStyle.SEGMENTED_10);
            return bar;
        }
        return Bukkit.createBossBar(cleanName(boss), BarColor.PURPLE,
                BarStyle.SEGMENTED_10, new BarFlag[0]);
    }

    public static void setHealth(LivingEntity boss, double currentHealth) {
        BossBar bar = bars.get(boss.getUniqueId());
        if (bar == null) return;
        // requireNonNull turns a missing max-health attribute into an exception. Inside the loop,
        // tickBoss catches it and counts it toward the grace period.
        double max = Objects.requireNonNull(boss.getAttribute(Attribute.MAX_HEALTH)).getValue();
        // Clamped to 0..1 because BossBar.setProgress rejects values outside that range. For
        // example, 150 health with max 100 gives 1.0, -5 gives 0, and max 0 gives 0 without
        // dividing.
        double progress = max <= 0 ? 0 : Math.max(0, Math.min(1, currentHealth / max));
        bar.setProgress(progress);
    }

    public static void remove(LivingEntity boss) {
        removeById(boss.getUniqueId());
    }

    /**
     * Clears only this class's state. The damage, threat and golem trackers are left as they are,
     * unlike the cleanup done inside the loop.
     */
    public static void removeById(UUID id) {
        BossBar bar = bars.remove(id);
        unresolvedSince.remove(id);
        lastKnownWorld.remove(id);
        // The map entry is removed first, then every viewer is detached from the bar.
        if (bar != null) bar.removeAll();
    }

    private static String cleanName(LivingEntity boss) {
        String name = boss.getCustomName();
        // Falls back to the entity type's enum constant name, such as WARDEN.
        return name != null ? name : boss.getType().name();
    }

    private static void startLoop(Plugin plugin) {
        if (loopStarted) return;
        loopStarted = true;

        new BukkitRunnable() {
            @Override
            public void run() {
                // Catching Throwable keeps the repeating task scheduled, but a throw ends the rest
                // of that pass. Runs every 20 ticks after an initial 20-tick delay.
                try {
                    // removeIf on the concurrent map's entry set drops an entry exactly when
                    // tickBoss returns true, so removal is safe during the iteration.
                    bars.entrySet().removeIf(entry -> tickBoss(plugin, entry.getKey(), entry.getValue()));
                } catch (Throwable t) {
                    plugin.getLogger().severe(
                            "WorldBossBarManager loop threw unexpectedly: " + t);
                }
            }
        }.runTaskTimer(plugin, 20L, 20L);
    }

    /**
     * Processes one loop iteration; returns true to drop the BossBar from the global registry.
     */
    private static boolean tickBoss(Plugin plugin, UUID id, BossBar bar) {
        try {
            // Bukkit.getEntity returns null for entities that are not loaded, so a boss in an
            // unloaded chunk takes the unresolved branch below.
            LivingEntity boss = Bukkit.getEntity(id) instanceof LivingEntity le ? le : null;

            // A dead boss is cleaned up at once, with no grace period, including the other
            // trackers keyed by its UUID.
            if (boss != null && boss.isDead()) {
                bar.removeAll();
                unresolvedSince.remove(id);
                lastKnownWorld.remove(id);
                WorldBossDamageTracker.clear(id);
                WorldBossThreatTracker.clear(id);
                WorldBossGolemPunisher.clear(id);
                return true;
            }
            if (boss == null || !boss.isValid()) {
                World lastWorld = lastKnownWorld.get(id);
                if (lastWorld != null) {
                    // The list is copied first because removePlayer changes the bar's player list
                    // during the loop.
                    for (Player viewer : List.copyOf(bar.getPlayers())) {
                        if (!viewer.getWorld().equals(lastWorld)) bar.removePlayer(viewer);
                    }
                }

                // computeIfAbsent records only the first failure time, and later ticks compare
                // against it. A boss first unresolved at time t is dropped on the first tick at or
                // after t + 300000.
                long since = unresolvedSince.computeIfAbsent(id, k -> System.currentTimeMillis());
                if (System.currentTimeMillis() - since >= UNRESOLVED_GRACE_PERIOD_MS) {
                    plugin.getLogger().warning("World boss " + id + " unresolved for over "
                            + (UNRESOLVED_GRACE_PERIOD_MS / 1000) + "s; giving up on its boss bar.");
                    bar.removeAll();
                    unresolvedSince.remove(id);
                    lastKnownWorld.remove(id);
                    WorldBossDamageTracker.clear(id);
                    WorldBossThreatTracker.clear(id);
                    WorldBossGolemPunisher.clear(id);
                    return true;
                 }
                return false;
            }
            // A successful lookup resets the grace timer and records the boss's current world for
            // later unresolved ticks.
            unresolvedSince.remove(id);
            lastKnownWorld.put(id, boss.getWorld());
            bar.setTitle(cleanName(boss));
            setHealth(boss, boss.getHealth());
            syncPlayers(bar, boss);

        } catch (Exception e) {
            plugin.getLogger().warning(
                    "Error updating boss bar for world boss " + id + ": " + e);
            // Exceptions share the same timer as failed lookups, so a boss that resolves but keeps
            // throwing is also dropped after five minutes.
            long since = unresolvedSince.computeIfAbsent(id, k -> System.currentTimeMillis());
            if (System.currentTimeMillis() - since >= UNRESOLVED_GRACE_PERIOD_MS) {
                bar.removeAll();
                unresolvedSince.remove(id);
                lastKnownWorld.remove(id);
                WorldBossDamageTracker.clear(id);
                WorldBossThreatTracker.clear(id);
                WorldBossGolemPunisher.clear(id);
                return true;
            }
             return false;
        }
         return false;
    }

    private static void syncPlayers(BossBar bar, LivingEntity boss) {
        // The first pass removes viewers who are in another world or farther than 80 blocks. The
        // second pass adds nearby players. A player at exactly 80 blocks is kept or added, because
        // the test uses <=.
        for (Player viewer : List.copyOf(bar.getPlayers())) {
            // The world is checked first because Location.distanceSquared throws when the two
            // locations are in different worlds.
            if (!viewer.getWorld().equals(boss.getWorld())
                 || viewer.getLocation().distanceSquared(boss.getLocation())
                 > VISIBILITY_RADIUS * VISIBILITY_RADIUS) {
                bar.removePlayer(viewer);
            }
        }
        for (Player player : boss.getWorld().getPlayers()) {
            if (player.getLocation().distanceSquared(boss.getLocation())
                    <= VISIBILITY_RADIUS * VISIBILITY_RADIUS
                    && !bar.getPlayers().contains(player)) {
                bar.addPlayer(player);
            }
        }
    }
}
