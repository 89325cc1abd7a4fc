package com.torlelin.imagestudio.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.settings.ProductSettings;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AppConfigurationTest {

  @Test
  void settingsAreStoredReloadedAndOverridden(@TempDir Path tmp) throws Exception {
    // Only tmpdir is redirected here; the app.properties file is read from
    // ProductSettings.getConfigFile().
    System.setProperty("java.io.tmpdir", tmp.toString());
    AppConfiguration.init("studiotest");
    AppConfiguration config = AppConfiguration.getInstance();
    File propFile = new File(ProductSettings.getConfigFile(), "app.properties");

    // setProperty writes through to app.properties at once; the file is read back straight after.
    config.setProperty("manager.url", "http://127.0.0.1:8090");
    assertEquals("http://127.0.0.1:8090", config.getProperty("manager.url"));
    Properties stored = new Properties();
    try (FileReader reader = new FileReader(propFile)) {
      stored.load(reader);
    }
    assertEquals("http://127.0.0.1:8090", stored.getProperty("manager.url"));

    // an edit of app.properties while the program runs is picked up by the reader thread
    stored.setProperty("commandTimeOut", "42");
    // The whole file is rewritten, with the earlier manager.url kept, as an outside edit would do.
    try (FileWriter writer = new FileWriter(propFile)) {
      stored.store(writer, null);
    }
    // The reload happens on another thread, so this polls every 100 ms for up to 5 seconds.
    long end = System.currentTimeMillis() + 5000;
    while (!"42".equals(config.getValue("commandTimeOut")) && System.currentTimeMillis() < end) {
      Thread.sleep(100);
    }
    assertEquals("42", config.getValue("commandTimeOut"));

    // An override wins over the value 42 read from the file.
    config.setOverride("commandTimeOut", "7");
    assertEquals("7", config.getValue("commandTimeOut"));
    // a removal wins over a later override of the same key
    config.setOverride("commandTimeOut", null);
    config.setOverride("commandTimeOut", "8");
    assertNull(config.getValue("commandTimeOut"));
    // The removal lives only in the overrides: the file still holds commandTimeOut.
    assertTrue(config.loadProperties(false).containsKey("commandTimeOut"));
  }
}
