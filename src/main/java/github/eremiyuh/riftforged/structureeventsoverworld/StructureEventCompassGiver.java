package github.eremiyuh.riftforged.structureeventsoverworld;

import github.eremiyuh.riftforged.utils.UnsellableItems;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * Issues a Tracking Compass to a player for a structure. The compass is set to
 * point at the structure's anchor.
 *
 * <p>Each player has a 10-second cooldown between compass requests, tracked
 * in memory only.
 */
public final class StructureEventCompassGiver {

    private static final long COOLDOWN_MILLIS = 10_000L;

    private static final Map<UUID, Long> lastGivenMillis = new ConcurrentHashMap<>();
    private static NamespacedKey trackingCompassKey;

    private StructureEventCompassGiver() {}

    /**
     * Initialises the persistent data key used to tag tracking compasses.
     * Must be called before any compasses are handed out.
     */
    public static void init(Plugin plugin) {
        trackingCompassKey = new NamespacedKey(plugin, "rift_tracking_compass");
    }

    /** Resets the cooldown for a player so the next {@link #give} call bypasses it. */
    static void clearCooldown(UUID playerId) {
        lastGivenMillis.remove(playerId);
    }

    /**
     * Gives the player a tracking compass aimed at the given structure's
     * anchor point. Any previously active tracking compasses are removed first.
     * If the player is on cooldown, an action-bar message is sent instead.
     */
    public static void give(Player player,
                            OverworldStructureEventRegistry.Key key,
                            OverworldStructureEventRegistry.StructureRecord record) {
        long now = System.currentTimeMillis();
        Long last = lastGivenMillis.get(player.getUniqueId());
        if (last != null) {
            long remainingMillis = (last + COOLDOWN_MILLIS) - now;
            if (remainingMillis > 0) {
                // Rounds up so any partial second counts as a whole one: 1 ms left shows "1s",
                // 9001 ms shows "10s". Plain division would show "0s" in the final second.
                long remainingSeconds = (remainingMillis + 999) / 1000;
                player.sendActionBar(ChatColor.RED + "Wait " + remainingSeconds
                        + "s before requesting another compass.");
                return;
            }
        }
        World world = Bukkit.getWorld(key.world());
        if (world == null) {
            player.sendMessage(ChatColor.RED + "That structure's world isn't currently loaded.");
            return;
        }
        // The cooldown starts only after the world check passes, so a request for an unloaded
        // world costs the player no wait.
        lastGivenMillis.put(player.getUniqueId(), now);
        // Old tracking compasses are cleared before the new one is added, so the player holds at
        // most one tagged compass and the new one is never removed by this scan.
        removeExistingTrackingCompasses(player);
        String friendlyName = friendlyStructureName(key.structureKey());
        // Adding 0.5 on X and Z aims at the centre of the anchor block rather than its corner; Y
        // stays as it is.
        Location target = new Location(world, record.anchorX + 0.5, record.anchorY, record.anchorZ + 0.5);
        ItemStack compass = new ItemStack(Material.COMPASS);
        ItemMeta meta = compass.getItemMeta();
        meta.setDisplayName(ChatColor.GOLD + "Tracking Compass: " + friendlyName);
        meta.setLore(List.of(
                ChatColor.GRAY + "Points to: " + ChatColor.WHITE + friendlyName,
                ChatColor.GRAY + "Location: " + ChatColor.WHITE + record.anchorX + ", "
                        + record.anchorY + ", " + record.anchorZ,
                ChatColor.DARK_GRAY + "Cannot be sold or traded away."));
        // This tag is what removeExistingTrackingCompasses matches on. Without it, older compasses
        // from this method would pile up in the inventory.
        meta.getPersistentDataContainer().set(trackingCompassKey, PersistentDataType.BYTE, (byte) 1);
        compass.setItemMeta(meta);
        UnsellableItems.mark(compass);
        Map<Integer, ItemStack> leftover = player.getInventory().addItem(compass);
        // addItem returns whatever did not fit. Dropping it at the player's feet means the compass
        // is never silently lost.
        if (!leftover.isEmpty()) {
            leftover.values().forEach(item ->
                    player.getWorld().dropItem(player.getLocation(), item));
            player.sendMessage(ChatColor.YELLOW + "Inventory full! Tracking compass dropped at your feet.");
        }
        // The player's compass target is set whether or not the item fit, so a dropped compass
        // still points at the structure once it is picked up.
        player.setCompassTarget(target);
        player.sendMessage(ChatColor.GREEN + "Your compass now points to " + friendlyName + "!");
    }

    // Removes all compasses that carry the rift_tracking_compass PDC tag.
    private static void removeExistingTrackingCompasses(Player player) {
        ItemStack[] contents = player.getInventory().getContents();
        // Indexed loop so setItem(i, null) clears the same slot the item was read from.
        for (int i = 0; i < contents.length; i++) {
            ItemStack item = contents[i];
            if (item == null || item.getType() != Material.COMPASS) continue;
            if (!item.hasItemMeta()) continue;
            if (item.getItemMeta().getPersistentDataContainer()
                    .has(trackingCompassKey, PersistentDataType.BYTE)) {
                player.getInventory().setItem(i, null);
            }
        }
    }

    /** Converts a namespaced structure key to title case: "minecraft:ancient_city" → "Ancient City". */
    public static String friendlyStructureName(String structureKey) {
        // Only the text after the first colon is kept; a key with no colon is used whole.
        String raw = structureKey.contains(":") ? structureKey.substring(structureKey.indexOf(':') + 1) : structureKey;
        StringBuilder sb = new StringBuilder();
        for (String part : raw.split("_")) {
            // Empty parts from doubled, leading or trailing underscores are skipped, so "a__b"
            // gives "A B" and an empty key gives "".
            if (part.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return sb.toString();
    }
}
