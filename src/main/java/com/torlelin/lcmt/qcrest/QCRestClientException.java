/*
 * Checked exception for REST client failures; the constructor taking a ResponseEntity keeps the
 * unsuccessful response, which code in the same package reads through getHTTPResponse.
 */
package com.torlelin.lcmt.qcrest;

import org.springframework.http.ResponseEntity;

public class QCRestClientException extends Exception {

	/**
	 * Null unless set by the message-and-response constructor.
	 */
	private ResponseEntity<byte[]> httpResponse = null;
	
	ResponseEntity<byte[]> getHTTPResponse(){return httpResponse;}
	
	private static final long serialVersionUID = 2427157791966084609L;
	
	public QCRestClientException() {
	}
	
	public QCRestClientException(String message) {
		super(message);
	}
	
	/**
	 * Reuses the cause's message as its own.
	 */
	public QCRestClientException(Throwable cause) {
		super(cause.getMessage(), cause);
	}
	
	public QCRestClientException(String message, Throwable cause) {
		super(message, cause);
	}

	public QCRestClientException(
			String message, Throwable cause, 
			boolean enableSuppression,
            boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

	public QCRestClientException(String message, ResponseEntity<byte[]> response) {
		super(message);
		httpResponse = response;
	}
}
