/*
 * Shell output receiver that copies every output chunk to a given stream, never asks to cancel and
 * ignores flush; a write failure is rethrown as a RuntimeException.
 */
package com.torlelin.device.android;

import com.android.ddmlib.IShellOutputReceiver;

import java.io.IOException;
import java.io.OutputStream;

public class ShellOutputStreamReceiver implements IShellOutputReceiver {
	OutputStream outputStream;
	
	public ShellOutputStreamReceiver(OutputStream outputStream) {
		super();
		this.outputStream = outputStream;
	}

	@Override
	public boolean isCancelled() {
		return false;
	}

	@Override
	public void flush() {

	}

	@Override
	public void addOutput(byte[] data, int off, int len) {
		try {
			outputStream.write(data, off, len);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

}
