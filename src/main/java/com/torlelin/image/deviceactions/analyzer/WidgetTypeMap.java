/*
 * Lookup from widget class names to the AnalyzerCommand subtype describing how the widget takes
 * input: sliders, toggles, or text elements for buttons, text fields and text views alike.
 */
package com.torlelin.image.deviceactions.analyzer;

import com.torlelin.image.deviceactions.analyzer.elements.SliderElement;
import com.torlelin.image.deviceactions.analyzer.elements.TextElement;
import com.torlelin.image.deviceactions.analyzer.elements.ToggleElement;

import java.util.HashMap;

@SuppressWarnings("serial")
class WidgetTypeMap extends HashMap<String, Class< ? extends AnalyzerCommand>> {
	
	final ElementAnalyzer parent;
	/**
	 * Built per ElementAnalyzer; SeekBar and UISwitch map to the same classes as in
	 * ScrollableTypeMap.
	 */
	WidgetTypeMap(ElementAnalyzer parent){		
		this.parent = parent;
		put("android.widget.SeekBar", SliderElement.class);
		// CheckBox, ToggleButton and CheckedTextView map to ToggleElement, while RadioButton maps
		// to TextElement.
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
