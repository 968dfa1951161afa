package org.bukkit.scheduler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in for the Bukkit API's scheduler: timer tasks run on a background thread, one tick being
 * 50 ms of real time.
 */
public class BukkitScheduler {

	private final List<Runnable> pendingTasks = new CopyOnWriteArrayList<Runnable>();
	private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(task -> {
		Thread thread = new Thread(task, "Scheduler");
		thread.setDaemon(true);
		return thread;
	});

	/**
	 * Returns nothing; Bukkit returns a BukkitTask that cancels it.
	 */
	public void runTaskTimerAsynchronously(JavaPlugin plugin, Runnable task, long delay, long period) {
		pendingTasks.add(task);
		executor.scheduleAtFixedRate(task, delay * 50, period * 50, TimeUnit.MILLISECONDS);
	}

	public List<Runnable> getPendingTasks() {
		return pendingTasks;
	}

	public void cancelAllTasks() {
		executor.shutdownNow();
		pendingTasks.clear();
	}
}
