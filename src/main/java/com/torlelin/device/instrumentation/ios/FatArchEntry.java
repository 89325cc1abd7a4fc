/*
 * Reads one fat-file architecture record of five 32-bit values, in the fat file's byte order, from
 * the shared file's current position. The offset field is where that architecture's Mach-O image
 * starts in the file.
 */
package com.torlelin.device.instrumentation.ios;

import java.io.IOException;

class FatArchEntry {
	int cpuType;
	int cpuSubtype;
	int offset;
	int size;
	int align;
	final FatBinary fatBinary;

	FatArchEntry(FatBinary fatBinary) {
		this.fatBinary = fatBinary;
	}

	final void read() throws IOException {
		cpuType = MachOReader.readInt(fatBinary.file, fatBinary.byteOrder);
		cpuSubtype = MachOReader.readInt(fatBinary.file, fatBinary.byteOrder);
		offset = MachOReader.readInt(fatBinary.file, fatBinary.byteOrder);
		size = MachOReader.readInt(fatBinary.file, fatBinary.byteOrder);
		align = MachOReader.readInt(fatBinary.file, fatBinary.byteOrder);
	}
}
