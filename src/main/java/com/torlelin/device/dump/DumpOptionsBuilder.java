package com.torlelin.device.dump;

import com.torlelin.image.agent.InternalException;

import java.util.HashMap;
import java.util.Map;

/**
 * Defaults: every filter false, includeXCElementType unset as null, and no extra options.
 */
public class DumpOptionsBuilder {

    boolean nonInstrumentedOnly = false;
    boolean visibleOnly = false;
    boolean keyboardOnly = false;
    Boolean includeXCElementType = null;
    Map<String, String> extraDumpOptions = new HashMap<>();

    public DumpOptionsBuilder setNonInstrumentedOnly(boolean nonInstrumentedOnly) {
        this.nonInstrumentedOnly = nonInstrumentedOnly;
        return this;
    }

    public DumpOptionsBuilder setVisibleOnly(boolean visibleOnly) {
        this.visibleOnly = visibleOnly;
        return this;
    }

    public DumpOptionsBuilder setKeyboardOnly(boolean keyboardOnly) {
        this.keyboardOnly = keyboardOnly;
        return this;
    }

    public DumpOptionsBuilder setIncludeXCElementType(Boolean includeXCElementType) {
        this.includeXCElementType = includeXCElementType;
        return this;
    }

    public DumpOptionsBuilder addExtraOption(String key, String value) {
        // Empty values are rejected too. So for built options, a null lookup means the key was
        // never added.
        if (key == null || key.isEmpty() || value == null || value.isEmpty()) {
            throw new InternalException(null,"dump option mustn't  be null or empty", InternalException.INTERNAL_ERROR);
        }
        this.extraDumpOptions.put(key, value);
        return this;
    }

    public DumpOptions build() {
        return new DumpOptions(this);
    }
}
