/*
 * Minicap message types, each sent as one ASCII byte: requests use uppercase letters and responses
 * lowercase. nameOf truncates its argument to a byte and returns the matching constant's name, or
 * the character in single quotes when none matches. So 'J' gives "MSG_REQUEST_GET_JPEG" and 'z'
 * gives "'z'".
 */
package com.torlelin.device.android.minicap;

enum MessageType {
    MSG_REQUEST_GET_JPEG('J'),
    MSG_REQUEST_GET_BANNER('B'),
    MSG_REQUEST_SET_QUALITY('Q'),
    MSG_REQUEST_SET_SCALE('S'),
    MSG_REQUEST_MONITOR_ORIENTATION('M'),
    MSG_REQUEST_GET_PID('I'),
    MSG_REQUEST_TRACE_CONTROL('T'),
    MSG_REQUEST_STOP('X'),
    MSG_RESPONSE_STATUS('r'),
    MSG_RESPONSE_DATA('d'),
    MSG_RESPONSE_LIST_START('s'),
    MSG_RESPONSE_LIST_NODE_DATA('l'),
    MSG_RESPONSE_LIST_END('e');

    private byte type;

    private MessageType(char msgType) {
        this.type = (byte) msgType;
    }

    public byte getType() {
        return type;
    }

    public static String nameOf(final int msgType) {
        final byte msg = (byte) msgType;
        for (MessageType mt : values())
            if (msg == mt.getType())
                return mt.name();
        return "\'" + (char) msgType + '\'';
    }
}
