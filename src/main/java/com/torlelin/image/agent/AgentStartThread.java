/*
 * Runs AgentManager.startAgent on a separate thread so server startup never blocks its caller.
 */
package com.torlelin.image.agent;

class AgentStartThread extends Thread {
	final AgentManager agent;

	AgentStartThread(AgentManager pAgent) {
		super();
		agent = pAgent;
	}
	
	public void run() {
		agent.startAgent();
	}
}
