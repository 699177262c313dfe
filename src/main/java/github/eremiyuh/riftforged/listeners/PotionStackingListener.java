/*
 * Makes potions (plain, splash and lingering) and totems of undying stack to 64 while the
 * potion_totem_stacking feature is enabled, by rewriting item meta whenever a player joins, picks
 * something up, clicks or drags in an inventory. Every handler passes its items to the shared
 * normalize routine. That routine sets the max stack size and, for potions only, a one-second use
 * cooldown bound to one plugin-wide cooldown group.
 */
package github.eremiyuh.riftforged.listeners;

import github.eremiyuh.riftforged.features.FeatureRegistry;

import java.util.EnumSet;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.components.UseCooldownComponent;
import org.bukkit.plugin.java.JavaPlugin;

public class PotionStackingListener implements Listener {

    public static final String FEATURE_ID = "potion_totem_stacking";

    private static final int STACK_SIZE = 64;
    private static final float POTION_COOLDOWN_SECONDS = 1.0F;

    private static final Set<Material> POTION_MATERIALS = EnumSet.of(
        Material.POTION,
        Material.SPLASH_POTION,
        Material.LINGERING_POTION
    );
    /**
     * Totems get the larger stack size but no cooldown, so using them is not rate-limited here.
     */
    private static final Set<Material> STACK_ONLY_MATERIALS = EnumSet.of(
        Material.TOTEM_OF_UNDYING
    );

    private final FeatureRegistry featureRegistry;
    /**
     * One key for all potions, so using any normalized potion starts the same shared cooldown for
     * every other one.
     */
    private final NamespacedKey cooldownGroup;

    public PotionStackingListener(JavaPlugin plugin, FeatureRegistry featureRegistry) {
        this.featureRegistry = featureRegistry;
        this.cooldownGroup = new NamespacedKey(plugin, "potion_stacking");
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        if (!featureRegistry.isEnabled(FEATURE_ID)) {
            return;
        }
        Player player = event.getPlayer();
        // Storage contents are the main inventory slots only, so armor and off-hand items are not
        // normalized on join.
        for (ItemStack item : player.getInventory().getStorageContents()) {
            normalize(item, cooldownGroup);
        }
    }

    @EventHandler
    public void onPickup(EntityPickupItemEvent event) {
        if (!featureRegistry.isEnabled(FEATURE_ID)) {
            return;
        }
        if (!(event.getEntity() instanceof Player)) {
            return;
        }
        normalize(event.getItem().getItemStack(), cooldownGroup);
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (!featureRegistry.isEnabled(FEATURE_ID)) {
            return;
        }
        // Both sides of the click are rewritten, covering a potion placed from the cursor as well
        // as one already in the clicked slot.
        normalize(event.getCurrentItem(), cooldownGroup);
        normalize(event.getCursor(), cooldownGroup);
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        if (!featureRegistry.isEnabled(FEATURE_ID)) {
            return;
        }
        // The values are the stacks about to land in each dragged-over slot.
        for (ItemStack item : event.getNewItems().values()) {
            normalize(item, cooldownGroup);
        }
        normalize(event.getCursor(), cooldownGroup);
    }

    private static void normalize(ItemStack item, NamespacedKey cooldownGroup) {
        if (item == null) {
            return;
        }
        boolean isPotion = POTION_MATERIALS.contains(item.getType());
        boolean isStackOnly = STACK_ONLY_MATERIALS.contains(item.getType());
        if (!isPotion && !isStackOnly) {
            return;
        }

        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return;
        }

        boolean changed = false;

        // Comparing first lets already-normalized items skip the write-back at the end.
        if (!meta.hasMaxStackSize() || meta.getMaxStackSize() != STACK_SIZE) {
            meta.setMaxStackSize(STACK_SIZE);
            changed = true;
        }

        // A missing cooldown component or any duration other than 1.0 s triggers a rewrite, and
        // the group is set at the same time.
        if (isPotion && (!meta.hasUseCooldown() || meta.getUseCooldown().getCooldownSeconds() != POTION_COOLDOWN_SECONDS)) {
            UseCooldownComponent cooldown = meta.getUseCooldown();
            cooldown.setCooldownSeconds(POTION_COOLDOWN_SECONDS);
            cooldown.setCooldownGroup(cooldownGroup);
            meta.setUseCooldown(cooldown);
            changed = true;
        }

        if (changed) {
            // getItemMeta returns a copy, so the changes take effect only once written back here.
            item.setItemMeta(meta);
        }
    }
}
