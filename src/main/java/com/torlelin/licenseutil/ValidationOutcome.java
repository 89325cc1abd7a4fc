/*
 * Result of validateLicense: continue, show the license dialog, or exit.
 */
package com.torlelin.licenseutil;

public enum ValidationOutcome {
  OK, SHOW_DIALOG, EXIT
};
