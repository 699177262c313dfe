package github.eremiyuh.riftforged.deviant;

import github.eremiyuh.riftforged.playerrpg.GearLevelSystem;
import github.eremiyuh.riftforged.utils.GearRegistry;
import github.eremiyuh.riftforged.utils.TelekinesisTools;

import java.util.Random;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Applies death penalties to a player's deviants' gear: socketed stones
 * may shatter and non-telekinesis gear is marked broken. Covers every
 * summoned deviant tracked in DeviantSkullRegistry plus any unsummoned
 * deviant skull in the player's inventory, armor slots, or offhand.
 */
public class DeviantDeathResetUtil {

    private DeviantDeathResetUtil() {}

    private static final Random RANDOM = new Random();

    /**
     * Resets all of a player's owned deviants' gear. Returns how many
     * deviants had at least one piece of gear that was actually changed.
     */
    public static int resetOnDeath(Player player) {
        UUID ownerId = player.getUniqueId();
        int affected = 0;
        // AtomicInteger lets the helper add to one shared total through a parameter; it is not
        // used for threading.
        AtomicInteger stonesShattered = new AtomicInteger();

        // Summoned deviants tracked in the registry
        for (UUID entityUUID : DeviantSkullRegistry.getEntitiesForOwner(ownerId)) {
            Deviant deviant = DeviantSkullRegistry.getDeviant(entityUUID);
            if (deviant == null) continue;
            if (resetDeviant(deviant, stonesShattered)) {
                affected++;
            }
            // Summoned deviants' changes are pushed back to the owner's skull item, since they
            // aren't stored in an inventory slot here.
            DeviantSkullItem.flushToOwner(player, deviant);
        }

        // Unsummoned deviants: skulls sitting in the player's own
        // inventory/armor/offhand (no live entity in the registry).
        PlayerInventory inv = player.getInventory();
        ItemStack[] storage = inv.getStorageContents();
        for (int i = 0; i < storage.length; i++) {
            if (!isUnsummonedSkull(storage[i])) continue;
            Deviant deviant = DeviantSkullItem.read(storage[i]);
            if (deviant == null) continue;
            if (resetDeviant(deviant, stonesShattered)) {
                affected++;
            }
            // Storage is a copied array, so each updated skull must be written back with setItem.
            inv.setItem(i, DeviantSkullItem.write(storage[i], deviant));
        }
        ItemStack[] armor = inv.getArmorContents();
        boolean armorChanged = false;
        for (int i = 0; i < armor.length; i++) {
            if (!isUnsummonedSkull(armor[i])) continue;
            Deviant deviant = DeviantSkullItem.read(armor[i]);
            if (deviant == null) continue;
            if (resetDeviant(deviant, stonesShattered)) {
                affected++;
            }
            // Armor changes are collected and written back in one setArmorContents call, and only
            // when something changed.
            armor[i] = DeviantSkullItem.write(armor[i], deviant);
            armorChanged = true;
        }
        if (armorChanged) {
            inv.setArmorContents(armor);
        }
        ItemStack offhand = inv.getItemInOffHand();
        if (isUnsummonedSkull(offhand)) {
            Deviant deviant = DeviantSkullItem.read(offhand);
            if (deviant != null) {
                if (resetDeviant(deviant, stonesShattered)) {
                    affected++;
                }
                inv.setItemInOffHand(DeviantSkullItem.write(offhand, deviant));
            }
        }
        if (stonesShattered.get() > 0) {
            player.sendMessage(ChatColor.RED + "" + stonesShattered.get() + " socketed stone(s) shattered from your deviants' gear!");
        }
        return affected;
    }

    // Summoned skulls are already handled by the registry loop above, so
    // only skulls without a live entity are reset in-place here.
    private static boolean isUnsummonedSkull(ItemStack item) {
        if (!DeviantSkullItem.isDeviantSkull(item)) return false;
        UUID id = DeviantSkullItem.readId(item);
        // A skull with no readable id counts as unsummoned, so it is still reset.
        return id == null || DeviantSkullRegistry.getEntityForDeviantId(id) == null;
    }

    private static boolean resetDeviant(Deviant deviant, AtomicInteger stonesShattered) {
        boolean changed = false;
        for (ItemStack gear : new ItemStack[]{
                deviant.getHelmet(), deviant.getChestplate(),
                deviant.getLeggings(), deviant.getBoots(), deviant.getWeapon()}) {
            if (gear == null || gear.getType().isAir()) continue;
            String gearId = GearRegistry.getGearId(gear);
            // Items that aren't in GearRegistry are skipped, so vanilla gear is never shattered or
            // broken.
            if (gearId == null) continue;
            int shattered = GearLevelSystem.shatterStonesRandomly(gear, RANDOM);
            if (shattered > 0) {
                stonesShattered.addAndGet(shattered);
                changed = true;
            }
            // Telekinesis tools are never marked broken on death.
            if (!TelekinesisTools.isTelekinesisTool(gearId) && !GearRegistry.isBroken(gear)) {
                GearLevelSystem.setBrokenState(gear, true);
                changed = true;
            }
        }
        return changed;
    }
}
