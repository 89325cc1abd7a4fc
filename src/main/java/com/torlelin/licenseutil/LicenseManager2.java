package com.torlelin.licenseutil;

import com.torlelin.device.DeviceType;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

import net.padlocksoftware.license.LicenseStatus;

/**
 * Answers per feature, device type and language whether the current licence (LicenseManager3)
 * allows it. Without a valid licence nothing is allowed.
 */
public class LicenseManager2 {
  /**
   * One shared instance, created eagerly.
   */
  private static final LicenseManager2 instance = new LicenseManager2();

  public static LicenseManager2 getInstance() {
    return instance;
  }

  private LicenseProvider getLicense() {
    return LicenseManager3.getCurrentLicense();
  }

  /**
   * The features of a valid licence: codes or names in its feature list, plus the platform flags
   * its properties set.
   */
  public Set<LicenseFeature> getFeatures() {
    Set<LicenseFeature> features = EnumSet.noneOf(LicenseFeature.class);
    LicenseProvider license = getLicense();
    // A missing or not valid licence gives an empty set, so every feature check fails.
    if (license == null || license.getStatus() != LicenseStatus.Valid) {
      return features;
    }
    for (String f : license.getFeatures()) {
      for (LicenseFeature feature : LicenseFeature.values()) {
        // An entry matches by name, ignoring case, or by numeric code, after trimming: " android "
        // matches ANDROID. Entries matching nothing are ignored.
        if (feature.name().equalsIgnoreCase(f.trim()) || String.valueOf(feature.getCode()).equals(f.trim())) {
          features.add(feature);
        }
      }
    }
    // Platform flags are added even when the feature list does not name them.
    java.util.Properties props = license.getProperties();
    addIfSet(features, props, "ANDROID", LicenseFeature.ANDROID);
    addIfSet(features, props, "iOS", LicenseFeature.IPHONE);
    addIfSet(features, props, "WP8", LicenseFeature.WINDOWS_PHONE);
    addIfSet(features, props, "BLACKBERRY", LicenseFeature.BLACKBERRY);
    return features;
  }

  private static void addIfSet(Set<LicenseFeature> features, java.util.Properties props, String key, LicenseFeature feature) {
    // Only "true", in any case, sets the flag; a missing or other value leaves it out.
    if ("true".equalsIgnoreCase(props.getProperty(key))) {
      features.add(feature);
    }
  }

  public boolean hasLicense(LicenseFeature feature, String clientId) {
    return getFeatures().contains(feature);
  }

  public boolean checkLicense(LicenseFeature feature, String clientId) {
    return hasLicense(feature, clientId);
  }

  /**
   * A language without a LANG_ feature (such as English) needs only a valid licence.
   */
  public boolean hasFeature(String language, String clientId) {
    LicenseProvider license = getLicense();
    if (license == null || license.getStatus() != LicenseStatus.Valid) {
      return false;
    }
    for (LicenseFeature feature : LicenseFeature.values()) {
      // Locale.ROOT keeps the upper-casing the same under every default locale, so "fr" always
      // looks for LANG_FR.
      if (feature.name().equals("LANG_" + language.toUpperCase(Locale.ROOT))) {
        return getFeatures().contains(feature);
      }
    }
    return true;
  }

  public boolean isFeatureAllowed(String language, String clientId) {
    return hasFeature(language, clientId);
  }

  public void releaseLicense(DeviceType deviceType, String clientId) {
    LicenseProvider license = getLicense();
    if (license != null) {
      license.releaseSeat();
    }
  }

  public boolean isEvaluation() {
    LicenseProvider license = getLicense();
    return license != null && license.isEvaluation();
  }

  public String getVersion() {
    // Needs a current licence; with none this call fails.
    return getLicense().getVersion();
  }

  public String getProductVersion() {
    return getLicense().getProductVersion();
  }
}
