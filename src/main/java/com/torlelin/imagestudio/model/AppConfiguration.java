/*
 * Holds the process-wide settings object built on ProductSettings. init stores the product name,
 * sets the inherited PRODUCT_NAME and configFile, and installs a new AppConfiguration as the
 * shared instance; getInstance later casts that instance back. Reads go through getSetting, which
 * lays the in-memory overrides over the stored properties, then drops every key in removedKeys,
 * then looks the key up. Typed getters hand that raw string to a ProjectProperty to validate and
 * convert. init must run before getInstance or any read.
 */
package com.torlelin.imagestudio.model;

import com.torlelin.settings.DeviceSettings;
import com.torlelin.settings.ProductSettings;
import com.torlelin.utils.Platform2;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Properties;

public class AppConfiguration extends ProductSettings {
  
  /**
   * Default product name; init replaces it before PRODUCT_NAME is derived from it.
   */
  private static String productName = "seetest";
  
  /**
   * Values laid over the stored properties on each read; null until the first setOverride call
   * creates it.
   */
  protected Properties overrides = null;
  /**
   * Keys hidden from reads. Removal runs after overrides are applied, so a key listed here stays
   * absent even if it also has an override.
   */
  protected ArrayList<String> removedKeys = null;
  
  /**
   * Order matters: productName is stored first so getProductName2 returns the new name for
   * PRODUCT_NAME, and both statics are set before the instance is built. Class-level
   * synchronization keeps concurrent init calls from interleaving.
   */
  private synchronized static void initialize(String productName) {
    AppConfiguration.productName = productName;
    
    PRODUCT_NAME = getProductName2();
    configFile = getDataDir();
    
    setInstance(new AppConfiguration());
  }
  
  /**
   * Throws IllegalStateException when no instance has been installed yet.
   */
  public static AppConfiguration getInstance() {
    ProductSettings instance = ProductSettings.getInstance();
    if (instance == null) {
      throw new IllegalStateException(
          "EngineConfiguration was not initialized properly. Need to call initWithProgDirName() in main().");
    }
    return (AppConfiguration) instance;
  }
  
  public static String getProductName2() {
    return productName;
  }
  
  public static void init(String productName) {
    initialize(productName);
  }
  
  /**
   * Searches for app.properties in the config directory first, then in the application base
   * directory. With neither present it returns an empty Properties. Any read failure is rethrown
   * as a RuntimeException.
   */
  public Properties loadProperties(boolean withOverrides) {
    File configDir = getConfigFile();
    File propFile = new File(configDir, "app.properties");
    if (!propFile.exists()) {
      propFile = new File(getApplicationBaseDir(), "app.properties");
    }
    if (propFile.exists()) {
      Properties props = new Properties();
      try (FileReader reader = new FileReader(propFile)) {
        props.load(reader);
        // With withOverrides false, the file contents are returned untouched.
        if (withOverrides) {
          if (overrides != null) {
            props.putAll(overrides);
          }
          if (removedKeys != null) {
            for (String removedKey : removedKeys) {
              props.remove(removedKey);
            }
          }
        }
        return props;
      } catch (Exception ex) {
        throw new RuntimeException(ex);
      }
    } else {
      return new Properties();
    }
  }
  
  @Override
  public String getSetting(String key) {
    // Overrides and removals are reapplied on every call, so a setOverride made earlier is seen by
    // the next read.
    Properties props = getProperties();
    if (overrides != null) {
      props.putAll(overrides);
    }
    if (removedKeys != null) {
      for (String removedKey : removedKeys) {
        props.remove(removedKey);
      }
    }
    return props.getProperty(key);
  }

  public String getProperty(String key) {
    return getSetting(key);
  }
  
  /**
   * validate only logs a warning, so an invalid value is still stored.
   */
  public void setProperty(ProjectProperty property, String stringValue) {
    property.validate(stringValue, true);
    setSetting(property.toString(), stringValue);
  }
  
  /**
   * This overload and setValue store without any validation.
   */
  public void setProperty(String key, String value) {
    setSetting(key, value);
  }

  public void setValue(String key, String value) {
    setSetting(key, value);
  }

  public String getValue(String key) {
    return getSetting(key);
  }

  /**
   * Absolute path of the same config location that loadProperties searches first.
   */
  public static String getWorkingDir() {
    return getConfigFile().getAbsolutePath();
  }

  public String getOfflineHelpUrl(String token) {
    return getDocUrl(token);
  }

  /**
   * The raw value, null when unset, goes to the property, which substitutes its default for null.
   */
  public String getString(ProjectProperty property) {
    return property.getStringValue(getSetting(property.toString()));
  }
  
  public boolean getBoolean(ProjectProperty property) {
    return property.getBooleanValue(getSetting(property.toString()));
  }
  
  public Integer getInteger(ProjectProperty property) {
    return property.getIntValue(getSetting(property.toString()));
  }
  
  /**
   * Builds <base>/bin/adb/adb.exe when Platform2.isNotOsx() is true, and <base>/bin/adb/adb
   * otherwise.
   */
  public String getAdbPath() {
    File binDir = new File(getApplicationBaseDir(), "bin");
    File platformToolsDir = new File(binDir, "adb");
    String adbPath;
    if (Platform2.isNotOsx()) {
      adbPath = new File(platformToolsDir, "adb.exe").getAbsolutePath();
    } else {
      adbPath = new File(platformToolsDir, "adb").getAbsolutePath();
    }
    return adbPath;
  }

  /**
   * A null value marks the key removed instead of storing it. Once a key is in removedKeys, a
   * later non-null value for it stays hidden, because removal runs last. Repeated keys may pile up
   * in the list; removing an absent key does nothing.
   */
  public void setOverride(String key, String value) {
    if (overrides == null) {
      overrides = new Properties();
    }
    if (value != null) {
      overrides.setProperty(key, value);
    } else {
      if (removedKeys == null) {
        removedKeys = new ArrayList<>();
      }      
      removedKeys.add(key);
    }
  }

  /**
   * Each call returns a new CaptureSettings bound to this configuration, so its flags are read
   * live.
   */
  @Override
  public DeviceSettings getDeviceSettings() {
    return new CaptureSettings(this);
  }

}
