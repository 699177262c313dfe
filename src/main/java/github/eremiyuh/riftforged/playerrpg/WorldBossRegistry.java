/*
 * Keeps a concurrent set of the UUIDs of world-boss-tier monsters. bootstrapExisting scans every
 * loaded world's living entities and registers the ones already present. register and remove keep
 * the set up to date from then on, and duplicates are absorbed by the set.
 */
package github.eremiyuh.riftforged.playerrpg;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;

public final class WorldBossRegistry {

    private static final Set<UUID> activeBossIds = ConcurrentHashMap.newKeySet();

    private WorldBossRegistry() {
    }

    public static void register(LivingEntity boss) {
        activeBossIds.add(boss.getUniqueId());
    }

    public static void bootstrapExisting() {
        for (World w : Bukkit.getWorlds()) {
            for (LivingEntity e : w.getLivingEntities()) {
                if (e instanceof Monster m && MonsterStatCalculator.isWorldBossTier(m)) {
                    register(e);
                }
            }
        }
    }

    public static void remove(LivingEntity boss) {
        activeBossIds.remove(boss.getUniqueId());
    }

    public static void removeById(UUID id) {
        activeBossIds.remove(id);
    }

    /**
     * Returns the live backing set rather than a copy, so callers see later changes and can modify
     * it. Its iteration is weakly consistent.
     */
    public static Set<UUID> activeBossIds() {
        return activeBossIds;
    }
}
