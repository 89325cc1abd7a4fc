/*
 * Builds two lookup tables, indexed by enum ordinal, that turn ImageOperationType and AppSource
 * constants into small case numbers for switch statements. The static initializer fills them once
 * when the class loads: operation types get 1 to 6 and app sources get 1 to 3. Any ordinal not
 * listed keeps 0.
 */
package com.torlelin.device;

import com.torlelin.application.AppSource;
import com.torlelin.image.ImageOperationType;

/**
 * Maps enum ordinals to the case numbers used by switch statements over ImageOperationType and
 * AppSource.
 */
class CommandSwitchMap2 {
    /**
     * Sized to AppSource.values().length inside the static block, after the operation table is
     * filled.
     */
    static final int[] $SwitchMap$com$experitest$application$ApplicationSource;
    /**
     * One slot per ImageOperationType constant; if SEND_TEXT had ordinal 4, slot 4 would hold 1.
     */
    static final int[] $SwitchMap$com$experitest$image$ElementCommand = new int[ImageOperationType.values().length];

    static {
        // Each assignment has its own try, so a constant missing from the enum at run time raises
        // NoSuchFieldError for that entry only; its slot stays 0 and the rest of the table still
        // loads.
        try {
            $SwitchMap$com$experitest$image$ElementCommand[ImageOperationType.SEND_TEXT.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$experitest$image$ElementCommand[ImageOperationType.GET_PROPERTY.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$experitest$image$ElementCommand[ImageOperationType.TABLE_GET_ROWS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$experitest$image$ElementCommand[ImageOperationType.SET_PROPERTY.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$experitest$image$ElementCommand[ImageOperationType.SET_PICKER.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$experitest$image$ElementCommand[ImageOperationType.TABLE_SCROLL_TO_ROW.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$experitest$application$ApplicationSource = new int[AppSource.values().length];
        try {
            $SwitchMap$com$experitest$application$ApplicationSource[AppSource.CLOUD_FROM_APPLICATION_MANAGER.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$experitest$application$ApplicationSource[AppSource.LOCAL_FROM_APPLICATION_MANAGER.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$experitest$application$ApplicationSource[AppSource.LOCAL_FROM_PATH.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
    }
}
