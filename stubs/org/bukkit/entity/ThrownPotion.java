// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.entity;

public interface ThrownPotion extends ThrowableProjectile {
}
