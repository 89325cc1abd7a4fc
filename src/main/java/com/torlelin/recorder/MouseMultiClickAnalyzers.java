/*
 * Table for multi-clicks, from widget class name to analyzer command class. SeekBar maps to
 * SliderElement; check boxes, toggle buttons, CheckedTextView and UISwitch map to ToggleElement;
 * every other listed button, text, spinner, radio and segment class maps to GestureElement. A
 * class not listed has no entry, so a lookup returns null.
 */
package com.torlelin.recorder;

import com.torlelin.image.deviceactions.analyzer.AnalyzerCommand;
import com.torlelin.image.deviceactions.analyzer.elements.GestureElement;
import com.torlelin.image.deviceactions.analyzer.elements.SliderElement;
import com.torlelin.image.deviceactions.analyzer.elements.ToggleElement;

import java.util.HashMap;

class MouseMultiClickAnalyzers extends HashMap<String, Class<? extends AnalyzerCommand>> {
	final ActionAnalyzerMap owner;

	MouseMultiClickAnalyzers(ActionAnalyzerMap owner) {
		this.owner = owner;
		put("android.widget.SeekBar", SliderElement.class);
		put("android.widget.CheckBox", ToggleElement.class);
		put("android.widget.ToggleButton", ToggleElement.class);
		put("android.widget.Button", GestureElement.class);
		put("android.widget.EditText", GestureElement.class);
		put("android.widget.TextView", GestureElement.class);
		put("android.widget.CheckedTextView", ToggleElement.class);
		put("android.widget.Spinner", GestureElement.class);
		put("android.widget.RadioButton", GestureElement.class);
		put("UISwitch", ToggleElement.class);
		put("UIButton", GestureElement.class);
		put("UISegment", GestureElement.class);
		put("UIRoundedRectButton", GestureElement.class);
		put("UITextField", GestureElement.class);
		put("UISearchBarTextField", GestureElement.class);
	}
}
