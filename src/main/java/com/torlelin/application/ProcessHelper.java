package com.torlelin.application;

import com.torlelin.imagestudio.model.AppConfiguration;
import com.torlelin.utils.Platform2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class ProcessHelper {

    /**
     * Checks whether a process is running by listing the processes
     * (tasklist on Windows, ps through /bin/sh on macOS).
     *
     * @param proccessName - name of the process we want to check
     * @param caseSensitive - when false, the listed lines are lower-cased before matching
     * @return true if the process is running, false otherwise.
     * @throws IOException if the process listing could not be run
     */
    public static boolean isProcessRunning(String proccessName, boolean caseSensitive) throws IOException {

        // The Windows listing needs no arguments; every running image name appears in tasklist's
        // output, so matching is done line by line below.
        String[] windowsCommand = { System.getenv("windir") + "\\system32\\" + "tasklist.exe" };
        // the name is single-quoted so the shell takes it literally
        String[] linuxCommand = {"/bin/sh", "-c", "ps aux | grep '" + String.valueOf(proccessName).replace("'", "'\\''") + "'" };

        String[] command = Platform2.isOsx() ? linuxCommand : windowsCommand;

        String line;
        boolean pidInfo = false;

        if (Platform2.isOsx()) {
            // On macOS the requested name is replaced, so the check matches any bundled Java app
            // stub rather than the given name.
            proccessName = "JavaApplicationStub";
        }
        try {
            Process process = Runtime.getRuntime().exec(command);
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            // Reading stops at the first matching line; a null name with an empty listing yields
            // false.
            while ((line = reader.readLine()) != null && !pidInfo) {
                // Only the listed line is lower-cased, so the caller must pass an already
                // lower-case name for case-insensitive matching to work.
                if (!caseSensitive) {
                    line = line.toLowerCase();
                }
                pidInfo = line.contains(proccessName);
            }

        } catch (IOException e) {
            System.err.println("Tried to check whether " + proccessName + " is running and failed to run the shell script.");
            e.printStackTrace();
            throw e;
        }
        return pidInfo;
    }

    public static String getDefaultAppBundleName() {
        return getAppBundleName(false);
    }

    public static String getAppBundleName(Boolean isAdminMode) {
        if (Platform2.isOsx()) {
            try {
                // Product names are compared lower-cased; any unknown name or failure to read it
                // falls back to the automation bundle.
                return switch (AppConfiguration.getProductName2().toLowerCase()) {
                    case "silkmobile" -> "SilkMobile.app";
                    case "seetestmanual" -> "SeeTestManual.app";
                    case "appiumstudio" -> "AppiumStudio.app";
                    case "appiumstudioenterprise" -> "AppiumStudioEnterprise.app";
                    default -> "SeeTestAutomation.app";
                };
            } catch (Exception e) {
                return "SeeTestAutomation.app";
            }
        }

        try {
            return switch (AppConfiguration.getProductName2().toLowerCase()) {
                case "silkmobile" -> StudioConfig.silkMobileExe;
                case "seetestmanual" -> StudioConfig.seeTestManualExe;
                case "appiumstudio" -> StudioConfig.appiumStudioExe;
                case "appiumstudioenterprise" -> StudioConfig.appiumStudioEnterpriseExe;
                // The admin executable is chosen only for the default product; named products
                // ignore isAdminMode.
                default -> isAdminMode ? StudioConfig.studioAdminExe : StudioConfig.studioExe;
            };
        } catch (Exception e) {
            return StudioConfig.studioExe;
        }
    }
}
