// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.entity;

import org.bukkit.util.Transformation;

public interface Display extends Entity {
    void setTransformation(Transformation transformation);

    void setInterpolationDuration(int ticks);

    void setInterpolationDelay(int ticks);

    void setBillboard(Billboard billboard);

    enum Billboard {
        CENTER
    }
}
