/*
 * Reads one app's property-list dictionary and appends a SimulatorApp built from its bundle keys
 * to the caller's list. Input that is not an NSDictionary adds nothing. Each string field goes
 * through String.valueOf, so a key missing from the dictionary yields the text "null" rather than
 * a null reference. URL schemes are collected from every nested CFBundleURLTypes entry into one
 * flat list.
 */
package com.torlelin.device.ios;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;

import java.util.LinkedList;
import java.util.List;

public class AppInfoParser {
    /**
     * Mutates pApps in place and returns nothing, so callers see a new entry only when root is a
     * dictionary.
     */
    public static void parseAppInfo(List<SimulatorApp> pApps, NSObject root) {
        if (root instanceof NSDictionary) {
            NSDictionary obj = (NSDictionary) root;
            String bundleID = String.valueOf(obj.get("CFBundleIdentifier"));
            String bundleName = String.valueOf(obj.get("CFBundleName"));
            String displayName = String.valueOf(obj.get("CFBundleDisplayName"));
            String executable = String.valueOf(obj.get("CFBundleExecutable"));
            String bundlePath = String.valueOf(obj.get("Path"));
            NSObject gettaskallow = null;
            NSObject entitlements = obj.get("Entitlements");
            if (entitlements != null) {
                // get-task-allow is looked up only inside the Entitlements dictionary, never at
                // the top level.
                gettaskallow = ((NSDictionary) entitlements).get("get-task-allow");
            }
            // Only an NSNumber whose boolean value is true gives true; an absent key or a value of
            // any other type gives false.
            boolean gettaskallowbool = gettaskallow != null && (gettaskallow instanceof NSNumber) && ((NSNumber) gettaskallow).boolValue();
            String shortversionstring = String.valueOf(obj.get("CFBundleShortVersionString"));
            String version = String.valueOf(obj.get("CFBundleVersion"));
            NSObject bundleURLTypes = obj.get("CFBundleURLTypes");
            List<String> urlSchemeNames = new LinkedList<>();

            // Non-array URL types, and entries that are not dictionaries, are skipped, so an app
            // without schemes gets an empty list.
            if (bundleURLTypes instanceof NSArray) {
                for (NSObject urlType : ((NSArray) bundleURLTypes).getArray()) {
                    if (urlType instanceof NSDictionary) {
                        NSDictionary urlTypeDict = (NSDictionary) urlType;
                        NSObject urlSchemesObj = urlTypeDict.get("CFBundleURLSchemes");
                        if (urlSchemesObj instanceof NSArray) {
                            NSArray urlSchemesArray = (NSArray) urlSchemesObj;
                            for (NSObject urlSchemeObj : urlSchemesArray.getArray()) {
                                // Null entries inside a scheme array are passed over instead of
                                // being cast.
                                if (urlSchemeObj == null)
                                    continue;
                                NSString urlSchemeStringObj = (NSString) urlSchemeObj;
                                String urlScheme = urlSchemeStringObj.getContent();
                                if (urlScheme != null)
                                    urlSchemeNames.add(urlScheme);
                            }
                        }
                    }
                }
            }
            // Argument order here must match the SimulatorApp constructor, which takes the path
            // second and the bundle name sixth.
            SimulatorApp app = new SimulatorApp(bundleID, bundlePath, gettaskallowbool, shortversionstring, urlSchemeNames, bundleName, displayName, executable, version);
            pApps.add(app);
        }

    }
}
