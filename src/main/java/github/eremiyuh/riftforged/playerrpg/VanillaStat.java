/*
 * Names the six allocatable stats, matching UserProfile's six point counters.
 */
package github.eremiyuh.riftforged.playerrpg;

public enum VanillaStat {
    STR, AGI, DEX, VIT, INT, LUK
}
