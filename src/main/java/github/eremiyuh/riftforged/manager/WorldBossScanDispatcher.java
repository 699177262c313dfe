/*
 * Runs two repeating scheduler loops over the IDs in WorldBossRegistry and passes each live boss
 * entity, with the current millisecond time, to the registered handlers. Handlers added with
 * registerEverySecond and registerEveryTick are read on every scan, and start must be called to
 * launch the loops. Only the 1 Hz loop tracks bosses that cannot be resolved, and it removes them
 * from the registry after five minutes; a boss that resolves again has its timer reset.
 */
package github.eremiyuh.riftforged.manager;

import github.eremiyuh.riftforged.playerrpg.WorldBossRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public class WorldBossScanDispatcher {

    // A boss whose entity can't be resolved by UUID is considered truly gone only after
    // it has been unresolvable for this long.
    private static final long UNRESOLVED_GRACE_PERIOD_MS = 300_000L; // 5 minutes

    private final JavaPlugin plugin;
    private final List<BiConsumer<LivingEntity, Long>> everySecondHandlers = new ArrayList<>();
    private final List<BiConsumer<LivingEntity, Long>> everyTickHandlers = new ArrayList<>();
    /**
     * Maps a boss UUID to the millisecond time it was first found unresolved during a pruning
     * scan.
     */
    private final Map<UUID, Long> unresolvedSince = new HashMap<>();

    public WorldBossScanDispatcher(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void registerEverySecond(BiConsumer<LivingEntity, Long> handler) {
        everySecondHandlers.add(handler);
    }

    public void registerEveryTick(BiConsumer<LivingEntity, Long> handler) {
        everyTickHandlers.add(handler);
    }

    public void start() {
        // 20-tick (1 Hz) — also prunes stale boss IDs.
        new BukkitRunnable() {
            @Override
            public void run() {
                scan(everySecondHandlers, true);
            }
        }.runTaskTimer(plugin, 20L, 20L);

        // 1-tick (20 Hz).
        // Does NOT prune stale boss IDs; that is the 1-second loop's job.
        new BukkitRunnable() {
            @Override
            public void run() {
                scan(everyTickHandlers, false);
            }
        }.runTaskTimer(plugin, 1L, 1L);
    }

    private void scan(List<BiConsumer<LivingEntity, Long>> handlers, boolean pruneStale) {
        // An empty handler list skips the whole scan, including pruning, so pruning happens only
        // while at least one every-second handler is registered.
        if (handlers.isEmpty()) return;
        long now = System.currentTimeMillis();
        // Iterating over a copy lets markUnresolved remove IDs from the registry without changing
        // the collection being looped over.
        for (UUID id : new ArrayList<>(WorldBossRegistry.activeBossIds())) {
            Entity resolved = Bukkit.getEntity(id);
            // A missing, non-living, invalid or dead entity counts as unresolved. A successful
            // resolve clears any pending grace timer before the handlers run in registration
            // order.
            if (resolved instanceof LivingEntity boss && boss.isValid() && !boss.isDead()) {
                unresolvedSince.remove(id);
                for (BiConsumer<LivingEntity, Long> handler : handlers) {
                    handler.accept(boss, now);
                }
            } else if (pruneStale) {
                markUnresolved(id, now);
            }
        }
    }

    // Only promotes "unresolved" to "removed" after the grace period.
    private void markUnresolved(UUID id, long now) {
        // The first unresolved scan records now. With scans once a second, removal comes on the
        // first scan at least 300000 ms later, after about 300 scans.
        long since = unresolvedSince.computeIfAbsent(id, k -> now);
        if (now - since >= UNRESOLVED_GRACE_PERIOD_MS) {
            WorldBossRegistry.removeById(id);
            unresolvedSince.remove(id);
        }
    }
}
