/*
 * Base for loggers whose levels are controlled through shared static sets of enabled and forbidden
 * classes, packages and categories, plus a shared configVersion counter. Subclasses answer
 * isLevelEnabled and supply the log4j delegate. Each instance caches the levels that pass and
 * rebuilds that cache only when configVersion has grown past the version it last saw. Loading the
 * class starts a low-priority daemon updater thread.
 */
package com.torlelin.logging;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public abstract class AbstractLevelLogger {
	static Logger _log = Logger.getLogger(AbstractLevelLogger.class);

	protected static Set<Object> enabledClasses = new HashSet<>();
	protected static Set<Object> forbiddenClasses = new HashSet<>();

	protected static Set<Object> enabledPackages = new HashSet<>();
	protected static Set<Object> forbiddenPackages = new HashSet<>();

	protected static Set<Object> enabledCategories = new HashSet<>();
	protected static Set<Object> forbiddenCategories = new HashSet<>();

	/**
	 * Starts at -1, like lastSeenVersion, so until something raises it the cache is never built
	 * and every level check answers false.
	 */
	protected static AtomicLong configVersion = new AtomicLong(-1L);

	private long lastSeenVersion = -1;
	private Set<Integer> enabledLevels = new TreeSet<>();

	/**
	 * Keys are log4j's integer level values, from 5000 for trace to 50000 for fatal, with
	 * Integer.MIN_VALUE under "all". The map is sorted so that tailMap can take a level and
	 * everything above it.
	 */
	static SortedMap<Integer, String> levelNames = new TreeMap<>();

	static {
		levelNames.put(Integer.MIN_VALUE, "all");
		levelNames.put(5000, "trace");

		levelNames.put(10000, "debug");
		levelNames.put(20000, "info");
		levelNames.put(30000, "warn");
		levelNames.put(40000, "error");

		levelNames.put(50000, "fatal");

		Thread t = new LoggerUpdaterThread("STLogger updater");
		t.setDaemon(true);
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}

	public static AbstractLevelLogger forClass(Class<?> clazz) {
		return new ClassLambdaLogger(clazz);
	}

	private static <O, T extends O> boolean hasIntersection(Set<O> set, Set<T> input) {
		// Either set being empty means no overlap. Otherwise a copy of set is cut down to the
		// shared members, so neither argument is changed.
		if (!set.isEmpty() && !input.isEmpty()) {
			Set<O> buf = new HashSet<>(set);
			buf.retainAll(input);
			return !buf.isEmpty();
		} else {
			return false;
		}
	}

	/**
	 * Forbidden is checked first, so a subject found in both sets is forbidden. With forbidden {A}
	 * and enabled {A, B}: subject {A} gives LOGGING_FORBIDDEN, {B} gives LOGGING_ENABLED, and {C}
	 * gives LOGGING_DONT_KNOW.
	 */
	protected static <O, T extends O> LoggingDecision resolveLogging(Set<O> enabled, Set<O> forbidden, Set<T> subject) {
		if (hasIntersection(forbidden, subject)) {
			return LoggingDecision.LOGGING_FORBIDDEN;
		} else if (hasIntersection(enabled, subject)) {
			return LoggingDecision.LOGGING_ENABLED;
		} else {
			return LoggingDecision.LOGGING_DONT_KNOW;
		}
	}

	/**
	 * tailMap keeps the given level and every higher one: level 20000 yields pairs for 20000,
	 * 30000, 40000 and 50000, each with the same name.
	 */
	private static Collection<Pair<LoggerKey, Integer>> pairsFromLevel(String name, int level) {
		return pairsForLevels(levelNames.tailMap(level), name);
	}

	private static Collection<Pair<LoggerKey, Integer>> pairsForLevels(Map<Integer, String> levels, String name) {
		List<Pair<LoggerKey, Integer>> pairs = new ArrayList<>(levels.size());
		for (Map.Entry<Integer, String> e : levels.entrySet()) {
			pairs.add(pairOf(name, e.getKey()));
		}
		return pairs;
	}

	private static Pair<LoggerKey, Integer> pairOf(String name, Integer level) {
		return Pair.of(new LoggerKey(name), level);
	}

	public abstract AbstractLevelLogger withName(String name);

	protected abstract boolean isLevelEnabled(int level);

	protected abstract Logger delegate();

	public void error(Object message) {
		if (isEnabledFor(Level.ERROR_INT))
			delegate().error(message);
	}

	public void error(Object message, Throwable t) {
		if (isEnabledFor(Level.ERROR_INT))
			delegate().error(message, t);
	}

	public void warn(Object message) {
		if (isEnabledFor(Level.WARN_INT))
			delegate().warn(message);
	}

	public void info(Object message) {
		if (isEnabledFor(Level.INFO_INT))
			delegate().info(message);
	}

	public void info(Object message, Throwable t) {
		if (isEnabledFor(Level.INFO_INT))
			delegate().info(message, t);
	}

	public void debug(Object message) {
		if (isEnabledFor(Level.DEBUG_INT))
			delegate().debug(message);
	}

	public void debug(Object message, Throwable t) {
		if (isEnabledFor(Level.DEBUG_INT))
			delegate().debug(message, t);
	}

	public void trace(Object message) {
		if (isEnabledFor(Level.TRACE_INT))
			delegate().debug(message); // trace messages are written at debug level
	}

	private boolean isEnabledFor(int level) {
		// The unlocked check lets the common case skip the lock. The version is read again inside
		// the lock so that two threads do not rebuild the cache for the same change.
		if (lastSeenVersion < configVersion.get()) {
			synchronized (this) {
				long newVersion = configVersion.get();
				if (lastSeenVersion < newVersion) {
					// Every level is looked at again, so none keeps the answer of an older configuration.
					Set<Integer> levels = new TreeSet<>();
					for (int l : levelNames.keySet()) {
						if (isLevelEnabled(l)) {
							levels.add(l);
						}
					}
					// A new set replaces the old one instead of being filled in place.
					enabledLevels = levels;
					lastSeenVersion = newVersion;
				}
			}
		}
		return enabledLevels.contains(level);
	}
}
