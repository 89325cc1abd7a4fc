/*
 * Interface for querying a loaded license: status, properties, remaining time, expiry and
 * evaluation flags, version, key, error text, plus close().
 */
package com.torlelin.licenseutil;

import java.util.Properties;

import net.padlocksoftware.license.LicenseStatus;

public interface LicenseInfo {

  void close();

  boolean isLicenseFileLoaded();

  Properties getProperties();

  long getTimeRemaining();

  boolean isExpired();

  boolean isEvaluation();
  
  int getVersionNumber();

  LicenseStatus getStatus();
  
  String getLicenseKey();

  String getErrorMessage();

}
