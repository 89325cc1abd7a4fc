/*
 * Lists the five class names stored under "wp" in EditableClassNamesByPlatform, kept in insertion
 * order and matched by exact string.
 */
package com.torlelin.image.deviceactions.analyzer;

import java.util.ArrayList;

class WpEditableClassNames extends ArrayList<String>
{
    final EditableClassNamesByPlatform owner;

    WpEditableClassNames(EditableClassNamesByPlatform owner)
    {
        this.owner = owner;
        this.add("TextBox");
        this.add("PasswordBox");
        this.add("ListPicker");
        this.add("DatePicker");
        this.add("TimePicker");
    }
}
