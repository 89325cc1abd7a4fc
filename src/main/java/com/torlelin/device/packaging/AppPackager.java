/*
 * Copies a file into the APK directory as name.1.cod and writes name.1.properties beside it,
 * holding the app name and the BB device type.
 */
package com.torlelin.device.packaging;

import com.torlelin.device.DeviceType;
import com.torlelin.device.DeviceUtils;
import com.torlelin.imagestudio.model.FileUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;

public class AppPackager {
    public static boolean packageFile(File src) throws IOException {
        String fileName = src.getName();
        // The name is everything before the last dot, so app.cod gives app. A name with no dot
        // makes lastIndexOf return -1, and substring then throws.
        String name = fileName.substring(0, fileName.lastIndexOf("."));

        int version = 1;
        File binFile = new File(DeviceUtils.getApkDirectory(), name + "." + version + ".cod");
        File propertiesFile = new File(binFile.getParentFile(), name + "." + version + ".properties");
        // Creating a properties File
        Properties properties = new Properties();
        properties.setProperty("appName", name);
        properties.setProperty("type", DeviceType.BB.toString());
        propertiesFile.getParentFile().mkdirs();
        FileWriter fileWriter = new FileWriter(propertiesFile);
        properties.store(fileWriter, null);
        fileWriter.close();

        // copy the cod file
        FileUtils.copyFile(src, binFile);
        // Returns true whenever it completes; failures come out as IOException.
        return true;
    }
}
