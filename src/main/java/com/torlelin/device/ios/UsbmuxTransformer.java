/*
 * Maps one usbmux port to another for callers that redirect connections.
 */
package com.torlelin.device.ios;

import com.torlelin.device.ios.usbmux.Port;

public interface UsbmuxTransformer {
	Port transform(Port src);
}
