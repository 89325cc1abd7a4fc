/*
 * Fluent builder for DumpOptions: each setter stores a value and returns this, and build hands the
 * builder to the DumpOptions constructor. Several methods are aliases for the same setters, two of
 * them with inverted meaning. Named switches such as fullDump have no field and are stored as
 * string entries in the extra options map.
 */
package com.torlelin.device.dump;

import com.torlelin.image.agent.InternalException;

import java.util.HashMap;
import java.util.Map;

public class DumpOptionsBuilder {

    /**
     * Defaults are all filters off, the XC element type unset and no extra options.
     */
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
        // Rejects a null or empty key or value with InternalException; a repeated key replaces the
        // earlier value.
        if (key == null || key.isEmpty() || value == null || value.isEmpty()) {
            throw new InternalException(null,"dump option mustn't  be null or empty", InternalException.INTERNAL_ERROR);
        }
        this.extraDumpOptions.put(key, value);
        return this;
    }

    public DumpOptionsBuilder nonInstrumented(boolean nonInstrumentedOnly) {
        return setNonInstrumentedOnly(nonInstrumentedOnly);
    }

    public DumpOptionsBuilder includeKeyboard(boolean keyboardOnly) {
        // Passes the flag through unchanged, not inverted: includeKeyboard(true) sets keyboardOnly
        // to true.
        return setKeyboardOnly(keyboardOnly);
    }

    public DumpOptionsBuilder includeHidden(boolean include) {
        // Inverted: includeHidden(true) sets visibleOnly to false, and includeHidden(false) sets
        // it to true.
        return setVisibleOnly(!include);
    }

    public DumpOptionsBuilder includeOffScreen(boolean include) {
        // Shares the visibleOnly flag with includeHidden, so whichever of the two is called last
        // wins.
        return setVisibleOnly(!include);
    }

    public DumpOptionsBuilder property(String key, String value) {
        return addExtraOption(key, value);
    }

    public DumpOptionsBuilder option(String key, String value) {
        return addExtraOption(key, value);
    }

    // The switches below have no field of their own: they go to the device as extra options.
    public DumpOptionsBuilder fullDump(boolean value) {
        // String.valueOf gives "true" or "false", so these switches never trip the empty-value
        // check.
        return addExtraOption("fullDump", String.valueOf(value));
    }

    public DumpOptionsBuilder nativeOnly(boolean value) {
        return addExtraOption("nativeOnly", String.valueOf(value));
    }

    public DumpOptionsBuilder refresh(boolean value) {
        return addExtraOption("refresh", String.valueOf(value));
    }

    public DumpOptionsBuilder includeAttributes(boolean value) {
        return addExtraOption("includeAttributes", String.valueOf(value));
    }

    public DumpOptionsBuilder includeSystemElements(boolean value) {
        return addExtraOption("includeSystemElements", String.valueOf(value));
    }

    public DumpOptionsBuilder includeWebViews(boolean value) {
        return addExtraOption("includeWebViews", String.valueOf(value));
    }

    public DumpOptions build() {
        // The new object takes this builder's map instance itself, so options added after build
        // also appear in options already built.
        return new DumpOptions(this);
    }
}
