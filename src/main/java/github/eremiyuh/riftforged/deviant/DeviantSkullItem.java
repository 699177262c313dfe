package github.eremiyuh.riftforged.deviant;

import github.eremiyuh.riftforged.Riftforged;
import github.eremiyuh.riftforged.utils.LegacyNamespacePdc;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Owns the PlayerHead "deviant skull" ItemStack, which stores a deviant's serialized
 * state (stats, level, equipment) in its persistent data container.
 *
 * The whole item is rewritten via {@link #flushToOwner(Player, Deviant)}.
 */
public class DeviantSkullItem {

    private static NamespacedKey keyMarker;
    private static NamespacedKey keyId;
    private static NamespacedKey keyData;

    // Legacy-namespace keys, still checked so skulls written under the old namespace are read
    private static NamespacedKey keyMarkerOld;
    /**
     * Legacy keys are only read; write always uses the current keys, so a rewritten skull moves to
     * the new namespace.
     */
    private static NamespacedKey keyIdOld;
    private static NamespacedKey keyDataOld;

    public static void init(Riftforged plugin) {
        keyMarker = new NamespacedKey(plugin, "deviant_skull");
        keyId     = new NamespacedKey(plugin, "deviant_id");
        keyData   = new NamespacedKey(plugin, "deviant_data");

        keyMarkerOld = LegacyNamespacePdc.oldKey("deviant_skull");
        keyIdOld     = LegacyNamespacePdc.oldKey("deviant_id");
        keyDataOld   = LegacyNamespacePdc.oldKey("deviant_data");
    }

    /**
     * Creates a fresh skull item for a newly-created deviant.
     * Use {@link #write(ItemStack, Deviant)} for persisting state onto an existing skull stack.
     */
    public static ItemStack create(Deviant deviant) {
        // The head item supplies the type and texture; write then adds the name, lore and data.
        ItemStack item = DeviantGuiManager.getDeviantHead(deviant.getType());
        return write(item, deviant);
    }

    public static boolean isDeviantSkull(ItemStack item) {
        // Null, air or meta-less stacks are rejected before getItemMeta is touched.
        if (item == null || item.getType().isAir() || !item.hasItemMeta()) return false;
        ItemMeta meta = item.getItemMeta();

        // Accepts the marker under either the current or the legacy key.
        return meta != null && LegacyNamespacePdc.has(meta.getPersistentDataContainer(), keyMarker, keyMarkerOld, PersistentDataType.BYTE);
    }

    /** Cheap UUID-only read, no full deserialize. Null if not a deviant skull. */
    public static UUID readId(ItemStack item) {
        if (!isDeviantSkull(item)) return null;

        String raw = LegacyNamespacePdc.get(item.getItemMeta().getPersistentDataContainer(), keyId, keyIdOld, PersistentDataType.STRING);
        if (raw == null) return null;
        try {
            // A malformed stored ID reads as null, the same as a missing one, so callers treat it
            // as not found.
            return UUID.fromString(raw);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Full deserialize. Null if not a deviant skull, or if the serialized blob is corrupt. */
    public static Deviant read(ItemStack item) {
        if (!isDeviantSkull(item)) return null;

        String data = LegacyNamespacePdc.get(item.getItemMeta().getPersistentDataContainer(), keyData, keyDataOld, PersistentDataType.STRING);
        // Data may be null when only the marker is present; deserialize receives that null.
        return DeviantItemSerializer.deserialize(data);
    }

    /**
     * Writes the deviant's full state onto an existing skull item stack (preserves the PlayerHead
     * type and texture of whatever's passed in) and returns it for convenience.
     */
    public static ItemStack write(ItemStack item, Deviant deviant) {
        // Older or partial deviants get a random behaviour and preset on first write, and it is
        // then fixed in the saved data.
        if (deviant.getBehavior() == null) deviant.setBehavior(DeviantBehavior.random());
        if (deviant.getPreset() == null) deviant.setPreset(DeviantPreset.random());
        // Stats are recomputed before serializing so the blob and the lore agree.
        DeviantStatCalculator.updateStats(deviant);

        String serialized = DeviantItemSerializer.serialize(deviant);

        ItemMeta meta = item.getItemMeta();
        // The display name is rewritten on every write, so an anvil rename is replaced unless the
        // deviant's own name changed.
        meta.setDisplayName("§e" + deviant.getName());
        meta.setLore(buildLore(deviant));
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        pdc.set(keyMarker, PersistentDataType.BYTE, (byte) 1);
        pdc.set(keyId, PersistentDataType.STRING, deviant.getId().toString());
        pdc.set(keyData, PersistentDataType.STRING, serialized);
        item.setItemMeta(meta);
        return item;
    }

    private static List<String> buildLore(Deviant d) {
        List<String> lore = new ArrayList<>(DeviantGuiManager.buildStatLoreLines(d));
        lore.add("§8────────────────────");
        lore.add(d.getEntityUUID() != null ? "§a● Currently Summoned" : "§7● Not Summoned");
        lore.add("§8────────────────────");
        lore.add("§eRight-click §7to summon/despawn");
        lore.add("§eShift+Right-click §7to manage equipment");
        return lore;
    }

    /**
     * Whole-item write: re-serializes into the skull item currently held that matches
     * {@code deviant.getId()}. Returns false if no matching skull is found.
     */
    public static boolean flushToOwner(Player owner, Deviant deviant) {
        PlayerInventory inv = owner.getInventory();

        // Matches by deviant ID, not by equality of items, so a skull moved to another slot is
        // still found; the first match wins.
        for (int slot = 0; slot < inv.getSize(); slot++) {
            ItemStack item = inv.getItem(slot);
            if (item == null) continue;

            if (deviant.getId().equals(readId(item))) {
                inv.setItem(slot, write(item, deviant));
                return true;
            }
        }

        // Checked separately in case the off-hand is not covered by the slot loop.
        ItemStack offhand = inv.getItemInOffHand();
        if (deviant.getId().equals(readId(offhand))) {
            inv.setItemInOffHand(write(offhand, deviant));
            return true;
        }

        Logger.getLogger("Minecraft").warning("[Deviant] Could not flush deviant " + deviant.getId()
                + " back onto a physical item held by " + owner.getName() + " (item not found).");
        // False means the live state was not saved to any item.
        return false;
    }

    /**
     * Removes the skull item whose {@code deviant_id} tag matches {@code deviantId} from {@code owner}'s
     * inventory. Returns false if no such item is found.
     */
    public static boolean removeFromOwner(Player owner, UUID deviantId) {
        PlayerInventory inv = owner.getInventory();

        for (int slot = 0; slot < inv.getSize(); slot++) {
            ItemStack item = inv.getItem(slot);
            if (item == null) continue;
            // The stored ID decides the match, so skulls are found wherever they sit in the
            // inventory.
            if (deviantId.equals(readId(item))) {
                inv.setItem(slot, null);
                return true;
            }
        }
        ItemStack offhand = inv.getItemInOffHand();
        if (deviantId.equals(readId(offhand))) {
            inv.setItemInOffHand(null);
            return true;
        }
        return false;
    }
}
