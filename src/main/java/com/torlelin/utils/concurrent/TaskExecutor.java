package com.torlelin.utils.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The program's shared thread pool. Each task is given a name; its thread carries that name while
 * the task runs.
 */
public final class TaskExecutor {

	private static final TaskExecutor INSTANCE = new TaskExecutor();

	/**
	 * One counter numbers the threads of both pools, so thread names are unique across them.
	 */
	private final AtomicInteger counter = new AtomicInteger();
	/**
	 * Daemon threads, so running or queued tasks do not keep the JVM from exiting.
	 */
	private final ExecutorService pool = Executors.newCachedThreadPool(r -> daemon(r, "TaskExecutor-"));
	/**
	 * Two threads serve every scheduled task and alarm, so one long run delays the others.
	 */
	private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2,
			r -> daemon(r, "TaskScheduler-"));

	private TaskExecutor() {
	}

	public static TaskExecutor getInstance() {
		return INSTANCE;
	}

	public static TaskExecutor instance() {
		return INSTANCE;
	}

	private Thread daemon(Runnable r, String prefix) {
		Thread t = new Thread(r, prefix + counter.incrementAndGet());
		t.setDaemon(true);
		return t;
	}

	public <T> Future<T> submit(String name, Callable<T> task) {
		return pool.submit(() -> {
			Thread t = Thread.currentThread();
			String old = t.getName();
			t.setName(name);
			try {
				return task.call();
			} finally {
				// Puts back the pool's own name so a reused thread does not keep the last task's
				// name.
				t.setName(old);
			}
		});
	}

	public Future<?> submit(String name, Runnable task) {
		return submit(name, () -> {
			task.run();
			return null;
		});
	}

	public ScheduledFuture<?> scheduleWithFixedDelay(String name, Runnable task, long initialDelay, long delay,
			TimeUnit unit) {
		// A run that throws ends the repetition; the exception is kept in the returned future.
		return scheduler.scheduleWithFixedDelay(() -> {
			Thread t = Thread.currentThread();
			String old = t.getName();
			t.setName(name);
			try {
				task.run();
			} finally {
				t.setName(old);
			}
		}, initialDelay, delay, unit);
	}

	/**
	 * Interrupts the calling thread once the given milliseconds have passed, unless the returned
	 * future is cancelled first.
	 */
	public Future<?> setAlarm(long timeoutMillis) {
		// Taken now, on the caller's thread, so the alarm interrupts the caller and not a
		// scheduler thread.
		Thread target = Thread.currentThread();
		// The caller must cancel the future once done, or the interrupt later lands on whatever
		// that thread runs next.
		return scheduler.schedule(target::interrupt, timeoutMillis, TimeUnit.MILLISECONDS);
	}
}
