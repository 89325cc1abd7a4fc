/*
 * Maps four device action types to their maps from class name to command class. Any other
 * DeviceActionType gets null from get, so callers must handle an action type that is absent.
 */
package com.torlelin.image.deviceactions.analyzer;

import com.torlelin.image.deviceactions.actions.DeviceActionType;

import java.util.HashMap;
import java.util.Map;

final class ElementAnalyzer extends HashMap<DeviceActionType, Map<String, Class<? extends AnalyzerCommand>>>
{
    ElementAnalyzer()
    {
        this.put(DeviceActionType.MouseClick, new AndroidClickClassMap(this));
        this.put(DeviceActionType.MouseMultiClick, new AndroidMultiClickClassMap(this));

        this.put(DeviceActionType.LongMouseClick, new WidgetTypeMap(this));
        this.put(DeviceActionType.MouseSwipe, new ScrollableTypeMap(this));
    }
}
