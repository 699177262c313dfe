// Stand-in server for the Paper API (no registry serves Paper): the scheduler, sync tasks by tick and async tasks on threads.
package org.bukkit.standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/** Sync tasks run on the thread that ticks the server; delays and periods are in ticks. */
public final class Scheduler {

    private final StandInServer server;
    private final List<Task> tasks = new ArrayList<>();
    private final List<Future<?>> running = new ArrayList<>();
    private final ExecutorService async = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "Stand-in async task");
        thread.setDaemon(true);
        return thread;
    });
    private int nextId = 1;
    long currentTick;

    Scheduler(StandInServer server) {
        this.server = server;
    }

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return add(plugin, task, 1, -1);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return add(plugin, task, delay, -1);
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // Any period of zero or below becomes 1, so a negative period repeats every tick here,
        // whereas Paper runs a task with a period below zero only once.
        return add(plugin, task, delay, Math.max(1, period));
    }

    public synchronized BukkitTask runTaskAsynchronously(Plugin plugin, Runnable runnable) {
        Task task = new Task(checked(plugin), runnable, 0, -1, nextId++);
        running.add(async.submit(() -> task.run(server)));
        return task.self;
    }

    private synchronized BukkitTask add(Plugin plugin, Runnable runnable, long delay, long period) {
        Task task = new Task(checked(plugin), runnable, currentTick + Math.max(1, delay), period, nextId++);
        tasks.add(task);
        return task.self;
    }

    private static Plugin checked(Plugin plugin) {
        if (!plugin.isEnabled()) {
            // Paper throws IllegalPluginAccessException here, whereas this stub throws
            // IllegalStateException, so code that catches only Paper's exception will not catch
            // it.
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
        return plugin;
    }

    /** One server tick: every sync task that is due runs, in the order it was scheduled. */
    void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            for (Task task : tasks) {
                if (task.next <= currentTick) due.add(task);
            }
            due.sort(Comparator.comparingLong((Task t) -> t.next).thenComparingInt(t -> t.id));
        }
        for (Task task : due) {
            if (!task.cancelled) task.run(server);
            synchronized (this) {
                if (task.period > 0 && !task.cancelled) task.next += task.period;
                else tasks.remove(task);
            }
        }
    }

    /** Waits until every async task handed over so far has finished. */
    public void awaitAsync() {
        while (true) {
            List<Future<?>> waiting;
            synchronized (this) {
                waiting = new ArrayList<>(running);
                running.clear();
            }
            if (waiting.isEmpty()) return;
            for (Future<?> future : waiting) {
                try {
                    future.get(30, TimeUnit.SECONDS);
                } catch (Exception e) {
                    server.logger.log(Level.WARNING, "Async task did not finish", e);
                }
            }
        }
    }

    synchronized void cancelTasks(Plugin plugin) {
        for (Task task : tasks) {
            if (task.plugin == plugin) task.cancelled = true;
        }
        tasks.removeIf(t -> t.cancelled);
    }

    void shutdown() {
        async.shutdownNow();
    }

    /** A scheduled task; its proxy is the BukkitTask the plug-in holds. */
    public static final class Task {
        final Plugin plugin;
        final Runnable runnable;
        final long period;
        final int id;
        final BukkitTask self;
        long next;
        volatile boolean cancelled;

        Task(Plugin plugin, Runnable runnable, long next, long period, int id) {
            this.plugin = plugin;
            this.runnable = runnable;
            this.next = next;
            this.period = period;
            this.id = id;
            this.self = Stand.of(BukkitTask.class, this);
        }

        void run(StandInServer server) {
            try {
                runnable.run();
            } catch (Throwable t) {
                server.fail("Task #" + id + " for " + plugin.getName() + " generated an exception", t);
            }
        }

        public int getTaskId() {
            return id;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
        }

        public Plugin getOwner() {
            return plugin;
        }
    }
}
