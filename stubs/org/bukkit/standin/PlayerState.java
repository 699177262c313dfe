// Stand-in server for the Paper API (no registry serves Paper): a player, with inventory, open view and what they receive.
package org.bukkit.standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import io.papermc.paper.dialog.Dialog;
import net.kyori.adventure.dialog.DialogLike;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.title.Title;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** A player: an entity with a name, an inventory, an open view, and the messages, titles and action bars sent to it. */
public final class PlayerState extends EntityState {

    final String name;
    final Inv crafting;
    Inv.View view;
    ItemStack cursor;
    boolean op;
    boolean online = true;
    boolean playedBefore;
    GameMode gameMode = GameMode.SURVIVAL;
    /** Chat messages received, as plain text (legacy colour codes kept). */
    public final List<String> messages = new ArrayList<>();
    public final List<String> actionBars = new ArrayList<>();
    public final List<String> titles = new ArrayList<>();
    public final List<DialogLike> dialogs = new ArrayList<>();

    PlayerState(StandInServer server, WorldState world, String name) {
        super(server, world, null, Player.class, world.spawn());
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.crafting = new Inv(server, (Player) self, 5, 0, InventoryType.CRAFTING, "Crafting", Component.text("Crafting"));
        this.view = new Inv.View((Inventory) crafting.self, (Inventory) equipment.self, (Player) self);
    }

    @Override
    double baseValue(Attribute attribute) {
        return switch (attribute.getKey().getKey()) {
            case "attack_damage" -> 1;
            case "movement_speed" -> 0.1;
            default -> super.baseValue(attribute);
        };
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public double getHeight() {
        return 1.8;
    }

    @Override
    public Location getEyeLocation() {
        return getLocation().add(0, 1.62, 0);
    }

    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    public boolean isOnline() {
        return online;
    }

    public boolean hasPlayedBefore() {
        return playedBefore;
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode mode) {
        gameMode = mode;
    }

    // --- what the player receives ---

    private static String plain(Component component) {
        return component == null ? "" : PlainTextComponentSerializer.plainText().serialize(component);
    }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        server.echo("[" + name + "] " + message);
    }

    public void sendMessage(Component message) {
        sendMessage(plain(message));
    }

    public void sendActionBar(String message) {
        actionBars.add(message);
        server.echo("[" + name + " action bar] " + message);
    }

    public void sendActionBar(Component message) {
        sendActionBar(plain(message));
    }

    public void showTitle(Title title) {
        String text = plain(title.title()) + " / " + plain(title.subtitle());
        titles.add(text);
        server.echo("[" + name + " title] " + text);
    }

    public void showDialog(DialogLike dialog) {
        dialogs.add(dialog);
        server.echo("[" + name + " dialog] " + (dialog instanceof Dialog d ? plain(d.base().title()) : dialog));
    }

    public boolean performCommand(String command) {
        return server.dispatchCommand((Player) self, command);
    }

    // --- inventory and views ---

    public PlayerInventory getInventory() {
        return (PlayerInventory) equipment.self;
    }

    public InventoryView getOpenInventory() {
        return (InventoryView) view.self;
    }

    public InventoryView openInventory(Inventory inventory) {
        if (view.top != crafting.self) closeInventory();
        Inv.View opened = new Inv.View(inventory, (Inventory) equipment.self, (Player) self);
        InventoryOpenEvent event = new InventoryOpenEvent((InventoryView) opened.self, (Player) self);
        server.callEvent(event);
        if (event.isCancelled()) return null;
        view = opened;
        server.echoView(this);
        return (InventoryView) opened.self;
    }

    public void closeInventory() {
        if (view.top == crafting.self) return;
        Inv.View closing = view;
        view = new Inv.View((Inventory) crafting.self, (Inventory) equipment.self, (Player) self);
        server.callEvent(new InventoryCloseEvent((InventoryView) closing.self, (Player) self));
        server.echo("[" + name + " closed \"" + closing.getTitle() + "\"]");
    }

