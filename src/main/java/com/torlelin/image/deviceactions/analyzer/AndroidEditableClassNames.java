/*
 * Lists, in insertion order, the class names stored under "android" in
 * EditableClassNamesByPlatform.
 */
package com.torlelin.image.deviceactions.analyzer;

import java.util.ArrayList;

class AndroidEditableClassNames extends ArrayList<String>
{
    final EditableClassNamesByPlatform owner;

    AndroidEditableClassNames(EditableClassNamesByPlatform owner)
    {
        this.owner = owner;
        // Because this is an ArrayList, a membership test scans the list using exact string
        // equality, and adding a name twice keeps both copies.
        this.add("android.widget.EditText");
        this.add("android.widget.ExtractEditText");
        this.add("android.widget.AutoCompleteTextView");
        this.add("android.widget.MultiAutoCompleteTextView");
        this.add("android.widget.TextClock");
        this.add("android.widget.DigitalClock");
        this.add("android.widget.Chronometer");
        this.add("android.widget.Switch");
    }
}
