package com.torlelin.licenseutil;

/**
 * The product a licence provider validates for; LicenseNotifier picks its message by it.
 */
public enum LicenseProductType {
  SEETEST, APPIUM
}
