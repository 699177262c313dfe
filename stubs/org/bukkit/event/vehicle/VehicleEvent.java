// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.event.vehicle;

import org.bukkit.entity.Vehicle;
import org.bukkit.event.Event;

/** An event about one vehicle (boat, minecart...). */
public abstract class VehicleEvent extends Event {
    protected final Vehicle vehicle;

    protected VehicleEvent(Vehicle vehicle) {
        this.vehicle = vehicle;
    }

    public final Vehicle getVehicle() {
        return vehicle;
    }
}
