/*
 * Table for swipes, from widget class name to analyzer command class. SeekBar and UISlider map to
 * SliderElement, UISwitch to ToggleElement, and list, grid, pager, scroll, table and text views to
 * ScrollElement. Buttons and text fields have no entry here.
 */
package com.torlelin.recorder;

import com.torlelin.image.deviceactions.analyzer.AnalyzerCommand;
import com.torlelin.image.deviceactions.analyzer.elements.ScrollElement;
import com.torlelin.image.deviceactions.analyzer.elements.SliderElement;
import com.torlelin.image.deviceactions.analyzer.elements.ToggleElement;

import java.util.HashMap;

class MouseSwipeAnalyzers extends HashMap<String, Class<? extends AnalyzerCommand>> {
	final ActionAnalyzerMap owner;

	MouseSwipeAnalyzers(ActionAnalyzerMap owner) {
		this.owner = owner;
		put("android.widget.SeekBar", SliderElement.class);
		put("UISwitch", ToggleElement.class);
		put("UISlider", SliderElement.class);
		put("android.widget.ListView", ScrollElement.class);
		put("android.support.v4.view.ViewPager", ScrollElement.class);
		put("android.widget.ScrollView", ScrollElement.class);
		put("android.widget.HorizontalScrollView", ScrollElement.class);
		put("android.widget.GridView", ScrollElement.class);
		put("UIScrollView", ScrollElement.class);
		put("UITextView", ScrollElement.class);
		put("UITableView", ScrollElement.class);
	}
}
