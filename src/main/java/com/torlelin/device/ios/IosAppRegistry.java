package com.torlelin.device.ios;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.sun.jna.Pointer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The applications installed on a local iOS device, read through the device library as a plist
 * (a dictionary or an array of app dictionaries), keyed by lower-case executable name.
 */
public class IosAppRegistry {

    public static Map<String, SimulatorApp> getApps(String deviceId) {
        Map<String, SimulatorApp> apps = new HashMap<>();
        // A null pointer gives an empty map rather than an error.
        Pointer info = ExperideviceLibrary.get_applications_info(deviceId);
        if (info == null) {
            return apps;
        }
        try {
            NSObject root = PropertyListParser.parse(info.getString(0).getBytes(StandardCharsets.UTF_8));
            // Any other root type yields no apps.
            Collection<NSObject> entries = root instanceof NSDictionary ? ((NSDictionary) root).values()
                    : root instanceof NSArray ? Arrays.asList(((NSArray) root).getArray()) : new ArrayList<>();
            for (NSObject entry : entries) {
                // Entries without an executable name are skipped, since that name becomes the map
                // key.
                if (!(entry instanceof NSDictionary) || ((NSDictionary) entry).get("CFBundleExecutable") == null) {
                    continue;
                }
                List<SimulatorApp> parsed = new ArrayList<>(1);
                AppInfoParser.parseAppInfo(parsed, entry);
                // The key is lower-cased, so lookups ignore case; a later app with the same
                // executable replaces an earlier one.
                apps.put(((NSDictionary) entry).get("CFBundleExecutable").toString().toLowerCase(), parsed.get(0));
            }
        } catch (Exception e) {
            throw new IllegalStateException("Could not read the applications of " + deviceId, e);
        } finally {
            // The native string is freed whether parsing succeeded or threw.
            ExperideviceLibrary.experifree(info);
        }
        return apps;
    }
}
