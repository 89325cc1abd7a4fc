/*
 * Restlet that forwards every request to an XML-RPC server whose handlers are registered once, at
 * construction, with a processor factory built on the shared ControllerManager. A setup failure
 * and an IOException while handling are both rethrown as RuntimeException, the latter after
 * logging.
 */
package com.torlelin.image.agent;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;

class XmlRpcHandler extends Restlet {
	private static Logger _log = Logger.getLogger(XmlRpcHandler.class.getName());
	private XmlRpcRestletServer rpcHandler;
	    
	public XmlRpcHandler() {
		ControllerRequestProcessorFactory reqFactory = new ControllerRequestProcessorFactory(ControllerManager.getInstance());
		rpcHandler = new XmlRpcRestletServer();
		try {
			WebServerAgent.registerHandlers(rpcHandler, reqFactory);
		} catch (Exception e) {
			throw new RuntimeException("Could not setup xmlrpc server", e);
		}
	}

	@Override
	public void handle(Request request, Response response) {
		try {
			rpcHandler.handleRequest(request, response);
		} catch (IOException e) {
			_log.error("Could not handle xmlrpc request", e);
			throw new RuntimeException("Could not handle xmlrpc request", e);
		}
	}
	    
}
