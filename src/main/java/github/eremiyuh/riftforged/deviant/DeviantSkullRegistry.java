/*
 * Keeps two concurrent maps linking summoned entities to their sessions (owner, deviant ID and
 * live Deviant) and each deviant ID back to its entity. register writes both maps and unregister
 * removes both, while owner lookups scan every session. Callers register on summon and unregister
 * on recall or when a stale entry is found.
 */
package github.eremiyuh.riftforged.deviant;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runtime reverse index: entity UUID -> Deviant, owner UUID, and deviant ID, for every
 * deviant currently summoned from its skull item.
 *
 * The registry holds the live {@link Deviant} instance for the session; the serialized
 * blob on the skull item is what persists it.
 */
public class DeviantSkullRegistry {

    /**
     * An immutable record of one summoned entity. The live Deviant it holds is the instance that
     * later gets flushed back to the skull.
     */
    private static class Session {
        final UUID ownerUUID;
        final UUID deviantId;
        final Deviant liveDeviant;
        Session(UUID ownerUUID, UUID deviantId, Deviant liveDeviant) {
            this.ownerUUID = ownerUUID;
            this.deviantId = deviantId;
            this.liveDeviant = liveDeviant;
        }
    }

    private static final Map<UUID, Session> byEntity   = new ConcurrentHashMap<>();
    /**
     * Holds one entity per deviant ID. Registering the same ID again overwrites this mapping, but
     * the older entity's session stays in byEntity.
     */
    private static final Map<UUID, UUID>    byDeviantId = new ConcurrentHashMap<>();

    public static void register(UUID entityUUID, UUID ownerUUID, Deviant liveDeviant) {
        byEntity.put(entityUUID, new Session(ownerUUID, liveDeviant.getId(), liveDeviant));
        byDeviantId.put(liveDeviant.getId(), entityUUID);
    }

    public static void unregister(UUID entityUUID) {
        Session session = byEntity.remove(entityUUID);
        // The two-argument remove deletes the reverse entry only if it still points at this
        // entity. If entity B was registered for the same deviant after A, unregistering A leaves
        // B's mapping intact.
        if (session != null) byDeviantId.remove(session.deviantId, entityUUID);
    }

    public static Deviant getDeviant(UUID entityUUID) {
        Session session = byEntity.get(entityUUID);
        return session != null ? session.liveDeviant : null;
    }

    public static UUID getOwner(UUID entityUUID) {
        Session session = byEntity.get(entityUUID);
        return session != null ? session.ownerUUID : null;
    }

    public static UUID getEntityForDeviantId(UUID deviantId) {
        return byDeviantId.get(deviantId);
    }

    public static List<UUID> getEntitiesForOwner(UUID ownerUUID) {
        List<UUID> result = new ArrayList<>();
        // A linear scan over all sessions, so its cost grows with the number of summoned deviants
        // server-wide.
        for (Map.Entry<UUID, Session> entry : byEntity.entrySet())
            if (entry.getValue().ownerUUID.equals(ownerUUID))
                result.add(entry.getKey());
        return result;
    }

    public static int countActiveForOwner(UUID ownerUUID) {
        return getEntitiesForOwner(ownerUUID).size();
    }

    public static List<UUID> getAllEntities() {
        // Returns a snapshot copy, so callers can loop over it while the registry changes.
        return new ArrayList<>(byEntity.keySet());
    }

    public static void clearAll() {
        byEntity.clear();
        byDeviantId.clear();
    }
}
