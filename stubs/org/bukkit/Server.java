// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit;

import com.destroystokyo.paper.entity.ai.MobGoals;
import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;
import net.kyori.adventure.text.Component;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.Recipe;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

/** The running server, reached through {@link Bukkit} or {@code Plugin#getServer()}. */
public interface Server {

    Logger getLogger();

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    /** The command of that name declared in a plugin's plugin.yml, or null. */
    PluginCommand getPluginCommand(String name);

    World getWorld(String name);

    List<World> getWorlds();

    World createWorld(WorldCreator creator);

    boolean unloadWorld(World world, boolean save);

    File getWorldContainer();

    Player getPlayer(UUID id);

    Player getPlayer(String name);

    Player getPlayerExact(String name);

    Collection<? extends Player> getOnlinePlayers();

    Entity getEntity(UUID uuid);

    Inventory createInventory(InventoryHolder owner, int size, String title);

    Inventory createInventory(InventoryHolder owner, int size, Component title);

    BossBar createBossBar(String title, BarColor color, BarStyle style, BarFlag... flags);

    ScoreboardManager getScoreboardManager();

    boolean addRecipe(Recipe recipe);

    Recipe getRecipe(NamespacedKey key);

    MobGoals getMobGoals();

    BlockData createBlockData(Material material);

    int getCurrentTick();

    /** Runs a command line (without the slash) as {@code sender}; false when there is no such command. */
    boolean dispatchCommand(CommandSender sender, String commandLine);

    ConsoleCommandSender getConsoleSender();

    void shutdown();
}
