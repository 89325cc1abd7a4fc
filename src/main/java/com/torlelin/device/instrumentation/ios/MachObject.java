/*
 * Represents one Mach-O image inside the shared file, either at a given position or at a fat
 * architecture's offset. Construction fixes byteOrder and format, then runs MachHeader.read. That
 * read relies on the file position sitting at the image's magic and on both fields being set. The
 * header parse fills uuidCommand when a UUID command is present.
 */
package com.torlelin.device.instrumentation.ios;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class MachObject {
	RandomAccessFile file;
	MachBitness format;
	ByteOrder byteOrder;
	private MachHeader header;

	private FatArchEntry fatArch;
	private int pos;
	LoadCommand uuidCommand = null;

	MachObject(RandomAccessFile file, int pos, ByteOrder byteOrder, MachBitness format) throws IOException {
		this.file = file;
		this.pos = pos;
		this.file.seek(pos);
		// With both values given, as MachOReader always passes them, no detection is done and the
		// header reads from pos.
		if (byteOrder == null || format == null) {
			this.byteOrder = detectByteOrder(pos);
		} else {
			this.byteOrder = byteOrder;
			this.format = format;
		}
		this.header = new MachHeader(this);
		header.read();
	}

	MachObject(RandomAccessFile file, FatArchEntry fatArch) throws IOException {
		this.file = file;
		this.fatArch = fatArch;
		this.file.seek(fatArch.offset);
		byteOrder = this.detectByteOrder(fatArch.offset);
		// detectByteOrder consumed the four magic bytes, so this seek is needed because the header
		// reads the magic itself.
		this.file.seek(fatArch.offset);
		this.header = new MachHeader(this);
		this.header.read();
	}

	public MachHeader getHeader() {
		return this.header;
	}

	/**
	 * Seeks to offset and reads the magic big-endian, then little-endian. A match also sets
	 * format; anything that is neither 32-bit nor 64-bit Mach-O, including a nested fat magic,
	 * throws IOException.
	 */
	private ByteOrder detectByteOrder(int offset) throws IOException {
		file.seek(offset);
		byte[] data = new byte[4];
		file.readFully(data);

		for (int i = 0; i < 2; ++i) {
			ByteBuffer buffer = ByteBuffer.wrap(data);
			ByteOrder currentOrder = i == 0 ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
			buffer.order(currentOrder);
			int magic = buffer.getInt();
			switch (magic) {
			case 0xFEEDFACE: // 32-bit Mach-O
				format = MachBitness.OBJ32;
				return currentOrder;

			case 0xFEEDFACF: // 64-bit Mach-O
				format = MachBitness.OBJ64;
				return currentOrder;
			}
		}
		throw new IOException();
	}
}
