/*
 * Checks a studio version against a fixed table mapping its major.minor to the cloud server
 * versions it accepts, and reports mismatches to the user. Versions are cut to major.minor before
 * lookup and compared numerically through VersionRange. isCompatible answers true when it cannot
 * decide: a studio version missing from the table, or any exception while parsing.
 */
package com.torlelin.image.agent.cloud2;

import com.torlelin.application.StudioConfig;
import com.torlelin.logging.Log4jConfigurator;
import com.torlelin.utils.Reporter;

import java.util.HashMap;

import org.apache.log4j.Logger;

public class VersionCompatibility {

    static Logger log = Log4jConfigurator.getLogger(VersionCompatibility.class);
    /**
     * Studio major.minor to the accepted cloud server range; a one-argument range has no upper
     * bound.
     */
    private static HashMap<String, VersionRange> compatibilityTable = new HashMap<>();

    static {
        compatibilityTable.put("7.2", new VersionRange("3.2", "3.2"));
        compatibilityTable.put("7.3", new VersionRange("3.3"));
        compatibilityTable.put("7.4", new VersionRange("3.4"));
        compatibilityTable.put("7.5", new VersionRange("3.4"));
        compatibilityTable.put("7.6", new VersionRange("3.4"));
        compatibilityTable.put("7.7", new VersionRange("3.4"));
        compatibilityTable.put("7.8", new VersionRange("7.8"));
        compatibilityTable.put("7.9", new VersionRange("7.8"));
    }

    /**
     * Picks the advice by table entry: none asks the user to update, an open range gives the
     * minimum, and a closed one gives both bounds. A version without a dot throws here, since this
     * method has no catch.
     */
    public static void reportIncompatibility(String studioVersion, String cloudServerVersion) {
        String majorMinorStudioVersion = toMajorMinor(studioVersion);
        String mismatchMessage = buildMismatchMessage(studioVersion, cloudServerVersion);
        VersionRange versionRange = compatibilityTable.get(majorMinorStudioVersion);
        String compatibilitySummary;
        if (versionRange == null) {
            compatibilitySummary = mismatchMessage + "Please update SeeTest to a compatible version";
        } else if (versionRange.getMaxVersion() == null) {
            compatibilitySummary = mismatchMessage + "Cloud Server version should be at least: " + versionRange.getMinVersion();
        } else {
            compatibilitySummary = mismatchMessage + "Cloud Server version should be between: " + versionRange.getMinVersion() +
                    " and " + versionRange.getMaxVersion();
        }
        String title = "Version Compatibility";
        Reporter.reportError(compatibilitySummary, title);
    }

    /**
     * Ends with a line separator so the caller's advice starts on its own line.
     */
    private static String buildMismatchMessage(String studioVersion, String cloudServerVersion) {
        return "Cloud Server version is not compatible." + System.getProperty("line.separator") +
                StudioConfig.pname + " version: " + studioVersion +
                " Cloud Server version: " + cloudServerVersion + System.getProperty("line.separator");
    }

    /**
     * Example: studio 7.9.3 becomes 7.9, whose range starts at 7.8 (708). Cloud 7.10.0 becomes
     * 7.10 (710), and 710 is at least 708, so the result is true where a string comparison would
     * fail.
     */
    public static boolean isCompatible(String studioVersion, String cloudServerVersion) {
        try {
            String studioMajorMinor = toMajorMinor(studioVersion);
            String cloudMajorMinor = toMajorMinor(cloudServerVersion);
            VersionRange versionRange = compatibilityTable.get(studioMajorMinor);
            if (versionRange == null) {
                return true;
            }
            return versionRange.isCompatibleWith(cloudMajorMinor);
        } catch (Exception e) {
            log.warn("Cannot check version compatibility");
            return true;
        }
    }

    public static boolean isWithinRange(String version, String minVersion, String maxVersion) {
        return new VersionRange(minVersion, maxVersion).isCompatibleWith(version);
    }

    /**
     * Keeps the first two dot-separated parts, trimmed, and drops any further parts. Fewer than
     * two parts throw ArrayIndexOutOfBoundsException.
     */
    private static String toMajorMinor(String version) {
        String[] v = version.split("\\.");
        String major = v[0].trim();
        String minor = v[1].trim();
        return major + "." + minor;
    }
}
