/*
 * Hits an iron golem when it is the current recorded threat of a world-boss-tier monster, at most
 * once per cooldown for each boss. The threat comes from WorldBossThreatTracker, and the damage is
 * the boss's own damage scaled up. Per-boss timestamps stay in the map until clear is called.
 */
package github.eremiyuh.riftforged.playerrpg;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.IronGolem;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;

public final class WorldBossGolemPunisher {

    private static final double GOLEM_DAMAGE_MULTIPLIER = 2.0;
    /**
     * Volatile so that a value set by configure is seen by later scans on any thread.
     */
    private static volatile long cooldownMs = 5000L;

    private static final Map<UUID, Long> lastPunishMs = new ConcurrentHashMap<>();

    private WorldBossGolemPunisher() {
    }

    public static void configure(int cooldownSeconds) {
        // Multiplying by 1000L does the arithmetic in long. A value of 0 or below means a golem
        // threat is punished on every scan.
        cooldownMs = cooldownSeconds * 1000L;
    }

    public static void onScan(LivingEntity entity, long now) {
        if (!(entity instanceof Monster boss)) return;
        if (!MonsterStatCalculator.isWorldBossTier(boss)) return;

        LivingEntity threat = WorldBossThreatTracker.getValidThreat(boss, now);

        if (!(threat instanceof IronGolem golem)) return;

        UUID id = boss.getUniqueId();
        // A boss with no timestamp defaults to 0, so its first punish happens at once for an
        // epoch-millisecond now.
        long last = lastPunishMs.getOrDefault(id, 0L);
        if (now - last < cooldownMs) return;

        lastPunishMs.put(id, now);

        // Evoker and Witch use splash damage, and every other type uses melee damage. For example,
        // a base of 10 with a territory multiplier of 1.5 gives 10 × 1.5 × 2 = 30.
        double base = switch (boss.getType()) {
            case EVOKER, WITCH -> MonsterStatCalculator.getSplashDmg(boss);
            default -> MonsterStatCalculator.getMeleeDmg(boss);
        };
        
        double dmg = base * MonsterStatCalculator.territorySkillMultiplier(boss) * GOLEM_DAMAGE_MULTIPLIER;
        golem.damage(dmg, boss);
    }

    public static void clear(UUID bossId) {
        lastPunishMs.remove(bossId);
    }
}
