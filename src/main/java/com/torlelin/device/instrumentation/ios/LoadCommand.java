/*
 * Holds the two 32-bit fields that start every load command, cmd and cmdSize. They are read from
 * the object's current file position in its byte order, leaving the position at the command's
 * payload.
 */
package com.torlelin.device.instrumentation.ios;

import java.io.IOException;

class LoadCommand {
	int cmd;
	int cmdSize;
	final MachObject machObject;

	LoadCommand(MachObject machObject) {
		this.machObject = machObject;
	}

	public void read() throws IOException {
		cmd = MachOReader.readInt(machObject.file, machObject.byteOrder);
		cmdSize = MachOReader.readInt(machObject.file, machObject.byteOrder);
	}
}
