// Stand-in server for the Paper API (no registry serves Paper): a player, with inventory, open view and what they receive.
package org.bukkit.standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.input.BooleanDialogInput;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.type.ConfirmationType;
import net.kyori.adventure.dialog.DialogLike;
import net.kyori.adventure.resource.ResourcePackInfo;
import net.kyori.adventure.resource.ResourcePackRequest;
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
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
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
    boolean sneaking;
    boolean online = true;
    boolean playedBefore;
    boolean gliding;
    GameMode gameMode = GameMode.SURVIVAL;
    int level;
    /** The swing charge (0-1) of the player's current melee hit; the stand-in's attack sets it. */
    float attackCharge = 1f;
    /** Chat messages received, as plain text (legacy colour codes kept). */
    public final List<String> messages = new ArrayList<>();
    public final List<String> actionBars = new ArrayList<>();
    public final List<String> titles = new ArrayList<>();
    public final List<DialogLike> dialogs = new ArrayList<>();
    /** The resource pack requests sent to the player's connection. */
    public final List<ResourcePackRequest> resourcePacks = new ArrayList<>();
    /** The dialog on the player's screen, or null. */
    Dialog dialog;
    /** The recipes unlocked in the player's recipe book. */
    public final java.util.Set<org.bukkit.NamespacedKey> discoveredRecipes = new java.util.LinkedHashSet<>();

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

    public boolean isSneaking() {
        return sneaking;
    }

    /** The player holds (or lets go of) the sneak key. */
    public void setSneaking(boolean sneaking) {
        this.sneaking = sneaking;
    }

    /** A plug-in's teleport (cause PLUGIN) fires PlayerTeleportEvent first; a cancelled one leaves the player where they are. */
    @Override
    public boolean teleport(Location to) {
        Location target = to.clone();
        if (target.getWorld() == null) target.setWorld(world.self);
        PlayerTeleportEvent event = server.callEvent(new PlayerTeleportEvent((Player) self, getLocation(), target,
                PlayerTeleportEvent.TeleportCause.PLUGIN));
        return !event.isCancelled() && move(event.getTo());
    }

    /** A move into another world fires PlayerChangedWorldEvent once the player is there. */
    boolean move(Location to) {
        WorldState from = world;
        super.teleport(to);
        if (world != from) server.callEvent(new PlayerChangedWorldEvent((Player) self, from.self));
        return true;
    }

    public void setOp(boolean op) {
        this.op = op;
        if (op) server.ops.add(name.toLowerCase(java.util.Locale.ROOT));
        else server.ops.remove(name.toLowerCase(java.util.Locale.ROOT));
    }

    public boolean isOnline() {
        return online;
    }

    public boolean hasPlayedBefore() {
        return playedBefore;
    }

    public boolean isGliding() {
        return gliding;
    }

    /** The player opens (or folds) their elytra: EntityToggleGlideEvent, then the gliding flag. */
    public void glide(boolean start) {
        server.callEvent(new org.bukkit.event.entity.EntityToggleGlideEvent((Player) self, start));
        gliding = start;
    }

    /** The player selects another hotbar slot: PlayerItemHeldEvent, then that slot is held. */
    public void selectSlot(int slot) {
        server.callEvent(new org.bukkit.event.player.PlayerItemHeldEvent((Player) self, slot));
        equipment.heldSlot = slot;
    }

    public float getAttackCooldown() {
        return attackCharge;
    }

    /** The player's experience level (what XP would have brought them to). */
    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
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
        this.dialog = dialog instanceof Dialog d ? d : null;
        server.echo("[" + name + " dialog] " + (dialog instanceof Dialog d ? plain(d.base().title()) : dialog));
        if (this.dialog == null) return;
        for (DialogInput input : this.dialog.base().inputs()) {
            if (input instanceof BooleanDialogInput b) {
                server.echo("  " + b.key() + " (" + plain(b.label()) + "): " + (b.initial() ? b.onTrue() : b.onFalse()));
            }
        }
        StringBuilder buttons = new StringBuilder();
        for (ActionButton button : buttons(this.dialog)) buttons.append(" [").append(plain(button.label())).append(']');
        server.echo(" " + buttons);
    }

    private static List<ActionButton> buttons(Dialog dialog) {
        return dialog.type() instanceof ConfirmationType c ? List.of(c.yesButton(), c.noButton()) : List.of();
    }

    /**
     * The player presses the button labelled {@code button} on the dialog they see, each boolean
     * input holding {@code values}' entry or else its initial value: the dialog closes and a custom
     * click action runs its callback with those values. False when no dialog has such a button.
     */
    public boolean answerDialog(String button, Map<String, Boolean> values) {
        Dialog shown = dialog;
        ActionButton pressed = null;
        for (ActionButton b : shown == null ? List.<ActionButton>of() : buttons(shown)) {
            if (plain(b.label()).equalsIgnoreCase(button)) pressed = b;
        }
        if (pressed == null) return false;
        Map<String, Boolean> response = new java.util.HashMap<>();
        for (DialogInput input : shown.base().inputs()) {
            if (input instanceof BooleanDialogInput b) response.put(b.key(), values.getOrDefault(b.key(), b.initial()));
        }
        dialog = null;
        server.echo("[" + name + " pressed \"" + plain(pressed.label()) + "\"]");
        if (pressed.action() instanceof DialogAction.CustomClickAction custom) {
            custom.callback().accept(response::get, (Player) self);
        }
        return true;
    }

    public boolean discoverRecipe(org.bukkit.NamespacedKey recipe) {
        return discoveredRecipes.add(recipe);
    }

    public void sendResourcePacks(ResourcePackRequest request) {
        resourcePacks.add(request);
        for (ResourcePackInfo pack : request.packs()) server.echo("[" + name + " resource pack] " + pack.uri() + " sha1 " + pack.hash());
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

    /** The player uses a crafting table, anvil, smithing table, grindstone or brewing stand: its empty menu opens. */
    public InventoryView openStation(InventoryType type) {
        int size = Stations.size(type);
        return openInventory((Inventory) new Inv(server, null, size, size, type, type.name(), Component.text(type.name())).self);
    }

    /** The open anvil, grindstone or smithing table shows its result: vanilla's, as the Prepare event leaves it. */
    public ItemStack prepareResult(ItemStack vanillaResult) {
        return Stations.prepareResult(server, (InventoryView) view.self, vanillaResult);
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
        InventoryClickEvent event = Stations.clickEvent((InventoryView) view.self, (Player) self, clicked,
                raw, slot, click, action, cursor);
        server.callEvent(event);
        if (!event.isCancelled()) apply(clicked, slot, action);
        Stations.afterClick(server, (InventoryView) view.self, event);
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
                int room = Math.max(0, cursor.getMaxStackSize() - (current == null ? 0 : current.getAmount()));
                int put = Math.min(action == InventoryAction.PLACE_ONE ? 1 : cursor.getAmount(), room);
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

    /** A player's death: the death event, the drops falling, then an instant respawn where PlayerRespawnEvent leaves it (the world spawn). */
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
        move(server.callEvent(new org.bukkit.event.player.PlayerRespawnEvent((Player) self, world.spawn())).getRespawnLocation());
    }

    @Override
    public String toString() {
        return name;
    }
}
