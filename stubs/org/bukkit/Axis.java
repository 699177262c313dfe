// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit;

public enum Axis {
    X, Z
}
