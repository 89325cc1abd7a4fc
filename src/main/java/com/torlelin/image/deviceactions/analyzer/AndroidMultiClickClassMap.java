/*
 * Maps widget class names to the command class for a multi-click; ElementAnalyzer stores it under
 * MouseMultiClick. Lookups are exact string matches, and a name that is not listed gets null.
 */
package com.torlelin.image.deviceactions.analyzer;

import com.torlelin.image.deviceactions.analyzer.elements.GestureElement;
import com.torlelin.image.deviceactions.analyzer.elements.SliderElement;
import com.torlelin.image.deviceactions.analyzer.elements.ToggleElement;

import java.util.HashMap;

class AndroidMultiClickClassMap extends HashMap<String, Class<? extends AnalyzerCommand>>
{
    final ElementAnalyzer owner;

    AndroidMultiClickClassMap(ElementAnalyzer owner)
    {
        this.owner = owner;
        this.put("android.widget.SeekBar", SliderElement.class);
        this.put("android.widget.CheckBox", ToggleElement.class);
        this.put("android.widget.ToggleButton", ToggleElement.class);
        // Buttons, text fields and similar classes map to GestureElement here, where the
        // single-click map gives them InputElement.
        this.put("android.widget.Button", GestureElement.class);
        this.put("android.widget.EditText", GestureElement.class);
        this.put("android.widget.TextView", GestureElement.class);
        // CheckedTextView maps to ToggleElement here but to InputElement for a single click, so
        // one node can resolve to a different command for each action type.
        this.put("android.widget.CheckedTextView", ToggleElement.class);
        this.put("android.widget.Spinner", GestureElement.class);
        this.put("android.widget.RadioButton", GestureElement.class);
        this.put("UISwitch", ToggleElement.class);
        this.put("UIButton", GestureElement.class);
        this.put("UISegment", GestureElement.class);
        this.put("UIRoundedRectButton", GestureElement.class);
        this.put("UITextField", GestureElement.class);
        this.put("UISearchBarTextField", GestureElement.class);
    }
}
