/*
 * Stand-in for Bukkit's BukkitScheduler. Sync tasks wait in a queue that the stand-in server runs
 * on its console thread after enabling and after each console line, whatever their delay; async
 * timers run on a thread of their own, a tick being 50 ms.
 */
package org.bukkit.scheduler;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final Queue<Runnable> syncTasks = new ConcurrentLinkedQueue<Runnable>();
    private final List<Thread> timers = new CopyOnWriteArrayList<Thread>();

    public void runTask(Plugin plugin, Runnable task) {
        this.syncTasks.add(task);
    }

    public void scheduleSyncDelayedTask(Plugin plugin, Runnable task, long delay) {
        this.syncTasks.add(task);
    }

    public void runTaskTimerAsynchronously(Plugin plugin, final Runnable task, final long delay, final long period) {
        Thread timer = new Thread(() -> {
            try {
                Thread.sleep(delay * 50);
                while (true) {
                    task.run();
                    Thread.sleep(period * 50);
                }
            } catch (InterruptedException e) {
                // cancelled
            }
        });
        timer.setDaemon(true);
        this.timers.add(timer);
        timer.start();
    }

    /** Runs the queued sync tasks, and those they queue. */
    public void runPending() {
        for (Runnable task = this.syncTasks.poll(); task != null; task = this.syncTasks.poll()) {
            task.run();
        }
    }

    public void cancelTasks() {
        this.syncTasks.clear();
        this.timers.forEach(Thread::interrupt);
    }
}
