/*
 * Maps each of four device action types to its own table from widget class name to the analyzer
 * command class for that widget; the constructor fills all four, passing this map to each table.
 */
package com.torlelin.recorder;

import com.torlelin.image.deviceactions.actions.DeviceActionType;
import com.torlelin.image.deviceactions.analyzer.AnalyzerCommand;

import java.util.HashMap;
import java.util.Map;

final class ActionAnalyzerMap extends HashMap<DeviceActionType, Map<String, Class<? extends AnalyzerCommand>>> {

	ActionAnalyzerMap() {
		put((DeviceActionType.MouseClick), new MouseClickAnalyzers(this));
		put((DeviceActionType.MouseMultiClick), new MouseMultiClickAnalyzers(this));
		put((DeviceActionType.LongMouseClick), new LongMouseClickAnalyzers(this));
		put((DeviceActionType.MouseSwipe), new MouseSwipeAnalyzers(this));
	}
}
