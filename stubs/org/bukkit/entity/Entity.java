// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.metadata.Metadatable;
import org.bukkit.persistence.PersistentDataHolder;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

public interface Entity extends Metadatable, CommandSender, PersistentDataHolder {
    Location getLocation();

    void setVelocity(Vector velocity);

    Vector getVelocity();

    double getHeight();

    double getWidth();

    BoundingBox getBoundingBox();

    boolean isOnGround();

    boolean isInWater();

    boolean isInLava();

    World getWorld();

    boolean teleport(Location location);

    List<Entity> getNearbyEntities(double x, double y, double z);

    int getFireTicks();

    void setFireTicks(int ticks);

    void remove();

    boolean isDead();

    boolean isValid();

    float getFallDistance();

    EntityDamageEvent getLastDamageCause();

    UUID getUniqueId();

    EntityType getType();

    Entity getVehicle();

    String getCustomName();

    /**
     * Custom-name methods are declared directly here, while Paper's Entity gets them from
     * Nameable.
     */
    void setCustomName(String name);

    void setCustomNameVisible(boolean flag);

    void setGlowing(boolean flag);

    boolean isGlowing();

    void setInvulnerable(boolean flag);

    boolean isInvulnerable();

    void setSilent(boolean flag);

    void setGravity(boolean gravity);

    boolean hasGravity();

    void setPersistent(boolean persistent);

    boolean isSneaking();
}
