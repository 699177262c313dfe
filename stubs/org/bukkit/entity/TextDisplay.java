// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;

public interface TextDisplay extends Display {
    Component text();

    void text(Component text);

    void setShadowed(boolean shadowed);

    void setDefaultBackground(boolean defaultBackground);
}
