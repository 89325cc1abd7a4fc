/*
 * Command codes sent to the device, each stored as one byte; SCREEN_ACK's '=' is 61.
 */
package com.torlelin.device.ios;

enum MessageType {
	SCREEN_ACK('='),
	
	MODIFY_REFRESH_PERIOD('/'),
	
	MODIFY_QUALITY('%');
	
	private MessageType(char code) {
		this.code = (byte)code;
	}
	
	public byte getCode() {
		return this.code;
	}
	
	private byte code;
}
