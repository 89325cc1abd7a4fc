package com.torlelin.licenseutil;

/**
 * Where the licensed product runs. A licence counts as on-premise unless its "onPremise" property
 * is false.
 */
public class LicenseState {
  private static final LicenseState instance = new LicenseState();

  public static LicenseState getInstance() {
    return instance;
  }

  public boolean isOnPremise() {
    LicenseProvider license = LicenseManager3.getCurrentLicense();
    // No licence counts as on-premise too. Only "false", in any case, turns it off.
    return license == null || !"false".equalsIgnoreCase(license.getProperties().getProperty("onPremise"));
  }
}
