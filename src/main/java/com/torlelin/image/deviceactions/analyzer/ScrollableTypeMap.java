/*
 * Lookup from UI class names to the AnalyzerCommand subtype used for scrollable and adjustable
 * controls, filled once in the constructor with android.widget and UI-prefixed class names.
 */
package com.torlelin.image.deviceactions.analyzer;

import com.torlelin.image.deviceactions.analyzer.elements.ScrollElement;
import com.torlelin.image.deviceactions.analyzer.elements.SliderElement;
import com.torlelin.image.deviceactions.analyzer.elements.ToggleElement;

import java.util.HashMap;

@SuppressWarnings("serial")
class ScrollableTypeMap extends HashMap<String, Class< ? extends AnalyzerCommand>> {
	
	final ElementAnalyzer parent;
	/**
	 * Keys are exact class-name strings; get returns null for any class not listed.
	 */
	ScrollableTypeMap(ElementAnalyzer parent){		
		this.parent = parent;		
		put("android.widget.SeekBar", SliderElement.class);
		put("UISwitch", ToggleElement.class);
		put("UISlider", SliderElement.class);
		
		
		// List, pager, scroll, grid, table and text view classes all map to ScrollElement.
		put("android.widget.ListView", ScrollElement.class);
		put("android.support.v4.view.ViewPager", ScrollElement.class);
		put("android.widget.ScrollView", ScrollElement.class);
		put("android.widget.HorizontalScrollView",ScrollElement.class );
		put("android.widget.GridView",ScrollElement.class );
		put("UIScrollView",ScrollElement.class );
		put("UITextView",ScrollElement.class );
		put("UITableView",ScrollElement.class );
	}
	
}
