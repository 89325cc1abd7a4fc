/*
 * Exchanges one message over a pair of data streams, using a HeaderReader for the reply, and
 * returns a boolean.
 */
package com.torlelin.device.android.minicap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

interface MessageExchanger {
	boolean exchange(DataOutputStream dos, DataInputStream dis, HeaderReader headerReader) throws IOException;
}
