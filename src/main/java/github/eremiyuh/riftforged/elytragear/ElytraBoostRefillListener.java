package github.eremiyuh.riftforged.elytragear;

import com.destroystokyo.paper.event.player.PlayerElytraBoostEvent;

import github.eremiyuh.riftforged.Riftforged;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * After an elytra boost, refills the boosting hand with the first rocket stack from the
 * loadout once the held stack has run out.
 */
public class ElytraBoostRefillListener implements Listener {

    private final Riftforged plugin;
    private final ElytraGearManager manager;

    public ElytraBoostRefillListener(Riftforged plugin, ElytraGearManager manager) {
        this.plugin = plugin;
        this.manager = manager;
    }

    @EventHandler
    public void onElytraBoost(PlayerElytraBoostEvent event) {
        EquipmentSlot hand = event.getHand();
        // Only the main hand and off hand can be refilled; any other slot reported by the event is
        // ignored.
        if (hand != EquipmentSlot.OFF_HAND && hand != EquipmentSlot.HAND) return;

        Player player = event.getPlayer();
        // Checked on the next tick, after the rocket has been consumed.
        Bukkit.getScheduler().runTask(plugin, () -> refillIfEmpty(player, hand));
    }

    private void refillIfEmpty(Player player, EquipmentSlot hand) {
        if (!player.isOnline()) return;

        // Only relevant if they actually have the functional elytra up — otherwise there's
        // nothing for the loadout rockets to fuel.
        if (!ElytraGearGui.isValidElytra(player.getInventory().getChestplate())) return;

        ItemStack current = hand == EquipmentSlot.OFF_HAND
                ? player.getInventory().getItemInOffHand()
                : player.getInventory().getItemInMainHand();
        // A hand that still holds anything, rockets or not, is left alone, so a partial stack is
        // never replaced.
        if (current != null && current.getType() != Material.AIR) return;

        ItemStack[] loadout = manager.getLoadout(player.getName());
        // Scans loadout indices 1 to 10 in order, so the lowest-numbered rocket stack is always
        // used first.
        for (int i = ElytraGearManager.SLOT_ROCKET_START; i <= ElytraGearManager.SLOT_ROCKET_END; i++) {
            ItemStack rocket = loadout[i];
            if (rocket == null || rocket.getType() != Material.FIREWORK_ROCKET) continue;

            // The whole stack is moved into the hand and its loadout entry cleared, so the item
            // exists in only one place.
            if (hand == EquipmentSlot.OFF_HAND) player.getInventory().setItemInOffHand(rocket);
            else player.getInventory().setItemInMainHand(rocket);
            loadout[i] = null;
            // Saves straight away so the cleared slot reaches disk even if the player logs off.
            manager.save(player.getName());
            return;
        }
    }
}
