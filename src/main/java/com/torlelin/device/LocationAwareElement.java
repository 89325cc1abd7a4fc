/*
 * Element contract for attaching a GeoLocation listener and clearing the element's stored
 * location.
 */
package com.torlelin.device;

import com.torlelin.utils.GeoLocation;

public interface LocationAwareElement extends DeviceMarker {
   void setLocationListener(GeoLocation geoLocation);

   void clearLocation();
}
