package com.torlelin.device;

/**
 * Maps each location-provider mode to its provider string, which value returns. HIGH_ACCURACY
 * joins gps and network with a comma, and NO_LOCATION_SERVICES uses a quoted single space.
 */
public enum LocationProvider {
   GPS("gps"),
   NETWORK("network"),
   HIGH_ACCURACY("gps,network"),
   NO_LOCATION_SERVICES("\' \'");

   private final String providerName;

   LocationProvider(String providerName) {
      this.providerName = providerName;
   }

   public String value() {
      return this.providerName;
   }
}
