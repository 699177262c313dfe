// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.command;

import java.util.Objects;

/** A named command. */
public abstract class Command {

    private final String name;

    protected Command(String name) {
        this.name = Objects.requireNonNull(name, "name");
    }

    public String getName() {
        return name;
    }

    /** Runs the command for {@code sender}; returns whether it was handled. */
    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    @Override
    public String toString() {
        return getClass().getName() + "(" + name + ")";
    }
}
