/*
 * Opens a file and picks its layout from the first four bytes: a fat binary, or a thin 32-bit or
 * 64-bit Mach-O image. It then builds a FatBinary or a MachObject on the same RandomAccessFile,
 * and those parse eagerly through readInt. If the magic matches neither, both stay null. The file
 * remains open until close.
 */
package com.torlelin.device.instrumentation.ios;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MachOReader {
	private RandomAccessFile file;
	private MachObject machObject;
	private FatBinary fatBinary;

	public MachOReader(String filename) throws IOException {
		file = new RandomAccessFile(filename, "r");
		int magic;
		file.seek(0);
		byte[] data = new byte[4];
		file.readFully(data);
		// The same four bytes are tried big-endian and then little-endian. The two readings are
		// byte-reversed, so at most one of them equals one of the three magics.
		for (int order = 0; order < 2; order++) {
			ByteBuffer buffer = ByteBuffer.wrap(data);
			ByteOrder byteOrder = order == 0 ? ByteOrder.BIG_ENDIAN
					: ByteOrder.LITTLE_ENDIAN;
			buffer.order(byteOrder);
			magic = buffer.getInt();
			switch (magic) {
			case 0xCAFEBABE: // fat binary
				fatBinary = new FatBinary(file, byteOrder);
				break;
			case 0xFEEDFACE: // 32-bit Mach-O
				machObject = new MachObject(file, 0, byteOrder,
						MachBitness.OBJ32);
				break;
			case 0xFEEDFACF: // 64-bit Mach-O
				machObject = new MachObject(file, 0, byteOrder,
						MachBitness.OBJ64);
				break;
			}
		}
	}

	public boolean isFat() {
		return fatBinary != null;
	}

	public FatBinary getFatBinary() {
		return fatBinary;
	}

	public MachObject getMachObject() {
		return machObject;
	}

	/**
	 * Errors from closing are swallowed, so callers get no signal of a failed close.
	 */
	public void close() {
		try {
			file.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Reads exactly four bytes at the current position and advances it by four. readFully throws
	 * EOFException if fewer bytes remain.
	 */
	public static int readInt(RandomAccessFile file, ByteOrder byteOrder)
			throws IOException {
		byte[] data = new byte[4];
		file.readFully(data);
		ByteBuffer buffer = ByteBuffer.wrap(data);
		buffer.order(byteOrder);
		return buffer.getInt();
	}
}
