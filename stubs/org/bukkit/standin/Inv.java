// Stand-in server for the Paper API (no registry serves Paper): inventories, player/mob equipment and open views.
package org.bukkit.standin;

import java.util.Arrays;
import java.util.HashMap;
import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.view.AnvilView;

/**
 * The slots of one inventory. A player's (and a mob's) inventory has 36 storage slots (0-8 the
 * hotbar), then boots, leggings, chestplate, helmet (36-39) and the off hand (40).
 */
public final class Inv {

    private static final int BOOTS = 36, LEGS = 37, CHEST = 38, HEAD = 39, OFF_HAND = 40;

    final StandInServer server;
    final ItemStack[] items;
    final int storage;
    final InventoryType type;
    final InventoryHolder holder;
    final String title;
    final Component titleComponent;
    final Object self;
    int heldSlot;

    Inv(StandInServer server, InventoryHolder holder, int size, int storage, InventoryType type,
        String title, Component titleComponent) {
        this.server = server;
        this.holder = holder;
        this.items = new ItemStack[size];
        this.storage = storage;
        this.type = type;
        this.title = title;
        this.titleComponent = titleComponent;
        // A player's inventory and a mob's equipment are one 41-slot object here, answering as
        // both PlayerInventory and EntityEquipment, unlike Paper, where a mob's EntityEquipment is
        // not an inventory.
        this.self = type == InventoryType.PLAYER
                ? Stand.of(PlayerInventory.class, this, EntityEquipment.class)
                : Stand.of(Stations.api(type), this);
    }

    /** The 41 slots a player carries, or a mob's equipment. */
    static Inv body(StandInServer server, EntityState owner) {
        InventoryHolder holder = owner.self instanceof InventoryHolder h ? h : null;
        return new Inv(server, holder, 41, 36, InventoryType.PLAYER, "Inventory", Component.text("Inventory"));
    }

    // --- Inventory ---

    public int getSize() {
        return items.length;
    }

    public ItemStack getItem(int index) {
        return items[index];
    }

    public void setItem(int index, ItemStack item) {
        items[index] = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item.clone();
    }

    public HashMap<Integer, ItemStack> addItem(ItemStack... add) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < add.length; i++) {
            ItemStack item = add[i].clone();
            int amount = item.getAmount();
            for (int slot = 0; slot < storage && amount > 0; slot++) {
                ItemStack there = items[slot];
                if (there != null && there.isSimilar(item)) {
                    // Stacks fill up to the item's own max stack size only; Paper also caps them
                    // at the inventory's max stack size.
                    int moved = Math.min(amount, Math.max(0, there.getMaxStackSize() - there.getAmount()));
                    there.setAmount(there.getAmount() + moved);
                    amount -= moved;
                }
            }
            for (int slot = 0; slot < storage && amount > 0; slot++) {
                if (items[slot] == null) {
                    ItemStack put = item.clone();
                    put.setAmount(Math.min(amount, Math.max(1, item.getMaxStackSize())));
                    items[slot] = put;
                    amount -= put.getAmount();
                }
            }
            if (amount > 0) {
                item.setAmount(amount);
                left.put(i, item);
            }
        }
        return left;
    }

    public ItemStack[] getContents() {
        return items.clone();
    }

    public ItemStack[] getStorageContents() {
        return Arrays.copyOf(items, storage);
    }

    public void clear() {
        Arrays.fill(items, null);
    }

    public InventoryType getType() {
        return type;
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    /** Closes this inventory for every player who has it open. */
    public int close() {
        int closed = 0;
        for (PlayerState player : server.players.values()) {
            if (player.view.top == self) {
                player.closeInventory();
                closed++;
            }
        }
        return closed;
    }

    // --- crafting, anvil, smithing and brewing menus (slots in Stations) ---

    /** The crafting grid: slots 1-9 of a crafting table, 1-4 of the player's own grid. */
    public ItemStack[] getMatrix() {
        return Arrays.copyOfRange(items, 1, items.length);
    }

    public void setResult(ItemStack result) {
        setItem(0, result);
    }

    public ItemStack getFirstItem() {
        return items[0];
    }

    public ItemStack getSecondItem() {
        return items[1];
    }

    public ItemStack getInputEquipment() {
        return items[1];
    }

    public ItemStack getIngredient() {
        return items[3];
    }

    // --- PlayerInventory and EntityEquipment ---

    public ItemStack getItem(EquipmentSlot slot) {
        return switch (slot) {
            case HAND -> getItemInMainHand();
            case OFF_HAND -> getItemInOffHand();
            case FEET -> items[BOOTS];
            case LEGS -> items[LEGS];
            case CHEST -> items[CHEST];
            case HEAD -> items[HEAD];
        };
    }

    private static ItemStack orAir(ItemStack item) {
        return item == null ? new ItemStack(Material.AIR) : item;
    }

    public ItemStack getItemInMainHand() {
        return orAir(items[heldSlot]);
    }

    public void setItemInMainHand(ItemStack item) {
        setItem(heldSlot, item);
    }

    public ItemStack getItemInOffHand() {
        return orAir(items[OFF_HAND]);
    }

    public void setItemInOffHand(ItemStack item) {
        setItem(OFF_HAND, item);
    }

    public ItemStack getHelmet() {
        return items[HEAD];
    }

    public void setHelmet(ItemStack item) {
        setItem(HEAD, item);
    }

    public ItemStack getChestplate() {
        return items[CHEST];
    }

    public void setChestplate(ItemStack item) {
        setItem(CHEST, item);
    }

    public ItemStack getLeggings() {
        return items[LEGS];
    }

    public void setLeggings(ItemStack item) {
        setItem(LEGS, item);
    }

    public ItemStack getBoots() {
        return items[BOOTS];
    }

    public void setBoots(ItemStack item) {
        setItem(BOOTS, item);
    }

    /** Boots, leggings, chestplate, helmet. */
    public ItemStack[] getArmorContents() {
        return Arrays.copyOfRange(items, BOOTS, HEAD + 1);
    }

    public void setArmorContents(ItemStack[] armor) {
        for (int i = 0; i < 4; i++) setItem(BOOTS + i, armor != null && i < armor.length ? armor[i] : null);
    }

    /** What a player has open: a top inventory over their own (the bottom one). */
    public static final class View {
        final Inventory top;
        final Inventory bottom;
        final HumanEntity player;
        final Object self;

        View(Inventory top, Inventory bottom, HumanEntity player) {
            this.top = top;
            this.bottom = bottom;
            this.player = player;
            // Only an anvil gets a typed view; every other menu gets a plain InventoryView, unlike
            // Paper, which also gives menus such as furnaces and brewing stands their own view
            // types.
            this.self = top.getType() == InventoryType.ANVIL ? Stand.of(AnvilView.class, this)
                    : Stand.of(InventoryView.class, this);
        }

        public Inventory getTopInventory() {
            return top;
        }

        public Inventory getBottomInventory() {
            return bottom;
        }

        public HumanEntity getPlayer() {
            return player;
        }

        public Component title() {
            return ((Inv) Stand.state(top)).titleComponent;
        }

        public String getTitle() {
            return ((Inv) Stand.state(top)).title;
        }
    }
}
