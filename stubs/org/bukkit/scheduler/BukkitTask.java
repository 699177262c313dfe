// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.scheduler;

/** A task handed to the scheduler. */
public interface BukkitTask {

    int getTaskId();

    boolean isCancelled();

    /** Stops the task; a repeating task will not run again. */
    void cancel();
}
