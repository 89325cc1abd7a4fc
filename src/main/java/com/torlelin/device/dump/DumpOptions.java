/*
 * Holds the settings for taking a screen dump: three boolean filters, an optional tri-state flag
 * and a map of extra named string options. Instances come from DumpOptionsBuilder, and
 * builderFromDumpOptions turns one back into a builder for editing. getAsJson and fromJson
 * round-trip the whole object through Gson.
 */
package com.torlelin.device.dump;

import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.DontObfuscate;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

@DontObfuscate
public class DumpOptions {

    private final boolean nonInstrumentedOnly;
    private final boolean visibleOnly;
    private final boolean keyboardOnly;
    /**
     * Boxed so it can stay null, meaning no choice was made; the builder defaults it to null.
     */
    private Boolean includeXCElementType;
    /**
     * Extra named options as strings, read by getOptionForName and getOptionAsJson.
     */
    private final Map<String, String> extraDumpOptions;

    DumpOptions(DumpOptionsBuilder builder) {
        this.nonInstrumentedOnly = builder.nonInstrumentedOnly;
        this.visibleOnly = builder.visibleOnly;
        this.keyboardOnly = builder.keyboardOnly;
        this.extraDumpOptions = builder.extraDumpOptions;
        this.includeXCElementType = builder.includeXCElementType;
    }

    public static DumpOptions getDefaultInstance() {
        return builder().build();
    }

    public static DumpOptionsBuilder builder() {
        return new DumpOptionsBuilder();
    }

    public boolean isNonInstrumentedOnly() {
        return this.nonInstrumentedOnly;
    }

    public boolean isVisibleOnly() {
        return this.visibleOnly;
    }

    public boolean isKeyboardOnly() {
        return this.keyboardOnly;
    }

    public Boolean isIncludeXCElementType() {
        return this.includeXCElementType;
    }

    /**
     * A null or empty name throws InternalException; an unknown name returns null from the map
     * lookup.
     */
    public String getOptionForName(String optionName) {
        if (optionName == null || optionName.isEmpty()) {
            throw new InternalException(null, "dump option mustn't be null or empty", InternalException.INTERNAL_ERROR);
        }
        return this.extraDumpOptions.get(optionName);
    }

    /**
     * Only the extra options go into this JSON object, not the boolean flags.
     */
    public JSONObject getOptionAsJson() {
        return new JSONObject(extraDumpOptions);
    }

    public String getAsJson() {
        // Gson leaves null fields out by default, so an unset includeXCElementType does not
        // appear.
        return new Gson().toJson(this);
    }

    public static DumpOptions fromJson(String json) {
        return new Gson().fromJson(json, DumpOptions.class);
    }

    public static DumpOptionsBuilder builderFromDumpOptions(DumpOptions dump) {
        DumpOptionsBuilder builder = new DumpOptionsBuilder()
                .setIncludeXCElementType(dump.isIncludeXCElementType())
                .setKeyboardOnly(dump.isKeyboardOnly())
                .setNonInstrumentedOnly(dump.isNonInstrumentedOnly())
                .setVisibleOnly(dump.isVisibleOnly());
        // Copied into a new HashMap so that edits to the returned builder do not reach the source
        // options.
        builder.extraDumpOptions = new HashMap<>(dump.extraDumpOptions);
        return builder;
    }
}
