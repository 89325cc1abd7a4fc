/*
 * Sorts Windows Phone control type names into behaviour groups, and shortens fully qualified .NET
 * type names to the short names those groups use. Both static tables are filled once, when the
 * class loads. Each predicate is a fixed list of case-sensitive string comparisons. A full name
 * such as System.Windows.Controls.Button matches no predicate until toShortControlName has
 * shortened it.
 */
package com.torlelin.image.agent.wp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class WPControlTypes {
	/**
	 * Short control names, filled once by the static block.
	 */
	private static Set<String> supportedControlNames = new HashSet<String>();
	/**
	 * Maps fully qualified type names to short names. Every mapped value also appears in
	 * supportedControlNames except PhoneApplicationFrame.
	 */
	private static HashMap<String, String> controlNameMap = new HashMap<String, String>();
	static {
		supportedControlNames.add("TextBlock");
		supportedControlNames.add("TextBox");
		supportedControlNames.add("PasswordBox");
		supportedControlNames.add("Button");
		supportedControlNames.add("HyperlinkButton");
		supportedControlNames.add("ApplicationBarIconButton");
		supportedControlNames.add("ApplicationBarMenuItem");
		supportedControlNames.add("MessageBox");
		supportedControlNames.add("et:Popup");
		supportedControlNames.add("ListBox");
		supportedControlNames.add("ListBoxItem");
		supportedControlNames.add("RadioButton");
		supportedControlNames.add("CheckBox");
		supportedControlNames.add("Slider");
		supportedControlNames.add("DatePicker");
		supportedControlNames.add("TimePicker");
		supportedControlNames.add("Image");

		supportedControlNames.add("WebBrowser");
		supportedControlNames.add("WebView");
		supportedControlNames.add("ToggleSwitch");
		supportedControlNames.add("ListPicker");
		supportedControlNames.add("ListPickerItem");
		supportedControlNames.add("Pivot");
		supportedControlNames.add("PivotItem");
		supportedControlNames.add("Panorama");
		supportedControlNames.add("PanoramaItem");
		supportedControlNames.add("ScrollContentPresenter");
		supportedControlNames.add("ScrollViewer");
		supportedControlNames.add("ViewportControl");
		
		controlNameMap.put("System.Windows.Controls.Button", "Button");
		controlNameMap.put("System.Windows.Controls.HyperlinkButton", "HyperlinkButton");
		controlNameMap.put("System.Windows.Controls.TextBox", "TextBox");
		controlNameMap.put("System.Windows.Controls.PasswordBox", "PasswordBox");
		controlNameMap.put("System.Windows.Controls.TextBlock", "TextBlock");
		controlNameMap.put("System.Windows.Controls.Image", "Image");
		controlNameMap.put("Microsoft.Phone.Controls.ListPicker", "ListPicker");
		controlNameMap.put("Microsoft.Phone.Controls.ListPickerItem", "ListPickerItem");
		controlNameMap.put("System.Windows.Controls.ListBox", "ListBox");
		controlNameMap.put("System.Windows.Controls.ListBoxItem", "ListBoxItem");
		controlNameMap.put("Microsoft.Phone.Controls.WebBrowser", "WebBrowser");
		controlNameMap.put("Windows.UI.Xaml.Controls.WebView", "WebView");
		controlNameMap.put("System.Windows.Controls.RadioButton", "RadioButton");
		controlNameMap.put("System.Windows.Controls.CheckBox", "CheckBox");
		controlNameMap.put("Microsoft.Phone.Controls.ToggleSwitch", "ToggleSwitch");
		controlNameMap.put("System.Windows.Controls.Slider", "Slider");
		controlNameMap.put("Microsoft.Phone.Controls.DatePicker", "DatePicker");
		controlNameMap.put("Microsoft.Phone.Controls.TimePicker", "TimePicker");
		controlNameMap.put("Microsoft.Phone.Controls.Pivot", "Pivot");		
		controlNameMap.put("Microsoft.Phone.Controls.PivotItem", "PivotItem");		
		controlNameMap.put("Microsoft.Phone.Controls.Panorama", "Panorama");		
		controlNameMap.put("Microsoft.Phone.Controls.PanoramaItem", "PanoramaItem");		
		controlNameMap.put("System.Windows.Controls.ScrollContentPresenter", "ScrollContentPresenter");
		controlNameMap.put("System.Windows.Controls.ScrollViewer", "ScrollViewer");
		controlNameMap.put("System.Windows.Controls.Primitives.ViewportControl", "ViewportControl");

		controlNameMap.put("Microsoft.Phone.Controls.PhoneApplicationFrame", "PhoneApplicationFrame");
	}
	
	public static boolean isInteractiveControl(String controlName) {
		// Writing constant.equals(name) makes a null name return false instead of throwing.
		// Matching is exact, so "button" or "Button " is not interactive.
		if ("TextBox".equals(controlName) ||
				"PasswordBox".equals(controlName) ||
				"Button".equals(controlName) ||
				"HyperlinkButton".equals(controlName)||
				"ListPicker".equals(controlName)||
				"ListBoxItem".equals(controlName)||
				"RadioButton".equals(controlName)||
				"CheckBox".equals(controlName)||
				"ToggleSwitch".equals(controlName)||
				"MessageBoxButton".equals(controlName)||
				"ApplicationBarIconButton".equals(controlName)||
				"WebBrowser".equals(controlName)||
			     "WebView".equals(controlName)) {
			return true;
		}
		
		return false;
	}
	
	
	/**
	 * Both ListBoxItem and ContentPresenter count as list items; ListBoxItem is also interactive
	 * and selectable.
	 */
	public static boolean isListItemControl(String controlName) {
		if ("ListBoxItem".equals(controlName)||
			"ContentPresenter".equals(controlName)) {
			return true;
		}
		return false;
	}
	
	/**
	 * ListBox and LongListSelector are the only names accepted as lists.
	 */
	public static boolean isListControl(String controlName) {
		if ("ListBox".equals(controlName)||
			"LongListSelector".equals(controlName)) {
			return true;
		}
		return false;
	}
	

	/**
	 * DatePicker and TimePicker are editable but not interactive, unlike TextBox and PasswordBox.
	 */
	public static boolean isEditable(String controlName) {
		if ("TextBox".equals(controlName)||
				"PasswordBox".equals(controlName)||
				"DatePicker".equals(controlName)||
				"TimePicker".equals(controlName)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Equals isScrollContainer combined with isPanoramaControl: the four container types plus
	 * Pivot and Panorama.
	 */
	public static boolean isScrollableControl(String controlName) {
		if ("Pivot".equals(controlName)||
			"Panorama".equals(controlName)||
				"WebBrowser".equals(controlName)||
				"WebView".equals(controlName)||
				"ScrollViewer".equals(controlName)||
				"ViewportControl".equals(controlName)) {
			return true;
		}
		return false;
	}

	/**
	 * Same as isScrollableControl without Pivot and Panorama.
	 */
	public static boolean isScrollContainer(String controlName) {
		if ("WebBrowser".equals(controlName)||
			"WebView".equals(controlName)||
			"ScrollViewer".equals(controlName)||
			"ViewportControl".equals(controlName)) {
			return true;
		}
		return false;
	}
	
	public static boolean isPanoramaControl(String controlName) {
		if ("Pivot".equals(controlName) ||
			"Panorama".equals(controlName)) {
			return true;
		}
		return false;
	}

	/**
	 * Every editable control is also a value control; ToggleSwitch, Slider, WebView and WebBrowser
	 * extend that set.
	 */
	public static boolean isValueControl(String controlName) {
		if ("TextBox".equals(controlName)||
			"PasswordBox".equals(controlName)||
			"ToggleSwitch".equals(controlName)||
			"Slider".equals(controlName)||
			"DatePicker".equals(controlName)||
			"TimePicker".equals(controlName)||
			"WebView".equals(controlName)||
			"WebBrowser".equals(controlName)) {
			return true;
		}
		return false;
	}
	/**
	 * Every selectable control except ListPickerItem is also interactive.
	 */
	public static boolean isSelectableControl(String controlName) {
		if ("Button".equals(controlName) ||
			"HyperlinkButton".equals(controlName)||
				"RadioButton".equals(controlName)||
				"CheckBox".equals(controlName)||
				"ToggleSwitch".equals(controlName)||
				"ListPickerItem".equals(controlName)||
				"ListBoxItem".equals(controlName)) {
			return true;
		}
		return false;
	}

	/**
	 * Returns null for a null name or any name missing from controlNameMap. For example,
	 * "System.Windows.Controls.Button" gives "Button", but "Button" itself gives null. A null
	 * result makes every predicate here return false.
	 */
	public static String toShortControlName(String wpControlName) {
		return wpControlName==null?null:controlNameMap.get(wpControlName);
	}
}
