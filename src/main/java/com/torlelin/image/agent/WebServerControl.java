/*
 * Lifecycle AgentManager drives: initWithPort, then runServer reporting success, with setPort and
 * shutDownWebServer for reconfiguration.
 */
package com.torlelin.image.agent;

public interface WebServerControl {
	void initWithPort(int port);
	boolean runServer();
	 void setPort(int port);
	 void shutDownWebServer();
	 public boolean isRunning();
}
