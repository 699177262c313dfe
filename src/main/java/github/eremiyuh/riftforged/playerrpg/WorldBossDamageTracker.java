/*
 * Accumulates, per boss UUID, the total damage from each source (a player or a deviant entity)
 * plus a first-seen label for that source. buildReport turns these totals into lines showing each
 * source's share of the total, sorted by amount. recipients maps the sources to the player UUIDs
 * to credit. Both maps are filled together by the two record methods and dropped together by
 * clear, which WorldBossBarManager calls when a boss dies or is abandoned.
 */
package github.eremiyuh.riftforged.playerrpg;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;

public final class WorldBossDamageTracker {

    /**
     * recipientId is the player to credit: the player themselves for player damage, or the owner
     * passed in for deviant damage.
     */
    private record SourceInfo(String displayName, UUID recipientId, boolean isDeviant) {}

    public record ReportLine(String displayName, double amount, double percent) {}

    private static final Map<UUID, Map<UUID, Double>> damageBySource = new ConcurrentHashMap<>();
    private static final Map<UUID, Map<UUID, SourceInfo>> sourceInfoByBoss = new ConcurrentHashMap<>();

    private WorldBossDamageTracker() {}

    public static void recordPlayerDamage(LivingEntity boss, Player player, double amount) {
        // Zero and negative amounts are ignored, so a source never gets an entry without positive
        // damage.
        if (amount <= 0.0) return;
        UUID bossId = boss.getUniqueId();
        UUID sourceId = player.getUniqueId();
        damageBySource.computeIfAbsent(bossId, k -> new ConcurrentHashMap<>())
                .merge(sourceId, amount, Double::sum);
        sourceInfoByBoss.computeIfAbsent(bossId, k -> new ConcurrentHashMap<>())
                .putIfAbsent(sourceId, new SourceInfo(player.getName(), player.getUniqueId(), false));
    }

    public static void recordDeviantDamage(LivingEntity boss, LivingEntity deviantEntity,
                                            UUID ownerId, String displayName, double amount) {
        if (amount <= 0.0) return;
        UUID bossId = boss.getUniqueId();
        // Keyed by the deviant entity rather than its owner. An owner with two deviants gets two
        // report lines but one recipient entry.
        UUID sourceId = deviantEntity.getUniqueId();
        damageBySource.computeIfAbsent(bossId, k -> new ConcurrentHashMap<>())
                .merge(sourceId, amount, Double::sum);
        sourceInfoByBoss.computeIfAbsent(bossId, k -> new ConcurrentHashMap<>())
                .putIfAbsent(sourceId, new SourceInfo(displayName, ownerId, true));
    }

    public static List<ReportLine> buildReport(LivingEntity boss) {
        Map<UUID, Double> damage = damageBySource.get(boss.getUniqueId());
        Map<UUID, SourceInfo> info = sourceInfoByBoss.get(boss.getUniqueId());
        // No damage recorded for this boss gives an empty list.
        if (damage == null || info == null || damage.isEmpty()) return List.of();

        // The total includes sources without an info entry, so shares can add up to less than 100.
        // For example, 300 and 100 give 75% and 25%.
        double total = damage.values().stream().mapToDouble(Double::doubleValue).sum();
        List<ReportLine> lines = new ArrayList<>();
        for (Map.Entry<UUID, Double> entry : damage.entrySet()) {
            SourceInfo src = info.get(entry.getKey());
            if (src == null) continue;
            double amount = entry.getValue();
            double percent = total > 0 ? (amount / total) * 100.0 : 0.0;
            lines.add(new ReportLine(src.displayName(), amount, percent));
        }
        // Highest damage comes first. Ties keep the map's iteration order.
        lines.sort(Comparator.comparingDouble(ReportLine::amount).reversed());
        return lines;
    }

    public static Set<UUID> recipients(LivingEntity boss) {
        Map<UUID, SourceInfo> info = sourceInfoByBoss.get(boss.getUniqueId());
        if (info == null || info.isEmpty()) return Set.of();
        // LinkedHashSet merges an owner who appears both as a player and as a deviant owner,
        // keeping the first-seen order of info.values().
        Set<UUID> ids = new LinkedHashSet<>();
        for (SourceInfo src : info.values()) ids.add(src.recipientId());
        return ids;
    }

    public static void clear(UUID bossId) {
        damageBySource.remove(bossId);
        sourceInfoByBoss.remove(bossId);
    }
}
