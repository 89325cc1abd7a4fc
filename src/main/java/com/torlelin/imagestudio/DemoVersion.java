/*
 * Tracks which license version the demo files in the APK directory were last prepared for, using a
 * .version properties file there. needsUpdate compares that file's version entry with the current
 * license version. writeVersionFile records the current version, so after it runs needsUpdate
 * returns false for as long as the license version stays the same.
 */
package com.torlelin.imagestudio;

import com.torlelin.device.DeviceUtils;
import com.torlelin.licenseutil.LicenseManager3;

import java.io.File;
import java.io.FileReader;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class DemoVersion
{
    private static Logger _log = Logger.getLogger(DemoVersion.class);

    /**
     * Returns false only when the file exists, loads, and its version equals a non-null installed
     * version; a missing file, a missing key, a null license version or any read error all give
     * true.
     */
    public static boolean needsUpdate()
    {
        File f = getVersionFile();
        String installedVersion = LicenseManager3.getCurrentLicense().getVersion();
        if (!f.exists())
            return true;

        Properties prop = new Properties();
        try
        {
            FileReader reader = new FileReader(f);
            try
            {
                prop.load(reader);
            }
            finally
            {
                reader.close();
            }
            String version = prop.getProperty("version");
            _log.debug("Version in file: " + version + " Version installed: " + installedVersion);
            if (installedVersion == null || version == null
                    || !installedVersion.equals(version))
                return true;
            return false;
        }
        catch (Exception e)
        {
            //if error occurs while checking version, return true
            _log.error("Error: Can't compare demo application versions", e);
        }

        return true;
    }

    public static void writeVersionFile()
    {
        File f = getVersionFile();
        String version = LicenseManager3.getCurrentLicense().getVersion();
        try
        {
            f.getParentFile().mkdirs();
            // Any earlier file is removed before the new one is written; a null license version is
            // written as the text null.
            f.delete();
            f.createNewFile();
            FileUtils.writeStringToFile(f, "version=" + version);
        }
        catch (Exception e)
        {
            _log.error("Faild to update version file");
        }
    }

    public static File getVersionFile()
    {
        return new File(DeviceUtils.getApkDirectory(), ".version");
    }
}
