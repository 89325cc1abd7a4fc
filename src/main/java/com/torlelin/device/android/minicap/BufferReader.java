/*
 * Reads screenshot data from a minicap stream. readList fails by default, logging fatally and
 * throwing IOException, so only implementations that override it, such as MinicapJpegReader,
 * support lists.
 */
package com.torlelin.device.android.minicap;

import java.io.DataInputStream;
import java.io.IOException;

import org.apache.commons.lang3.tuple.Pair;

interface BufferReader {
	Pair<JpegScreenshot, Long> readDat(DataInputStream dis) throws IOException;

	default Pair<JpegScreenshot, Long> readList(DataInputStream dis) throws IOException {
		final String msg = "You should not call the default implementation of interface IBufferReader";
		MinicapClient.log.fatal(msg);
		throw new IOException(msg);
	}
}
