package github.eremiyuh.riftforged.listeners;

import github.eremiyuh.riftforged.playerrpg.GearLevelSystem;
import github.eremiyuh.riftforged.playerrpg.RollableStat;
import github.eremiyuh.riftforged.utils.GearRegistry;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.PrepareSmithingEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.SmithingInventory;

/**
 * Preserves gear data (tag, rolled stats, socket capacity, refine level, lore) when a gear item
 * is upgraded at a vanilla smithing table (e.g. diamond → netherite).
 */
public class GearAscensionSmithingListener implements Listener {

    @EventHandler
    public void onPrepareSmithing(PrepareSmithingEvent event) {
        SmithingInventory inv = event.getInventory();
        ItemStack base   = inv.getInputEquipment();
        ItemStack result = event.getResult();
        if (base == null || result == null) return;
        if (!GearRegistry.isGearItem(base)) return;

        // Works on a copy so vanilla's result item isn't changed in place.
        ItemStack updated = result.clone();

        // Carry over gear tag.
        String gearId = GearRegistry.getGearId(base);
        if (gearId != null) GearRegistry.tag(updated, gearId);

        // Carry over rolled stats, socket capacity and refine level.
        java.util.List<RollableStat.Line> lines = GearRegistry.getGearStatLines(base);
        // Stat lines are written before the lore is rebuilt, so the lore reads the carried-over
        // stats.
        GearRegistry.setGearStatLines(updated, lines);
        GearRegistry.setSocketCapacity(updated, GearRegistry.getSocketCapacity(base));
        GearRegistry.setRefineLevel(updated, GearRegistry.getRefineLevel(base));

        // Re-render so lore reflects current stats and socket state.
        GearLevelSystem.renderGearLore(updated);

        event.setResult(updated);
    }
}
