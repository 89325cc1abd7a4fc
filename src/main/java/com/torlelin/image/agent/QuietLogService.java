/*
 * Restlet log service that marks every request as not loggable, so the component writes no
 * access-log entries.
 */
package com.torlelin.image.agent;

import org.restlet.Request;
import org.restlet.service.LogService;

class QuietLogService extends LogService {

	final AppiumServer server;

	QuietLogService(AppiumServer server) {
		this.server = server;
	}

	@Override
	public boolean isLoggable(Request request) {
		return false;
	}
}
