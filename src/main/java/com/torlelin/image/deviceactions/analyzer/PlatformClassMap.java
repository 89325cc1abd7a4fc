/*
 * Maps each MObject subclass key, plus a null key, to a PlatformClassList of the native class
 * names that match it on ANDROID, IOS and WP8 devices. A caller takes a list with get and then
 * asks hasPlatformClass about a node's class and device type. A key that is not put here gets null
 * from get, so check the list before using it. The same native name can sit under more than one
 * key, so the answer depends on which key is asked.
 */
package com.torlelin.image.deviceactions.analyzer;

import com.torlelin.device.DeviceType;
import com.torlelin.image.agent.qtpaddin.MObject;

import java.util.HashMap;

import org.apache.commons.lang3.tuple.ImmutablePair;

/**
 * The entries are fixed once the constructor returns. Every PlatformClassList wraps a varargs
 * array and cannot grow or shrink, although the map itself is still a mutable HashMap.
 */
final class PlatformClassMap extends HashMap<Class<? extends MObject>, PlatformClassList>
{
    /**
     * Each put replaces any earlier value for the same key, so a second put for a key already used
     * would discard the first list.
     */
    PlatformClassMap()
    {
    // HashMap accepts a null key, so get(null) returns this list. It holds Android layout and view
    // classes and iOS window, view, scroll and transition classes, with no WP8 entries, so
    // hasPlatformClass with WP8 always returns false for it. iOS names come in plain and
    // UIA-prefixed forms, so a dump that uses either naming matches. UIWebView and
    // UITableViewCellContentView also appear under MWebView and MObject.
    put(null,
        new PlatformClassList(
            new ImmutablePair<DeviceType, String>(DeviceType.ANDROID, "android.view.ViewGroup"), 
            new ImmutablePair<DeviceType, String>(DeviceType.ANDROID, "android.widget.FrameLayout"), 
            new ImmutablePair<DeviceType, String>(DeviceType.ANDROID, "android.widget.LinearLayout"), 
            new ImmutablePair<DeviceType, String>(DeviceType.ANDROID, "android.widget.RelativeLayout"), 
            new ImmutablePair<DeviceType, String>(DeviceType.ANDROID, "android.widget.ViewStub"), 
            new ImmutablePair<DeviceType, String>(DeviceType.ANDROID, "android.widget.ViewAnimator"), 
            new ImmutablePair<DeviceType, String>(DeviceType.ANDROID, "android.view.View"), 
            new ImmutablePair<DeviceType, String>(DeviceType.ANDROID, "android.widget.ScrollView"), 
            new ImmutablePair<DeviceType, String>(DeviceType.ANDROID, "com.google.android.apps.gsa.shared.ui.SuggestionGridLayout"), 
            new ImmutablePair<DeviceType, String>(DeviceType.ANDROID, "com.google.android.apps.gsa.search.shared.ui.RestrictedWidthLayout"), 

            new ImmutablePair<DeviceType, String>(DeviceType.IOS, "_UILayoutGuide"), 
            new ImmutablePair<DeviceType, String>(DeviceType.IOS, "UIWindow"), 
            new ImmutablePair<DeviceType, String>(DeviceType.IOS, "UIScrollView"), 
            new ImmutablePair<DeviceType, String>(DeviceType.IOS, "UITableGroup"), 
            new ImmutablePair<DeviceType, String>(DeviceType.IOS, "UIATableGroup"), 
            new ImmutablePair<DeviceType, String>(DeviceType.IOS, "UIView"), 
            new ImmutablePair<DeviceType, String>(DeviceType.IOS, "UITextEffectsWindow"), 
            new ImmutablePair<DeviceType, String>(DeviceType.IOS, "UIInputSetHostView"), 
            new ImmutablePair<DeviceType, String>(DeviceType.IOS, "UIInputSetContainerView"), 
            new ImmutablePair<DeviceType, String>(DeviceType.IOS, "UITransitionView"), 
            new ImmutablePair<DeviceType, String>(DeviceType.IOS, "NScrollView"), 
            new ImmutablePair<DeviceType, String>(DeviceType.IOS, "UINavigationTransitionView"), 
            new ImmutablePair<DeviceType, String>(DeviceType.IOS, "UIViewControllerWrapperView"), 
            new ImmutablePair<DeviceType, String>(DeviceType.IOS, "UITableViewWrapperView"), 
            new ImmutablePair<DeviceType, String>(DeviceType.IOS, "_UITableViewCellSeparatorView"), 
            new ImmutablePair<DeviceType, String>(DeviceType.IOS, "_UINavigationBarBackground"), 
            new ImmutablePair<DeviceType, String>(DeviceType.IOS, "_UIBackdropView"), 
            new ImmutablePair<DeviceType, String>(DeviceType.IOS, "_UIBackdropEffectView"), 
            new ImmutablePair<DeviceType, String>(DeviceType.IOS, "_UINavigationBarBackIndicatorView"), 
            new ImmutablePair<DeviceType, String>(DeviceType.IOS, "ProfileDetailsWithoutXib"), 
            new ImmutablePair<DeviceType, String>(DeviceType.IOS, "UIWebView"), 
            new ImmutablePair<DeviceType, String>(DeviceType.IOS, "UIWebScrollView"), 
            new ImmutablePair<DeviceType, String>(DeviceType.IOS, "UIApplicationRotationFollowingControllerView"), 
            new ImmutablePair<DeviceType, String>(DeviceType.IOS, "UIAApplicationRotationFollowingControllerView"), 
            new ImmutablePair<DeviceType, String>(DeviceType.IOS, "UIInputSetContainerView"), 
            new ImmutablePair<DeviceType, String>(DeviceType.IOS, "UIAWindow"), 
            new ImmutablePair<DeviceType, String>(DeviceType.IOS, "UIAScrollView"), 
            new ImmutablePair<DeviceType, String>(DeviceType.IOS, "UIAView"), 
            new ImmutablePair<DeviceType, String>(DeviceType.IOS, "UIATextEffectsWindow"), 
            new ImmutablePair<DeviceType, String>(DeviceType.IOS, "UIAInputSetHostView"), 
            new ImmutablePair<DeviceType, String>(DeviceType.IOS, "UIAInputSetContainerView"), 
            new ImmutablePair<DeviceType, String>(DeviceType.IOS, "UIATransitionView"), 
            new ImmutablePair<DeviceType, String>(DeviceType.IOS, "UIANavigationTransitionView"), 
            new ImmutablePair<DeviceType, String>(DeviceType.IOS, "UIAViewControllerWrapperView"), 
            new ImmutablePair<DeviceType, String>(DeviceType.IOS, "UIATableViewWrapperView"), 
            new ImmutablePair<DeviceType, String>(DeviceType.IOS, "_UIATableViewCellSeparatorView"), 
            new ImmutablePair<DeviceType, String>(DeviceType.IOS, "_UIANavigationBarBackground"), 
            new ImmutablePair<DeviceType, String>(DeviceType.IOS, "_UIABackdropView"), 
            new ImmutablePair<DeviceType, String>(DeviceType.IOS, "_UIABackdropEffectView"), 
            new ImmutablePair<DeviceType, String>(DeviceType.IOS, "_UIANavigationBarBackIndicatorView"), 
            new ImmutablePair<DeviceType, String>(DeviceType.IOS, "UIAWebView"), 
            new ImmutablePair<DeviceType, String>(DeviceType.IOS, "UITableViewCellContentView"), 
            new ImmutablePair<DeviceType, String>(DeviceType.IOS, "UIATableViewCellContentView"), 
            new ImmutablePair<DeviceType, String>(DeviceType.IOS, "UIAWebScrollView") 
        ));



    // Slider names: one for ANDROID, one for WP8 and two iOS spellings. For example,
    // hasPlatformClass("Slider", WP8) is true and ("Slider", ANDROID) is false because that pair's
    // platform differs. With a null type it is true, since a null type skips the platform test.
    put(com.torlelin.image.agent.qtpaddin.MSlider.class, 
        new PlatformClassList(
            new ImmutablePair<DeviceType, String>(DeviceType.ANDROID, "android.widget.SeekBar"), 
            new ImmutablePair<DeviceType, String>(DeviceType.IOS, "UISlider"),
            new ImmutablePair<DeviceType, String>(DeviceType.IOS, "UIASlider"),
            new ImmutablePair<DeviceType, String>(DeviceType.WP8, "Slider")
        ));

    // Checkable widgets, radio buttons included, across all three platforms. The entries are not
    // grouped by platform, but the order only affects how soon the scan finds a match, never the
    // result. android.widget.CheckBox and ToggleButton also map to ToggleElement in both click
    // maps.
    put(com.torlelin.image.agent.qtpaddin.MSwitch.class, 
        new PlatformClassList(
            new ImmutablePair<DeviceType, String>(DeviceType.ANDROID, "android.widget.CheckBox"), 
            new ImmutablePair<DeviceType, String>(DeviceType.ANDROID, "android.widget.Switch"), 
            new ImmutablePair<DeviceType, String>(DeviceType.ANDROID, "android.widget.CheckedTextView"), 
            new ImmutablePair<DeviceType, String>(DeviceType.WP8, "CheckBox"), 
            new ImmutablePair<DeviceType, String>(DeviceType.ANDROID, "android.widget.ToggleButton"), 
            new ImmutablePair<DeviceType, String>(DeviceType.IOS, "UISwitch"), 
            new ImmutablePair<DeviceType, String>(DeviceType.IOS, "UIASwitch"), 
            new ImmutablePair<DeviceType, String>(DeviceType.ANDROID, "android.widget.RadioButton"), 
            new ImmutablePair<DeviceType, String>(DeviceType.WP8, "RadioButton"), 
            new ImmutablePair<DeviceType, String>(DeviceType.WP8, "ToggleSwitch")
        ));

    // Button names in plain and UIA forms for iOS, plus two Android names and one WP8 name.
    // android.widget.ImageButton appears here but is not a key of AndroidClickClassMap. An
    // ImageButton node therefore matches MButton but resolves to no single-click command.
    put(com.torlelin.image.agent.qtpaddin.MButton.class, 
        new PlatformClassList(
            new ImmutablePair<DeviceType, String>(DeviceType.ANDROID, "android.widget.Button"), 
            new ImmutablePair<DeviceType, String>(DeviceType.ANDROID, "android.widget.ImageButton"), 
            new ImmutablePair<DeviceType, String>(DeviceType.IOS, "UIButton"), 
            new ImmutablePair<DeviceType, String>(DeviceType.IOS, "UIAButton"), 
            new ImmutablePair<DeviceType, String>(DeviceType.IOS, "UINevigationButton"), 
            new ImmutablePair<DeviceType, String>(DeviceType.IOS, "UIANevigationButton"), 
            new ImmutablePair<DeviceType, String>(DeviceType.IOS, "UISegment"),
            new ImmutablePair<DeviceType, String>(DeviceType.IOS, "UIASegment"),
            new ImmutablePair<DeviceType, String>(DeviceType.IOS, "UIRoundedRectButton"),
            new ImmutablePair<DeviceType, String>(DeviceType.IOS, "UIARoundedRectButton"),
            new ImmutablePair<DeviceType, String>(DeviceType.WP8, "Button")
        ));

    // Text-field names, including the iOS search-bar fields and the WP8 names TextBox and
    // PasswordBox, which also open WpEditableClassNames. Matching is case-sensitive, so "textbox"
    // finds nothing.
    put(com.torlelin.image.agent.qtpaddin.MTextField.class,
        new PlatformClassList(
            new ImmutablePair<DeviceType, String>(DeviceType.ANDROID, "android.widget.EditText"), 
            new ImmutablePair<DeviceType, String>(DeviceType.IOS, "UITextField"),
            new ImmutablePair<DeviceType, String>(DeviceType.IOS, "UIATextField"),
            new ImmutablePair<DeviceType, String>(DeviceType.IOS, "UISearchBarTextField"),
            new ImmutablePair<DeviceType, String>(DeviceType.IOS, "UIASearchBarTextField"), 
            new ImmutablePair<DeviceType, String>(DeviceType.WP8, "TextBox"),
            new ImmutablePair<DeviceType, String>(DeviceType.WP8, "PasswordBox")));

    // Most of these names are also LabelElement keys in AndroidClickClassMap, but UIAWebView and
    // UIAWebBrowserView are not. UIWebView is also in the null-key list, so lookups under both
    // keys succeed for it.
    put( com.torlelin.image.agent.qtpaddin.MWebView.class, 
        new PlatformClassList(
            new ImmutablePair<DeviceType, String>(DeviceType.ANDROID, "android.webkit.WebView"), 
            new ImmutablePair<DeviceType, String>(DeviceType.ANDROID, "org.chromium.content.browser.JellyBeanContentView"), 
            new ImmutablePair<DeviceType, String>(DeviceType.IOS, "UIWebView"), 
            new ImmutablePair<DeviceType, String>(DeviceType.IOS, "UIAWebView"), 
            new ImmutablePair<DeviceType, String>(DeviceType.IOS, "UIWebBrowserView"), 
            new ImmutablePair<DeviceType, String>(DeviceType.IOS, "UIAWebBrowserView"), 
            new ImmutablePair<DeviceType, String>(DeviceType.WP8, "WebBrowser"), 
            new ImmutablePair<DeviceType, String>(DeviceType.WP8, "WebView") 
        ));

    // UIImage and UIAImage are listed alongside the ImageView names. UIAImage is also an
    // InputElement key in AndroidClickClassMap.
    put(com.torlelin.image.agent.qtpaddin.MImageView.class, 
        new PlatformClassList(
            new ImmutablePair<DeviceType, String>(DeviceType.ANDROID, "android.widget.ImageView"), 
            new ImmutablePair<DeviceType, String>(DeviceType.IOS, "UIImageView"), 
            new ImmutablePair<DeviceType, String>(DeviceType.IOS, "UIAImageView"), 
            new ImmutablePair<DeviceType, String>(DeviceType.IOS, "UIImage"),
            new ImmutablePair<DeviceType, String>(DeviceType.IOS, "UIAImage"),
            new ImmutablePair<DeviceType, String>(DeviceType.WP8, "Image")
        ));


    // Each iOS label class comes in plain and UIA forms. android.widget.TextView also maps to
    // InputElement in the single-click map and to GestureElement in the multi-click map.
    // UITextFieldLabel is also in IosEditableClassNames, so a node of that class counts as both a
    // label and editable.
    put(com.torlelin.image.agent.qtpaddin.MLabel.class, 
        new PlatformClassList(
            new ImmutablePair<DeviceType, String>(DeviceType.ANDROID, "android.widget.TextView"), 
            new ImmutablePair<DeviceType, String>(DeviceType.IOS, "UILabel"),
            new ImmutablePair<DeviceType, String>(DeviceType.IOS, "UIALabel"), 
            new ImmutablePair<DeviceType, String>(DeviceType.IOS, "UIStaticText"),
            new ImmutablePair<DeviceType, String>(DeviceType.IOS, "UIAStaticText"),
            new ImmutablePair<DeviceType, String>(DeviceType.IOS, "UITableViewLabel"), 
            new ImmutablePair<DeviceType, String>(DeviceType.IOS, "UIATableViewLabel"), 
            new ImmutablePair<DeviceType, String>(DeviceType.IOS, "UIButtonLabel"),
            new ImmutablePair<DeviceType, String>(DeviceType.IOS, "UIAButtonLabel"),
            new ImmutablePair<DeviceType, String>(DeviceType.IOS, "UITextFieldLabel"),
            new ImmutablePair<DeviceType, String>(DeviceType.IOS, "UIATextFieldLabel"),
            new ImmutablePair<DeviceType, String>(DeviceType.WP8, "TextBlock")
        ));

    // Only iOS entries, so hasPlatformClass on this list is always false for ANDROID or WP8, while
    // a null type still matches UITableView.
    put(com.torlelin.image.agent.qtpaddin.MList.class, 
        new PlatformClassList(
            new ImmutablePair<DeviceType, String>(DeviceType.IOS, "UITableView"),
            new ImmutablePair<DeviceType, String>(DeviceType.IOS, "UIATableView")
        ));

    // The MObject key gets iOS table-cell, element and key classes. It differs from the null key,
    // so get(MObject.class) and get(null) return different lists, and UITableViewCellContentView
    // appears in both.
    put(com.torlelin.image.agent.qtpaddin.MObject.class, 
            new PlatformClassList(
                new ImmutablePair<DeviceType, String>(DeviceType.IOS, "UITableViewCell"), 
                new ImmutablePair<DeviceType, String>(DeviceType.IOS, "UIATableViewCell"), 
                new ImmutablePair<DeviceType, String>(DeviceType.IOS, "UITableViewCellContentView"),
                new ImmutablePair<DeviceType, String>(DeviceType.IOS, "UIElement"),
                new ImmutablePair<DeviceType, String>(DeviceType.IOS, "UIAElement"),
                new ImmutablePair<DeviceType, String>(DeviceType.IOS, "UIKey"),
                new ImmutablePair<DeviceType, String>(DeviceType.IOS, "UIAKey"),
                new ImmutablePair<DeviceType, String>(DeviceType.IOS, "UIATableVCellContentView")
            ));

    // Android time, date and number pickers plus iOS picker and date picker names, with no WP8
    // entry. WpEditableClassNames lists ListPicker, DatePicker and TimePicker, but none of these
    // names is paired with WP8 in this map.
    put( com.torlelin.image.agent.qtpaddin.MPicker.class, 
        new PlatformClassList(
            new ImmutablePair<DeviceType, String>(DeviceType.ANDROID, "android.widget.TimePicker"),
            new ImmutablePair<DeviceType, String>(DeviceType.ANDROID, "android.widget.DatePicker"), 
            new ImmutablePair<DeviceType, String>(DeviceType.ANDROID, "android.widget.NumberPicker"),
            new ImmutablePair<DeviceType, String>(DeviceType.IOS, "UIPickerView"), 
            new ImmutablePair<DeviceType, String>(DeviceType.IOS, "UIAPickerView"), 
            new ImmutablePair<DeviceType, String>(DeviceType.IOS, "UIDatePicker"),
            new ImmutablePair<DeviceType, String>(DeviceType.IOS, "UIADatePicker")
        ));

    }
}
