// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.command;

import java.util.Objects;
import org.bukkit.plugin.Plugin;

/** A command declared in a plugin's plugin.yml; runs through the executor the plugin sets. */
public final class PluginCommand extends Command {

    private final Plugin owningPlugin;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, Plugin owner) {
        super(name);
        this.owningPlugin = Objects.requireNonNull(owner, "owner");
    }

    public Plugin getPlugin() {
        return owningPlugin;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public CommandExecutor getExecutor() {
        return executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    public TabCompleter getTabCompleter() {
        return completer;
    }

    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        if (!owningPlugin.isEnabled()) {
            throw new IllegalStateException("Cannot execute command '" + commandLabel
                    + "' in plugin " + owningPlugin.getName() + " - plugin is disabled.");
        }
        if (executor == null) {
            return false;
        }
        return executor.onCommand(sender, this, commandLabel, args);
    }
}
