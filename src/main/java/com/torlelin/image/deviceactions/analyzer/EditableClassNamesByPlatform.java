/*
 * Groups the editable class-name lists under "android", "ios" and "wp". The attribute-name map
 * also has "web" and "all" keys, but this one does not, so those two lookups return null here.
 */
package com.torlelin.image.deviceactions.analyzer;

import java.util.HashMap;
import java.util.List;

final class EditableClassNamesByPlatform extends HashMap<String, List<String>>
{
    EditableClassNamesByPlatform()
    {
        this.put("android", new AndroidEditableClassNames(this));
        this.put("ios", new IosEditableClassNames(this));
        this.put("wp", new WpEditableClassNames(this));
    }
}
