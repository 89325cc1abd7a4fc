package com.torlelin.device;

import com.torlelin.application.ApplicationSource;
import com.torlelin.image.ElementCommand;

/**
 * Maps enum ordinals to the case numbers used by switch statements over ElementCommand and
 * ApplicationSource.
 */
class CommandSwitchMap2 {
    static final int[] $SwitchMap$com$experitest$application$ApplicationSource;
    static final int[] $SwitchMap$com$experitest$image$ElementCommand = new int[ElementCommand.values().length];

    static {
        try {
            $SwitchMap$com$experitest$image$ElementCommand[ElementCommand.SEND_TEXT.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$experitest$image$ElementCommand[ElementCommand.GET_PROPERTY.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$experitest$image$ElementCommand[ElementCommand.TABLE_GET_ROWS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$experitest$image$ElementCommand[ElementCommand.SET_PROPERTY.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$experitest$image$ElementCommand[ElementCommand.SET_PICKER.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$experitest$image$ElementCommand[ElementCommand.TABLE_SCROLL_TO_ROW.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        // Sized from values() at init time, so new constants get slot 0, which matches no case.
        $SwitchMap$com$experitest$application$ApplicationSource = new int[ApplicationSource.values().length];
        try {
            $SwitchMap$com$experitest$application$ApplicationSource[ApplicationSource.CLOUD_FROM_APPLICATION_MANAGER.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$experitest$application$ApplicationSource[ApplicationSource.LOCAL_FROM_APPLICATION_MANAGER.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$experitest$application$ApplicationSource[ApplicationSource.LOCAL_FROM_PATH.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
    }
}
