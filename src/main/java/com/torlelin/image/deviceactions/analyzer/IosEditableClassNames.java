/*
 * Lists the class names stored under "ios" in EditableClassNamesByPlatform, each given once
 * plainly and once with the UIA prefix.
 */
package com.torlelin.image.deviceactions.analyzer;

import java.util.ArrayList;

class IosEditableClassNames extends ArrayList<String>
{
    final EditableClassNamesByPlatform owner;

    IosEditableClassNames(EditableClassNamesByPlatform owner)
    {
        this.owner = owner;
        // Checks against this list need the exact name; UIPickerView does not match UIAPickerView.
        this.add("UIPickerView");
        this.add("UISearchBarTextField");
        this.add("UIDatePicker");
        this.add("UITextField");
        this.add("UITextFieldLabel");
        this.add("UIAPickerView");
        this.add("UIASearchBarTextField");
        this.add("UIADatePicker");
        this.add("UIATextField");
        this.add("UIATextFieldLabel");
    }
}
