/*
 * Single-byte message codes, each an ASCII character cast to a byte: request codes use '1' to '4',
 * response codes '6' to '9', 'A' and 'B'.
 */
package com.torlelin.image.agent;

public enum AgentMessageType {
	MSG_REQUEST_VERSION((byte) '1'), MSG_REQUEST_SCREEN_DATA((byte) '2'), MSG_REQUEST_STATE_INFO((byte) '3'), MSG_REQUEST_STOP((byte) '4'),

	MSG_RESPONSE_STATE_INFO((byte) '6'), MSG_RESPONSE_ERROR((byte) '7'), MSG_RESPONSE_SCREEN_DATA((byte) '8'), MSG_RESPONSE_VERSION(
			(byte) '9'), MSG_RESPONSE_CUT_OFF_SCREENS((byte) 'A'), MSG_RESPONSE_STOP_RECEIVED((byte) 'B');

	private byte code;

	private AgentMessageType(byte code) {
		this.code = code;
	}

	public byte getCode() {
		return code;
	}
}
