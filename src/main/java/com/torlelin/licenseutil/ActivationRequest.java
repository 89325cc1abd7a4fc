package com.torlelin.licenseutil;

/**
 * Told by a licence provider each time its licence is loaded again.
 */
public interface ActivationRequest {
  /**
   * Called after every reload, with the provider that loaded it.
   */
  void licenseChanged(LicenseProvider license);
}
