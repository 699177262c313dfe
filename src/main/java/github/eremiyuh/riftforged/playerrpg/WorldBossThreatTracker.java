/*
 * Remembers, for each boss, the most recent attacker and when it was recorded, and a new record
 * replaces the old one. getValidThreat turns that back into a living entity only if it is recent,
 * alive, valid and in the boss's world. Otherwise it returns null. Entries stay until clear is
 * called.
 */
package github.eremiyuh.riftforged.playerrpg;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;

public final class WorldBossThreatTracker {

    private static final long THREAT_TTL_MS = 7000L;

    private record ThreatEntry(UUID attackerId, long recordedAtMs) {
    }

    private static final Map<UUID, ThreatEntry> threats = new ConcurrentHashMap<>();

    private WorldBossThreatTracker() {
    }

    public static void recordThreat(LivingEntity boss, LivingEntity attacker, long now) {
        threats.put(boss.getUniqueId(), new ThreatEntry(attacker.getUniqueId(), now));
    }

    public static LivingEntity getValidThreat(LivingEntity boss, long now) {
        ThreatEntry entry = threats.get(boss.getUniqueId());
        if (entry == null) return null;
        // The comparison is strict, so exactly 7000 ms is still valid. For example, a threat
        // recorded at 1000 is valid at 8000 and null at 8001.
        if (now - entry.recordedAtMs() > THREAT_TTL_MS) return null;

        // An entity that cannot be found comes back null, which fails the instanceof check below.
        Entity e = Bukkit.getEntity(entry.attackerId());
        if (!(e instanceof LivingEntity le)) return null;
        if (le.isDead() || !le.isValid()) return null;
        if (!le.getWorld().equals(boss.getWorld())) return null;
        return le;
    }

    public static void clear(UUID bossId) {
        threats.remove(bossId);
    }
}
