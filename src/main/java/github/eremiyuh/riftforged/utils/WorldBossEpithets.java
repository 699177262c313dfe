package github.eremiyuh.riftforged.utils;

import java.util.Map;

import org.bukkit.entity.EntityType;

/**
 * Epithet lookup for named world-boss encounters.
 *
 * Two tables per type: the everyday epithet and a harsher variant.
 */
public final class WorldBossEpithets {

    /**
     * Both tables cover the same six types; a type missing from one would fall back to "World
     * Boss".
     */
    private static final Map<EntityType, String> EPITHETS = Map.of(
            EntityType.PIGLIN_BRUTE,   "Cindermaw",
            EntityType.ZOMBIFIED_PIGLIN, "Goldrot",
            EntityType.RAVAGER,        "Bonecrusher",
            EntityType.EVOKER,         "Hexweaver",
            EntityType.WARDEN,         "Direwail",
            EntityType.WITCH,          "Hexbrewer"
    );

    /** Variant bosses. Theme-matched but darker. */
    private static final Map<EntityType, String> VARIANT_EPITHETS = Map.of(
            EntityType.PIGLIN_BRUTE,     "Bloodgorger",
            EntityType.ZOMBIFIED_PIGLIN, "Plaguemaw",
            EntityType.RAVAGER,          "Thornback",
            EntityType.EVOKER,           "Voidcaller",
            EntityType.WARDEN,           "Hollowshade",
            EntityType.WITCH,            "Cursemother"
    );

    private WorldBossEpithets() {}

    /** Default pool. */
    public static String nameFor(EntityType type) {
        return nameFor(type, false);
    }

    /** Pick the pool by variant flag. "World Boss" fallback if type isn't in the map. */
    public static String nameFor(EntityType type, boolean variant) {
        Map<EntityType, String> pool = variant ? VARIANT_EPITHETS : EPITHETS;
        return pool.getOrDefault(type, "World Boss");
    }

    /** Friendly type label. */
    public static String mobTypeName(EntityType type) {
        // Types outside the list fall back to their raw enum name, e.g. "ELDER_GUARDIAN".
        return switch (type) {
            case PIGLIN_BRUTE    -> "Piglin Brute";
            case ZOMBIFIED_PIGLIN -> "Zombified Piglin";
            case WARDEN          -> "Warden";
            case WITCH           -> "Witch";
            case RAVAGER         -> "Ravager";
            case EVOKER          -> "Evoker";
            default              -> type.name();
        };
    }
}
