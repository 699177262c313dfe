/*
 * Mutable record for one dynamic map instance. It holds the source and copied worlds with their
 * anchors, the size and height bounds, the current Phase, player and mob tracking sets, boss data,
 * and handles to the scheduled tasks tied to the instance. It has no behaviour of its own: fields
 * are package-private with no accessors, so code in the package reads and writes them directly.
 */
package github.eremiyuh.riftforged.rifttest;

import github.eremiyuh.riftforged.structureeventsoverworld.OverworldStructureEventRegistry;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.scheduler.BukkitTask;

class RiftDynamicMapState {

    World sourceWorld;
    World dynamicWorld;
    Location sourceAnchor;
    Location dynamicAnchor;
    OverworldStructureEventRegistry.Key key;
    int radius;
    int minY;
    int maxY;
    int copyRadius;
    boolean underground;
    int structureMinY;
    int structureMaxY;
    int chunksCovered;
    int footprintRadius;
    int maxSpawnRadius;
    /**
     * Every instance starts in LOADING.
     */
    Phase phase = Phase.LOADING;
    /**
     * Volatile, unlike the other fields and collections here, so a write on one thread is visible
     * to others. It starts true.
     */
    volatile boolean active = true;

    /**
     * Plain HashSet and HashMap with no synchronization.
     */
    final Set<UUID> playersInside = new HashSet<>();
    final Set<UUID> everParticipated = new HashSet<>();
    final Map<UUID, Long> lastTransitionAtByPlayer = new HashMap<>();

    final Set<UUID> activeMobs = new HashSet<>();
    int guardKillsThisPhase;

    UUID bossId;
    EntityType bossType;
    boolean bossVariant;
    int level = 1;

    UUID triggeringPlayerId;

    UUID firstEntrantId;

    int referenceY;

    /**
     * Handles for scheduled tasks. Each stays null until something assigns it.
     */
    BukkitTask copyTask;
    BukkitTask watchdogTask;
    BukkitTask clearGraceTask;
    BukkitTask escortSpawnTask;

    enum Phase {
        LOADING,
        AWAITING_ENTRY,
        PHASE1,
        PHASE2,
        PHASE3,
        CLEARED_GRACE,
        CLOSING
    }
}
