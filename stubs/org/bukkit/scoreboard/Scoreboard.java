// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.scoreboard;

public interface Scoreboard {

    /** The team holding the entry (a player name), or null. */
    Team getEntryTeam(String entry);
}
