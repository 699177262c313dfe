// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit;

public interface WorldBorder {

    void setCenter(double x, double z);

    void setSize(double newSize);

    boolean isInside(Location location);
}
