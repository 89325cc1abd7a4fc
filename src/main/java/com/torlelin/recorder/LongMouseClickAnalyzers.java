/*
 * Table for long clicks, from widget class name to analyzer command class. SeekBar maps to
 * SliderElement; check boxes, toggle buttons, CheckedTextView and UISwitch map to ToggleElement;
 * buttons, text fields, text views, spinners, radio buttons and segments map to TextElement. A
 * class name not listed has no entry, so get returns null for it.
 */
package com.torlelin.recorder;

import com.torlelin.image.deviceactions.analyzer.AnalyzerCommand;
import com.torlelin.image.deviceactions.analyzer.elements.SliderElement;
import com.torlelin.image.deviceactions.analyzer.elements.TextElement;
import com.torlelin.image.deviceactions.analyzer.elements.ToggleElement;

import java.util.HashMap;

class LongMouseClickAnalyzers extends HashMap<String, Class<? extends AnalyzerCommand>> {
	final ActionAnalyzerMap owner;

	LongMouseClickAnalyzers(ActionAnalyzerMap owner) {
		this.owner = owner;
		put("android.widget.SeekBar", SliderElement.class);
		put("android.widget.CheckBox", ToggleElement.class);
		put("android.widget.ToggleButton", ToggleElement.class);
		put("android.widget.Button", TextElement.class);
		put("android.widget.EditText", TextElement.class);
		put("android.widget.TextView", TextElement.class);
		put("android.widget.CheckedTextView", ToggleElement.class);
		put("android.widget.Spinner", TextElement.class);
		put("android.widget.RadioButton", TextElement.class);
		put("UISwitch", ToggleElement.class);
		put("UIButton", TextElement.class);
		put("UISegment", TextElement.class);
		put("UIRoundedRectButton", TextElement.class);
		put("UITextField", TextElement.class);
		put("UISearchBarTextField", TextElement.class);
	}
}
