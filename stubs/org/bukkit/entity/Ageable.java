// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.entity;

public interface Ageable extends Creature {
    void setAge(int age);

    void setAdult();

    void setAgeLock(boolean lock);
}
