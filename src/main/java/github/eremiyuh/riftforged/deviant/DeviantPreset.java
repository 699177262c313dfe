/*
 * Defines the fixed catalogue of deviant builds, each pairing a display label with an unmodifiable
 * set of two to four VanillaStat values, and picks one at random for deviants that have none yet.
 */
package github.eremiyuh.riftforged.deviant;

import github.eremiyuh.riftforged.playerrpg.VanillaStat;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Constants are drawn with equal weight by random(), so adding or removing one changes the odds
 * for all the rest.
 */
public enum DeviantPreset {
    BERSERKER("Berserker",EnumSet.of(VanillaStat.STR, VanillaStat.AGI)),
    JUGGERNAUT("Juggernaut", EnumSet.of(VanillaStat.STR, VanillaStat.VIT)),
    MARKSMAN("Marksman", EnumSet.of(VanillaStat.DEX, VanillaStat.AGI)),
    BATTLEMAGE("Battlemage", EnumSet.of(VanillaStat.STR, VanillaStat.INT)),
    GAMBLER("Gambler", EnumSet.of(VanillaStat.AGI, VanillaStat.LUK)),
    WARDEN("Warden", EnumSet.of(VanillaStat.VIT, VanillaStat.INT)),
    DUELIST("Duelist", EnumSet.of(VanillaStat.DEX, VanillaStat.LUK)),
    WARLORD("Warlord", EnumSet.of(VanillaStat.STR, VanillaStat.LUK)),
    VANGUARD("Vanguard", EnumSet.of(VanillaStat.STR, VanillaStat.AGI, VanillaStat.VIT)),
    RANGER("Ranger", EnumSet.of(VanillaStat.DEX, VanillaStat.AGI, VanillaStat.LUK)),
    SENTINEL("Sentinel", EnumSet.of(VanillaStat.DEX, VanillaStat.VIT, VanillaStat.INT)),
    REAPER("Reaper", EnumSet.of(VanillaStat.STR, VanillaStat.DEX, VanillaStat.LUK)),
    MYSTIC("Mystic", EnumSet.of(VanillaStat.AGI, VanillaStat.INT, VanillaStat.LUK)),
    BRAWLER("Brawler", EnumSet.of(VanillaStat.STR, VanillaStat.VIT, VanillaStat.LUK)),
    PATHFINDER("Pathfinder", EnumSet.of(VanillaStat.AGI, VanillaStat.DEX, VanillaStat.VIT)),
    ARCHON("Archon", EnumSet.of(VanillaStat.STR, VanillaStat.VIT, VanillaStat.INT)),
    ALL_ROUNDER("All-Rounder", EnumSet.of(VanillaStat.STR, VanillaStat.AGI, VanillaStat.DEX, VanillaStat.VIT)),
    ARCANE_KNIGHT("Arcane Knight", EnumSet.of(VanillaStat.STR, VanillaStat.VIT, VanillaStat.INT, VanillaStat.LUK)),
    SKIRMISHER("Skirmisher", EnumSet.of(VanillaStat.AGI, VanillaStat.DEX, VanillaStat.INT, VanillaStat.LUK)),
    COLOSSUS("Colossus", EnumSet.of(VanillaStat.STR, VanillaStat.DEX, VanillaStat.VIT, VanillaStat.INT));

    private final String displayName;
    private final Set<VanillaStat> stats;

    DeviantPreset(String displayName, Set<VanillaStat> stats) {
        this.displayName = displayName;
        // Only this unmodifiable view is kept, so getStats callers cannot change the stat set
        // shared by every deviant that uses the preset.
        this.stats = Collections.unmodifiableSet(stats);
    }

    public String getDisplayName() {
        return displayName;
    }

    public Set<VanillaStat> getStats() {
        return stats;
    }

    public static DeviantPreset random() {
        DeviantPreset[] values = values();
        // values() returns a fresh array each call, and nextInt(values.length) yields 0 to
        // length-1. With the 20 constants above, each preset has a 1 in 20 chance.
        return values[ThreadLocalRandom.current().nextInt(values.length)];
    }
}
