/*
 * Maps widget class names to the element command class used for a single click. Keys are exact,
 * case-sensitive strings, and fully qualified Android names share this one map with short
 * UI-prefixed and other bare names. ElementAnalyzer stores the map under MouseClick, and
 * ClickTargetResolver looks in it for LabelElement values.
 */
package com.torlelin.image.deviceactions.analyzer;

import com.torlelin.image.deviceactions.analyzer.elements.InputElement;
import com.torlelin.image.deviceactions.analyzer.elements.LabelElement;
import com.torlelin.image.deviceactions.analyzer.elements.SliderElement;
import com.torlelin.image.deviceactions.analyzer.elements.ToggleElement;

import java.util.HashMap;

class AndroidClickClassMap extends HashMap<String, Class<? extends AnalyzerCommand>>
{
    final ElementAnalyzer owner;

    AndroidClickClassMap(ElementAnalyzer owner)
    {
        this.owner = owner;
        // A class that is not a key gets null from get. For example, android.widget.ImageButton
        // resolves to no command here.
        this.put("android.widget.SeekBar", SliderElement.class);
        this.put("android.widget.CheckBox", ToggleElement.class);
        this.put("android.widget.ToggleButton", ToggleElement.class);
        this.put("android.widget.Button", InputElement.class);
        this.put("android.widget.EditText", InputElement.class);
        this.put("android.widget.TextView", InputElement.class);
        this.put("android.widget.CheckedTextView", InputElement.class);
        this.put("android.widget.Spinner", InputElement.class);
        this.put("android.widget.RadioButton", InputElement.class);
        this.put("com.imdb.mobile.view.ClickableRelativeLayout", InputElement.class);
        // ClickTargetResolver.hasClickableNode counts only these LabelElement entries as a hit. A
        // node of class UIWebView returns true there, but one of class UIButton, which maps to
        // InputElement, does not.
        this.put("android.webkit.WebView", LabelElement.class);
        this.put("org.apache.cordova.CordovaWebView", LabelElement.class);
        this.put("org.chromium.content.browser.JellyBeanContentView", LabelElement.class);
        // Short names such as UISwitch match only when the class property holds exactly that
        // string; a prefixed or qualified variant finds nothing.
        this.put("UISwitch", ToggleElement.class);
        this.put("UIButton", InputElement.class);
        this.put("UIAlertButton", InputElement.class);
        this.put("UINevigationButton", InputElement.class);
        this.put("UISegment", InputElement.class);
        this.put("UIRoundedRectButton", InputElement.class);
        this.put("UITextField", InputElement.class);
        this.put("UISearchBarTextField", InputElement.class);
        this.put("UIWebView", LabelElement.class);
        this.put("UIWebBrowserView", LabelElement.class);
        this.put("UIAButton", InputElement.class);
        this.put("UIAElement", InputElement.class);
        this.put("UIAKey", InputElement.class);
        this.put("UIAImage", InputElement.class);
        this.put("CheckBox", ToggleElement.class);
        this.put("RadioButton", InputElement.class);
        this.put("ToggleSwitch", ToggleElement.class);
        this.put("WebBrowser", LabelElement.class);
        this.put("WebView", LabelElement.class);
    }
}
