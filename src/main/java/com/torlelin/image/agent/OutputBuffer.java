/*
 * Restlet text XML representation whose body is collected in memory through getOut and written in
 * full, as one byte array, when write is called. Write failures are rethrown unchecked through
 * Lombok.sneakyThrow.
 */
package com.torlelin.image.agent;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import lombok.Lombok;

import org.restlet.data.MediaType;
import org.restlet.representation.OutputRepresentation;

class OutputBuffer extends OutputRepresentation {
	private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	public OutputBuffer() {
		super(MediaType.TEXT_XML);
	}
	@Override
	public void write(OutputStream out) {
		try {
			out.write(buffer.toByteArray());
		} catch (Throwable e) {
			throw Lombok.sneakyThrow(e);
		}
	}

	public OutputStream getOut() {
		return buffer;
	}

	public long getSize() {
		return buffer.size();
	}
}
