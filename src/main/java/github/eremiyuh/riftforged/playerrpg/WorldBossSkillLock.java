/*
 * Marks bosses busy by UUID in a plain HashSet. markBusy and clearBusy are idempotent, and an ID
 * stays busy until clearBusy removes it.
 */
package github.eremiyuh.riftforged.playerrpg;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class WorldBossSkillLock {

    private static final Set<UUID> busy = new HashSet<>();

    private WorldBossSkillLock() {
    }

    public static boolean isBusy(UUID id) {
        return busy.contains(id);
    }

    public static void markBusy(UUID id) {
        busy.add(id);
    }

    public static void clearBusy(UUID id) {
        busy.remove(id);
    }
}
