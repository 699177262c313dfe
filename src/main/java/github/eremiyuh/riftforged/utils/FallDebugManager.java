package github.eremiyuh.riftforged.utils;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-player fall-damage debug output flag. Off for every player unless set.
 */
public final class FallDebugManager {

    private static final Set<UUID> ENABLED = ConcurrentHashMap.newKeySet();

    private FallDebugManager() {}

    public static boolean isEnabled(UUID playerId) {
        return ENABLED.contains(playerId);
    }
}
