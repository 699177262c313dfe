// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.boss;

/** Extra boss bar behaviours; the plug-in only ever passes an empty array. */
public enum BarFlag {
}
