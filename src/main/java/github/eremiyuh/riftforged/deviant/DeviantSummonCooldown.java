package github.eremiyuh.riftforged.deviant;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tracks the 60-second post-death re-summon cooldown window for Deviants,
 * keyed by the Deviant's UUID. Held in memory only.
 */
public final class DeviantSummonCooldown {

	/**
	 * Sixty seconds, in milliseconds.
	 */
	public static final long COOLDOWN_MS = 60 * 1000L;

	/**
	 * Concurrent map, so calls from several threads need no extra locking.
	 */
	private static final Map<UUID, Long> deathTimestamps = new ConcurrentHashMap<>();

	private DeviantSummonCooldown() {}

	/** Starts the cooldown window for a Deviant that just died. */
	public static void startCooldown(UUID deviantId) {
		deathTimestamps.put(deviantId, System.currentTimeMillis());
		// Old entries are only pruned when a new death is recorded, which keeps the map bounded by
		// recent deaths.
		pruneExpired();
	}

	/** True while this Deviant is still inside its post-death cooldown window. */
	public static boolean isOnCooldown(UUID deviantId) {
		return remainingSeconds(deviantId) > 0;
	}

	/** Seconds (rounded up) left on the cooldown, or 0 if not on cooldown. */
	public static long remainingSeconds(UUID deviantId) {
		Long deathAt = deathTimestamps.get(deviantId);
		if (deathAt == null) return 0;
		long remainingMs = COOLDOWN_MS - (System.currentTimeMillis() - deathAt);
		// Rounds up, so 1 ms left still reports 1 second; for example 59001 ms gives 60.
		return remainingMs <= 0 ? 0 : (remainingMs + 999) / 1000;
	}

	private static void pruneExpired() {
		long now = System.currentTimeMillis();
		// Removes an entry at exactly 60000 ms, which matches remainingSeconds reporting zero
		// there.
		deathTimestamps.entrySet().removeIf(e -> now - e.getValue() >= COOLDOWN_MS);
	}
}
