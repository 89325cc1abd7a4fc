/*
 * Holds process-wide mode flags and executable names as public mutable static fields with default
 * values, plus helpers that combine the flags. Other code reads them directly, for example
 * legacyMode when iOS output is built, so a change takes effect for every later reader.
 */
package com.torlelin.application;

import com.torlelin.licenseutil.LicenseManager3;
import com.torlelin.utils.Resources;

public class StudioConfig {
    public static boolean devMode = false;
    public static boolean silk = false;
    public static String pname = "SeeTest";
    public static String seeTestManualExe = "SeeTestManual.exe";
    public static String silkMobileExe = "silkmobile.exe";
    public static String appiumStudioExe = "AppiumStudio.exe";
    public static String appiumStudioEnterpriseExe = "AppiumStudioEnterprise.exe";
    public static String studioExe = "studio.exe";
    public static String studioAdminExe = "studioAdmin.exe";
    public static String macOsAppStubPath = "/Contents/MacOS/JavaApplicationStub";
    public static boolean manualMode = false;
    public static boolean enterpriseMode = false;
    public static boolean debugMode = false;
    public static boolean cloudMode = false;
    public static boolean trialMode = false;
    public static boolean headless = false;
    public static boolean loadTesting = false;
    public static boolean dryRun = false;
    public static boolean automationMode = false;
    public static boolean legacyMode = false;
    public static boolean verbose = false;
    public static boolean autoUpdate = true;
    public static boolean reserved = false;
    public static boolean tmOnlyMode = false;
    public static boolean ready = false;
    public static boolean useNewNames = false;
    public static boolean directLaunch = false;
    public static Integer cachedPid = null;

    public static boolean isManualMode() {
        return manualMode;
    }

    public static boolean isAutomation() {
        return automationMode;
    }

    public static boolean isEnterpriseManual() {
        return manualMode && enterpriseMode;
    }

    /**
     * Standard means none of tmOnlyMode, manual or loadTesting is on; enterprise manual also
     * counts as standard even though manual mode is set.
     */
    public static boolean isStandardMode() {
        return (!tmOnlyMode && !isManualMode() && !loadTesting) || isEnterpriseManual();
    }

    /**
     * Checked in priority order: tmOnlyMode wins over loadTesting, which wins over manualMode, and
     * automation or silk give empty text. Example: manualMode and loadTesting both true give the
     * tmLoad.text string.
     */
    public static String getModeText() {
        if (tmOnlyMode) {
            return Resources.getString("tmOnly.text");
        } else if (loadTesting) {
            return Resources.getString("tmLoad.text");
        } else if (manualMode) {
            return Resources.getString("tmManual.text");
        } else if (automationMode || silk) {
            return "";
        } else {
            return Resources.getString("tmAutomation.text");
        }
    }

    /**
     * Read from the current license on every call, not cached here.
     */
    public static String getVersion() {
        return LicenseManager3.getCurrentLicense().getProductVersion();
    }

}
