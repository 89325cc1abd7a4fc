/*
 * Base for analyzer commands whose params map carries, among other entries, the command's own
 * class. Copying builds a new instance of that class from a copy of the params, marks it a
 * follower and announces it to listeners shared by all commands.
 */
package com.torlelin.image.deviceactions.analyzer;

import com.torlelin.device.AbstractDevice;
import com.torlelin.image.roll.DeviceActionMonitor;
import com.torlelin.image.roll.RollRole;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

public abstract class AnalyzerCommand {
	
	boolean executed = false;
	boolean success = false;
	boolean blocked = false;
	/**
	 * Holds the command's settings, including the COMMAND_TYPE, DEVICE and MULTIPLIER_ROLE entries
	 * used by copying.
	 */
	public Map<ElementProperty, Object> params = new HashMap<ElementProperty, Object>();
	public Map<Object, Object> context = new HashMap<Object, Object>();
	protected final Logger _log = Logger.getLogger(AnalyzerCommand.class);
	private Set<Object> seenKeys = new HashSet<Object>();
	/**
	 * Shared by every command; a copy-on-write list lets listeners be added while a notification
	 * is iterating.
	 */
	private static List<CommandListener> listeners = new CopyOnWriteArrayList<CommandListener>();

	public final AnalyzerCommand copy() {
		return copyFor(null);
	}

	// Creates a follower copy of this command, optionally bound to another device, and notifies the listeners.
	public final AnalyzerCommand copyFor(final AbstractDevice target) {
		// A value that is not a Class fails the cast and is logged, returning null; a missing
		// value also returns null below.
		final Class<? extends AnalyzerCommand> clzz;
		try {
			clzz = (Class<? extends AnalyzerCommand>) params
					.get(ElementProperty.COMMAND_TYPE);
		} catch (Exception e) {
			_log.error("Can't build command", e);
			return null;
		}

		if (clzz == null) {
			return null;
		}
		AnalyzerCommand command = null;
		try {
			command = clzz.newInstance();
		} catch (Exception e) {
			_log.error("Can't instantiate command of class " + clzz, e);
		}
		// The copy gets its own params map, so changes to it don't reach this command, though the
		// stored values themselves are shared.
		command.params = new HashMap<ElementProperty, Object>(params);
		if (target != null) {
			command.params.put(ElementProperty.DEVICE, target);
		}
		// Every copy is marked FOLLOWER, and a non-null target replaces the DEVICE entry
		// beforehand.
		command.params.put(ElementProperty.MULTIPLIER_ROLE, RollRole.FOLLOWER);
		notifyListeners(command);
		return command;
	}

	private static void notifyListeners(AnalyzerCommand c) {
		for (CommandListener listener : listeners) {
			listener.onCommandCreated(c);
		}
	}

	public static void addListener(DeviceActionMonitor listener) {
		listeners.add(listener);
	}

	@Override
	public Object clone() {
		return copy();
	}
}
