package github.eremiyuh.riftforged.playerrpg;

import org.bukkit.entity.LivingEntity;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.Plugin;

/**
 * Maintains the inline health format on a mob's custom name
 * so the health number is visible in the world without a scoreboard.
 *
 * Format: {@code <base name> §e[currentHealth]}
 * e.g.:   {@code "Skeleton §e[12]"}
 *
 * On registration the unmodified base name is stored in the
 * {@link #META_BASE_NAME} metadata entry so the name can always be
 * reconstructed regardless of what suffix was previously there.
 *
 * When the mob is dead or despawned the caller should call
 * {@link #remove} to strip the metadata.
 */
public final class MobHealthScoreboard {

    public static final String META_BASE_NAME = "rpg_base_name";

    private MobHealthScoreboard() {}

    /**
     * Records the base name in metadata and stamps the name tag with the
     * given health.
     */
    public static void register(Plugin plugin, LivingEntity entity, double health) {
        String base = entity.getCustomName();
        if (base == null) base = entity.getType().name();
        // Strip any existing [HP] suffix from the name itself (idempotency guard)
        int bracketIndex = base.lastIndexOf('[');
        // Only a bracket after position 0 is stripped, so a name starting with '[' stays whole.
        if (bracketIndex > 0) base = base.substring(0, bracketIndex).trim().replaceAll("§e$", "").trim();
        // Storing the clean base lets later updates rebuild the name without parsing the suffix
        // again.
        entity.setMetadata(META_BASE_NAME, new FixedMetadataValue(plugin, base));
        applyName(entity, base, health);
    }

    /**
     * Updates the displayed health number.
     */
    public static void update(Plugin plugin, LivingEntity entity, double remaining) {
        String base = getBase(plugin, entity);
        applyName(entity, base, remaining);
    }

    /**
     * Removes the metadata entry. Does not change the custom name —
     * callers should handle name restore or removal separately.
     */
    public static void remove(Plugin plugin, LivingEntity entity) {
        entity.removeMetadata(META_BASE_NAME, plugin);
    }

    public static String getBase(Plugin plugin, LivingEntity entity) {
        if (entity.hasMetadata(META_BASE_NAME)) {
            for (MetadataValue m : entity.getMetadata(META_BASE_NAME)) {
                // Only the entry owned by this plugin counts; values set by other plugins under
                // the same key are ignored.
                if (m.getOwningPlugin() == plugin) return m.asString();
            }
        }
        // Fallback: strip any existing suffix so we don't double-append
        String name = entity.getCustomName();
        if (name == null) return entity.getType().name();
        int b = name.lastIndexOf('[');
        return b > 0 ? name.substring(0, b).trim().replaceAll("§e$", "").trim() : name;
    }

    private static void applyName(LivingEntity entity, String base, double health) {
        // Health is clamped at 0 and truncated, so 12.9 shows as [12] and overkill shows [0].
        entity.setCustomName(base + " §e[" + (int) Math.max(0, health) + "]");
    }
}
