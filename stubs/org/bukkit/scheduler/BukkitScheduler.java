// Stand-in for the Bukkit API: runs repeating tasks and calls put off to the main thread as ticks pass (20 a second),
// and asynchronous tasks at once on threads of their own.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
	private final List<Task> tasks = new ArrayList<>();
	private long now;

	public synchronized int scheduleSyncRepeatingTask(JavaPlugin plugin, Runnable runnable, long delay, long period) {
		tasks.add(new Task(plugin, runnable, now + delay, period));
		return tasks.size();
	}

	public void runTaskAsynchronously(JavaPlugin plugin, Runnable runnable) {
		Thread thread = new Thread(runnable);
		thread.setDaemon(true);
		thread.start();
	}

	/** Runs the call at the next tick; cancelTasks cancels it while it waits. */
	public synchronized <T> Future<T> callSyncMethod(JavaPlugin plugin, Callable<T> callable) {
		FutureTask<T> future = new FutureTask<>(callable);
		tasks.add(new Task(plugin, future, now + 1, 0));
		return future;
	}

	public synchronized void cancelTasks(JavaPlugin plugin) {
		for (Task task : tasks)
			if (task.plugin == plugin && task.runnable instanceof Future)
				((Future<?>) task.runnable).cancel(false);
		tasks.removeIf(task -> task.plugin == plugin);
	}

	public synchronized void tick(long ticks) {
		for (long end = now + ticks; now < end;) {
			now++;
			for (Task task : new ArrayList<>(tasks))
				if (task.next <= now) {
					task.next += task.period;
					if (task.period == 0)
						tasks.remove(task);
					task.runnable.run();
				}
		}
	}

	private static class Task {
		final JavaPlugin plugin;
		final Runnable runnable;
		final long period;
		long next;

		Task(JavaPlugin plugin, Runnable runnable, long next, long period) {
			this.plugin = plugin;
			this.runnable = runnable;
			this.next = next;
			this.period = period;
		}
	}
}
