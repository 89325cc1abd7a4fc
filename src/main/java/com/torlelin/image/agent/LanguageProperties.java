package com.torlelin.image.agent;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Element name translations for a language: a properties file that maps the names used in tests
 * to the names shown on the device.
 */
public class LanguageProperties {
    private final Properties translations = new Properties();

    public void loadPropertiesFile(String filePath) throws IOException {
        // Reads into a fresh set first, so a failed read leaves the current translations
        // unchanged.
        Properties loaded = new Properties();
        // Read as UTF-8 through a Reader, not the ISO-8859-1 that Properties.load uses for byte
        // streams, so non-Latin names load as written.
        try (Reader reader = new InputStreamReader(new FileInputStream(filePath), StandardCharsets.UTF_8)) {
            loaded.load(reader);
        }
        translations.clear();
        translations.putAll(loaded);
    }

    public void load(LanguageProperties other) {
        translations.clear();
        translations.putAll(other.translations);
    }

    public boolean hasTranslation(String name) {
        // A null name has no translation; Properties would throw on a null key.
        return name != null && translations.containsKey(name);
    }

    public String translate(String name) {
        // Names without a translation pass through unchanged.
        return hasTranslation(name) ? translations.getProperty(name) : name;
    }
}
