/*
 * Reads the per-bundle dump settings file ios_dump.properties from the product configuration
 * location. If the file does not exist yet, it is created with one default entry mapping the
 * mobilesafari bundle id to a settings key name, and that entry is returned.
 */
package com.torlelin.device.ios.xcautomation;

import com.torlelin.settings.ProductSettings;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;

public class DumpPropertiesStore {
    private static Logger _log = Logger.getLogger(DumpPropertiesStore.class);

    public static File getPropertiesFile() {
        // The value of getConfigFile is used as the parent directory of this file.
        return new File(ProductSettings.getConfigFile(), "ios_dump.properties");
    }

    /**
     * An existing file that cannot be read raises a RuntimeException. A missing file is created
     * with defaults; if that creation fails, a warning is logged and an empty Properties is
     * returned.
     */
    public static Properties loadProperties() {
        File f = getPropertiesFile();
        if (f.exists()) {
            final Properties props = new Properties();
            try (FileReader reader = new FileReader(f)) {
                props.load(reader);
                return props;
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        } else {
            try {
                return createDefaultProperties(f);
            } catch (IOException ex) {
                _log.warn("Failed to create " + f.getName() + " with exception: " + ex);
                return new Properties();
            }
        }
    }

    private static Properties createDefaultProperties(File f) throws IOException {
        // The return value of createNewFile is not checked; saveProperties then opens the file
        // again and overwrites it.
        f.createNewFile();
        final Properties props = new Properties();
        props.setProperty("com.apple.mobilesafari", "ios.non-instrumented.dump.node-based.bundle".toString());
        saveProperties(props);
        return props;
    }

    /**
     * Being static synchronized, this locks on the class, so concurrent saves are serialized;
     * loading takes no lock.
     */
    private static synchronized void saveProperties(Properties props) throws IOException {
        File f = getPropertiesFile();
        try (FileWriter writer = new FileWriter(f)) {
            props.store(writer, null);
        }
    }

}
