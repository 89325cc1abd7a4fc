// Stand-in for the padlock licensing library (net.padlocksoftware.license), which no registry serves.
package net.padlocksoftware.license;

/** Outcome of validating a licence file. */
public enum LicenseStatus {
  Valid, Expired, Invalid
}
