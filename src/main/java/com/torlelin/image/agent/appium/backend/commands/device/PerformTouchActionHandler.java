package com.torlelin.image.agent.appium.backend.commands.device;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;
import com.torlelin.image.agent.appium.cache.CacheEntry;

import java.util.List;
import java.util.Map;

/**
 * Runs a touch action chain (press, longPress, moveTo, wait, release, tap) on screen coordinates.
 * An "element" option makes x and y relative to that element's top left corner.
 */
public class PerformTouchActionHandler extends BaseCommand {

	private int coordinate(Map<String, Object> options, String axis) {
		Object value = options.get(axis);
		// A missing axis is 0. Values are rounded, so "10.6" gives 11.
		int result = value == null ? 0 : (int) Math.round(Double.parseDouble(value.toString()));
		Object element = options.get("element");
		if (element != null) {
			CacheEntry entry = api.getElementDataFromAppiumId(element.toString());
			// The element's own x or y property is added, making the offset relative to that
			// element.
			result += Integer.parseInt(api.elementGetProperty(entry.getBackend().getAppType().kind,
					entry.toXpathString(), 0, axis).get("text").toString());
		}
		return result;
	}

	private static int number(Map<String, Object> options, String name, int defaultValue) {
		Object value = options.get(name);
		return value == null ? defaultValue : (int) Math.round(Double.parseDouble(value.toString()));
	}

	/**
	 * Runs one action; finger is negative for a single touch chain.
	 */
	@SuppressWarnings("unchecked")
	protected void perform(Map<String, Object> action, int finger) {
		String name = String.valueOf(action.get("action"));
		// Options that are absent or not a map become empty, so every default applies.
		Map<String, Object> options = action.get("options") instanceof Map ? (Map<String, Object>) action.get("options") : Map.of();
		switch (name) {
			case "press":
			case "longPress":
				// A negative finger selects the single-touch calls.
				if (finger < 0) {
					api.touchDownCoordinate(coordinate(options, "x"), coordinate(options, "y"));
				} else {
					api.multiTouchDownCoordinate(coordinate(options, "x"), coordinate(options, "y"), finger);
				}
				if ("longPress".equals(name)) {
					// longPress holds for duration, 1000 ms by default, after touching down.
					// Releasing is left to a later action.
					api.sleep(number(options, "duration", 1000));
				}
				break;
			case "moveTo":
				if (finger < 0) {
					api.touchMoveCoordinate(coordinate(options, "x"), coordinate(options, "y"));
				} else {
					api.multiTouchMoveCoordinate(coordinate(options, "x"), coordinate(options, "y"), finger);
				}
				break;
			case "release":
				if (finger < 0) {
					api.touchUp();
				} else {
					api.multiTouchUp(finger);
				}
				break;
			case "wait":
				// A wait without ms sleeps 0 ms.
				api.sleep(number(options, "ms", 0));
				break;
			case "tap":
				// Tap count defaults to 1.
				api.clickCoordinate(coordinate(options, "x"), coordinate(options, "y"), number(options, "count", 1));
				break;
			default:
				// Unknown action names stop the chain here; earlier actions have already run.
				throw new IllegalArgumentException("Unknown touch action " + name);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void runCommand() {
		for (Object action : (List<Object>) params.get("actions")) {
			perform((Map<String, Object>) action, -1);
		}
	}
}
