/*
 * Adapts a Restlet request/response pair to the XML-RPC stream connection interface. The request
 * body becomes the input stream, and an OutputBuffer, set as the response entity at construction,
 * receives the output.
 */
package com.torlelin.image.agent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.xmlrpc.common.ServerStreamConnection;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.representation.InputRepresentation;
import org.restlet.representation.Representation;

public class RestletStreamConnection implements ServerStreamConnection {

	private final Request request;
	private final Response response;
	private final InputRepresentation inputEntity;
	private final OutputBuffer outputEntity;

	/**
	 * Creates a new instance.
	 *
	 * @param request  The source for data, which is being read.
	 * @param response The target for data, which is being written.
	 */
	protected RestletStreamConnection(Request request, Response response) {
		this.request = request;
		this.response = response;
		final Representation body = this.request.getEntity();
		// Only stream-backed bodies are accepted; any other entity, including null, makes
		// construction fail with a RuntimeException.
		if (body instanceof InputRepresentation) {
			inputEntity = (InputRepresentation) body;
		} else {
			throw new RuntimeException(
					"Internal error - could not convert rest request to stream.");
		}
		outputEntity = new OutputBuffer();
		this.response.setEntity(outputEntity);
	}

	public InputStream newInputStream() throws IOException {
		return inputEntity.getStream();
	}

	public OutputStream newOutputStream() {
		return outputEntity.getOut();
	}

	/**
	 * Nothing is released here; the response entity is the buffer the XML-RPC server wrote into.
	 */
	public void close() {
		return;
	}

}
