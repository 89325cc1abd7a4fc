/*
 * Table for plain clicks, from widget class name to analyzer command class. Sliders map to
 * SliderElement; check boxes, toggle buttons and switches map to ToggleElement; buttons, text
 * fields, text views, spinners and radio buttons map to InputElement; web views map to
 * LabelElement. Unlike the long-click and multi-click tables, it treats CheckedTextView as an
 * input and also lists alert, navigation, UIA-prefixed and unqualified class names.
 */
package com.torlelin.recorder;

import com.torlelin.image.deviceactions.analyzer.AnalyzerCommand;
import com.torlelin.image.deviceactions.analyzer.elements.ToggleElement;
import com.torlelin.image.deviceactions.analyzer.elements.InputElement;
import com.torlelin.image.deviceactions.analyzer.elements.LabelElement;
import com.torlelin.image.deviceactions.analyzer.elements.SliderElement;

import java.util.HashMap;

class MouseClickAnalyzers extends HashMap<String, Class<? extends AnalyzerCommand>> {
	final ActionAnalyzerMap owner;

	MouseClickAnalyzers(ActionAnalyzerMap owner) {
		this.owner = owner;
		put("android.widget.SeekBar", SliderElement.class);
		put("android.widget.CheckBox", ToggleElement.class);
		put("android.widget.ToggleButton", ToggleElement.class);
		put("android.widget.Button", InputElement.class);
		put("android.widget.EditText", InputElement.class);
		put("android.widget.TextView", InputElement.class);
		put("android.widget.CheckedTextView", InputElement.class);
		put("android.widget.Spinner", InputElement.class);
		put("android.widget.RadioButton", InputElement.class);
		put("com.imdb.mobile.view.ClickableRelativeLayout", InputElement.class);
		// Android web view classes, including the Cordova one, are analyzed as labels rather than
		// inputs.
		put("android.webkit.WebView", LabelElement.class);
		put("org.apache.cordova.CordovaWebView", LabelElement.class);
		put("org.chromium.content.browser.JellyBeanContentView", LabelElement.class);
		put("UISwitch", ToggleElement.class);
		put("UIButton", InputElement.class);
		put("UIAlertButton", InputElement.class);
		put("UINevigationButton", InputElement.class);
		put("UISegment", InputElement.class);
		put("UIRoundedRectButton", InputElement.class);
		put("UITextField", InputElement.class);
		put("UISearchBarTextField", InputElement.class);
		put("UIWebView", LabelElement.class);
		put("UIWebBrowserView", LabelElement.class);
		put("UIAButton", InputElement.class);
		put("UIAElement", InputElement.class);
		put("UIAKey", InputElement.class);
		put("UIAImage", InputElement.class);
		// Unqualified names without a package or platform prefix follow the same scheme: toggles
		// go to ToggleElement, radio buttons to InputElement, browsers and web views to
		// LabelElement.
		put("CheckBox", ToggleElement.class);
		put("RadioButton", InputElement.class);
		put("ToggleSwitch", ToggleElement.class);
		put("WebBrowser", LabelElement.class);
		put("WebView", LabelElement.class);
	}
}
