/*
 * Reads a message header into a screenshot, a long and an ErrorCode, handing data reading to a
 * BufferReader.
 */
package com.torlelin.device.android.minicap;

import java.io.DataInputStream;

import org.apache.commons.lang3.tuple.Triple;

interface HeaderReader {
	Triple<JpegScreenshot, Long, ErrorCode> readHeader(DataInputStream dis, BufferReader dataReader);

	boolean isValid(DataInputStream dis);
}
