/*
 * Contract for a license source. It covers validation and reloading (validateLicense,
 * reloadLicense, replaceLicense, refresh, reset), type flags such as evaluation, temporary,
 * node-locked, floating, concurrent and offline, holder data and feature lists, restriction
 * checks, and ActivationRequest listeners. Note that getOperationCount changes state on every call
 * rather than only reading it.
 */
package com.torlelin.licenseutil;

import java.io.File;
import java.util.Properties;

import net.padlocksoftware.license.LicenseStatus;

public interface LicenseProvider {

  boolean isEvaluation();

  int getVersionNumber();

  boolean isFloatingLicense();

  Properties getProperties();

  String getErrorMessage();

  ValidationOutcome validateLicense(boolean show);

  boolean isTemporary();

  LicenseStatus getStatus();

  long getTimeRemaining();

  String getLicenseType();

  void reloadLicense();
  
  boolean isNodeLocked();

  boolean isConcurrent();

  boolean isOffline();

  void replaceLicense(File licenseFile);

  void addListener(ActivationRequest m);

  void setUseFloating(boolean useFloating);

  String getLicenseServer();
  
  void refresh();

  void close();

  String getVersion();

  LicenseProductType getValidator();

  String getHostId();

  String getUser();

  String [] getFeatures();

  long getMaxUsers();

  void reset(); 

  String getProductVersion();

  boolean isFullLicense();

  boolean isRestricted();

  boolean isFeatureLocked();

  boolean isObjectSpyBlocked();

  boolean isOcrLicensed();

  void releaseSeat();

  /**
   * Counts one more operation and returns the count so far.
   */
  int getOperationCount();
}