    public ItemStack getItemOnCursor() {
        return cursor == null ? new ItemStack(org.bukkit.Material.AIR) : cursor;
    }

    public void setItemOnCursor(ItemStack item) {
        cursor = item == null || item.getType().isAir() ? null : item;
    }

    /**
     * A click on raw slot {@code raw} of the open view (the top inventory first, then the player's
     * storage 9-35 and hotbar 0-8): fires InventoryClickEvent and, unless cancelled, moves the items.
     */
    public InventoryClickEvent click(int raw, ClickType click) {
        Inventory top = view.top;
        Inventory clicked;
        int slot;
        if (raw < top.getSize()) {
            clicked = top;
            slot = raw;
        } else {
            int i = raw - top.getSize();
            clicked = view.bottom;
            slot = i < 27 ? i + 9 : i - 27;
        }
        ItemStack current = clicked.getItem(slot);
        boolean right = click == ClickType.RIGHT || click == ClickType.SHIFT_RIGHT;
        InventoryAction action = click == ClickType.SHIFT_LEFT || click == ClickType.SHIFT_RIGHT
                ? (current == null ? InventoryAction.NOTHING : InventoryAction.MOVE_TO_OTHER_INVENTORY)
                : cursor == null ? (current == null ? InventoryAction.NOTHING : right ? InventoryAction.PICKUP_HALF : InventoryAction.PICKUP_ALL)
                : current == null || current.isSimilar(cursor) ? (right ? InventoryAction.PLACE_ONE : InventoryAction.PLACE_ALL)
                : InventoryAction.SWAP_WITH_CURSOR;
        InventoryClickEvent event = new InventoryClickEvent((InventoryView) view.self, (Player) self, clicked,
                raw, slot, click, action, cursor, -1);
        server.callEvent(event);
        if (!event.isCancelled()) apply(clicked, slot, action);
        return event;
    }

    private void apply(Inventory clicked, int slot, InventoryAction action) {
        ItemStack current = clicked.getItem(slot);
        switch (action) {
            case PICKUP_ALL -> {
                cursor = current;
                clicked.setItem(slot, null);
            }
            case PICKUP_HALF -> {
                int take = (current.getAmount() + 1) / 2;
                cursor = current.clone();
                cursor.setAmount(take);
                current.setAmount(current.getAmount() - take);
                clicked.setItem(slot, current);
            }
            case PLACE_ALL, PLACE_ONE, PLACE_SOME -> {
                int put = action == InventoryAction.PLACE_ONE ? 1 : cursor.getAmount();
                ItemStack placed = cursor.clone();
                placed.setAmount((current == null ? 0 : current.getAmount()) + put);
                clicked.setItem(slot, placed);
                cursor.setAmount(cursor.getAmount() - put);
                if (cursor.getAmount() <= 0) cursor = null;
            }
            case SWAP_WITH_CURSOR -> {
                clicked.setItem(slot, cursor);
                cursor = current;
            }
            case MOVE_TO_OTHER_INVENTORY -> {
                Inventory other = clicked == view.top ? view.bottom : view.top;
                ItemStack left = other.addItem(current).get(0);
                clicked.setItem(slot, left);
            }
            default -> {
            }
        }
    }

    /** A player's death: the death event, the drops falling, then an instant respawn at the world spawn. */
    @Override
    void die() {
        dead = true;
        List<ItemStack> drops = new ArrayList<>();
        for (ItemStack item : equipment.items) {
            if (item != null) drops.add(item);
        }
        PlayerDeathEvent event = new PlayerDeathEvent((Player) self, drops, 0, Component.text(name + " died"));
        server.callEvent(event);
        server.echo(name + " died" + (event.deathMessage() == null ? "" : ": " + plain(event.deathMessage())));
        equipment.clear();
        for (ItemStack drop : event.getDrops()) {
            if (drop != null) world.dropItem(location, drop);
        }
        dead = false;
        health = getMaxHealth();
        effects.clear();
        teleport(world.spawn());
    }

    @Override
    public String toString() {
        return name;
    }
}
