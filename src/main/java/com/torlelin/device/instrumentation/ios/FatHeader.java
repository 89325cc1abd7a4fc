/*
 * Parses the fat header at file offset 0: the magic, the architecture count, then that many
 * FatArchEntry records read back to back. After that it builds one MachObject per record. The
 * MachObjects go straight into the owning FatBinary's machObjects list.
 */
package com.torlelin.device.instrumentation.ios;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class FatHeader {
	int magic;
	int archCount;
	List<FatArchEntry> archs;
	final FatBinary fatBinary;

	FatHeader(FatBinary fatBinary) throws IOException {
		this.fatBinary = fatBinary;
		readHeader();
	}

	private void readHeader() throws IOException {
		fatBinary.file.seek(0);
		magic = MachOReader.readInt(fatBinary.file, fatBinary.byteOrder);
		archCount = MachOReader.readInt(fatBinary.file, fatBinary.byteOrder);
		// A negative archCount makes the ArrayList constructor throw IllegalArgumentException
		// before any record is read.
		archs = new ArrayList<FatArchEntry>(archCount);
		fatBinary.machObjects = new ArrayList<MachObject>(archCount);
		for (int i = 0; i < archCount; i++) {
			FatArchEntry arch = new FatArchEntry(fatBinary);
			arch.read();
			archs.add(arch);
		}
		// Images are built only after the whole table is read, because each MachObject seeks to
		// its own offset, which would break the sequential read of the remaining records.
		for (FatArchEntry arch : archs) {
			fatBinary.machObjects.add(new MachObject(fatBinary.file, arch));
		}
	}
}
