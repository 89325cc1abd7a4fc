package com.torlelin.licenseutil;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LicenseManager2Test {

  @Test
  void withoutAValidatedLicenceNoDeviceFeatureOrLanguageIsGranted() {
    // The instance is shared across the JVM. This test expects it while no licence has been
    // validated, so every check denies.
    LicenseManager2 manager = LicenseManager3.getInstance();
    assertFalse(manager.checkLicense(LicenseFeature.ANDROID, "clientID:General:UI"));
    assertFalse(manager.hasLicense(LicenseFeature.IPHONE, "project"));
    assertFalse(manager.isFeatureAllowed("German", "clientID:General:UI"));
    assertFalse(manager.hasFeature("English", "clientID:General:UI"));
    assertTrue(manager.getFeatures().isEmpty());
    assertFalse(manager.isEvaluation());
    assertTrue(LicenseState.getInstance().isOnPremise());
  }
}
