/*
 * Checked exception for a malformed usbmux packet or an unexpected message or result code.
 */
package com.torlelin.device.ios.usbmux;

public class MuxProtocolException extends Exception {
	private static final long serialVersionUID = 696584657583794090L;

	public MuxProtocolException(String msg) {
        super(msg);
    }

    public MuxProtocolException() {
        super();
    }
}
