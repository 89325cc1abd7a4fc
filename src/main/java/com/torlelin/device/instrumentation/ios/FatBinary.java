/*
 * Holds the open file and byte order of a fat binary. Constructing it runs FatHeader, which reads
 * the architecture table and fills machObjects, so getMachObjects has a result once the
 * constructor returns.
 */
package com.torlelin.device.instrumentation.ios;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteOrder;
import java.util.List;

class FatBinary {
	RandomAccessFile file;
	ByteOrder byteOrder;
	private FatHeader header;
	List<MachObject> machObjects;

	FatBinary(RandomAccessFile file, ByteOrder byteOrder) throws IOException {
		this.file = file;
		this.byteOrder = byteOrder;
		header = new FatHeader(this);
	}

	public List<MachObject> getMachObjects() {
		return machObjects;
	}
}
