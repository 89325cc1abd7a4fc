/*
 * Owns the single agent server. init picks an AppiumServer when StudioConfig.tmOnlyMode is set and
 * a WebServerAgent otherwise, binds it to the project's port and starts it on an AgentStartThread.
 * The port lives in ProjectManager under a mode-specific setting, and getAgentPort and
 * setAgentPort both branch on the same flag. The server field stays null until init runs;
 * isEnabled, isRunning and getStatus check for that, while stopServer, setAgentPort and
 * shutDownWebServer use it directly.
 */
package com.torlelin.image.agent;

import com.torlelin.application.StudioConfig;
import com.torlelin.imagestudio.model.ProjectManager;
import com.torlelin.logging.Log4jConfigurator;
import com.torlelin.utils.Reporter;

import org.apache.log4j.Logger;

public class AgentManager {
	private static Logger _log = Logger.getLogger(AgentManager.class);
	private static AgentManager instance = null;
	ControllerManagerListener settings = ControllerManager.getInstance();
	private WebServerControl server;

	private AgentManager() {
	}

	public static AgentManager getInstance() {
		if (instance == null) {
			instance = new AgentManager();
		}
		return instance;
	}

	public void init() {
		_log.info("Init the agent");
		if (StudioConfig.tmOnlyMode){
			server = new AppiumServer();
		}else{
			server = new WebServerAgent();
		}
		try {
			// A failure is logged and ends init before the start thread, but server is already
			// assigned, so isEnabled then reports true.
			server.initWithPort(getAgentPort());
		} catch (Exception e) {
			_log.info("Failed to init agent.", e);
			return;
		}
		// Startup runs on its own thread, so init returns without waiting for runServer's result.
		new AgentStartThread(this).start();
	}

	public void startAgent(){
		try {
			if (!server.runServer()) {
				String msg = "<html>Failed to start Agent on port " + getAgentPort()  + ".<br>Please try to configure the Agent to use a different port.</html>";
				Reporter.reportStep(msg, "Error while starting The Agent.");
			}
		} catch (Exception e) {
			_log.error("Failed to start Agent", e);
		}
	}

	public int getAgentPort() {
		if (StudioConfig.tmOnlyMode){
			return ProjectManager.getInstance().getJsonwpAgentPort();
		}else {
			return ProjectManager.getInstance().getAgentPort();
		}
	}

	Shutdownable cleaner = null;
	
	public void setCleaner(Shutdownable cleaner){
		this.cleaner = cleaner;
	}

	public void shutDownWebServer() {
		 server.shutDownWebServer();
		 if (cleaner != null){
			 // The registered cleaner runs only after the server has been told to shut down.
			 cleaner.shutdown();
		 }
	}

	public boolean isEnabled() {
		return server != null;
	}

	public boolean isRunning() {
		if (server == null){
			return false;
		}
		return server.isRunning();
	}

	public void stopServer() {
		 server.shutDownWebServer();
	}

	/**
	 * @param port port to set.
	 */
	public void setAgentPort(int port) {
		Log4jConfigurator.getLogger(this.getClass()).debug("Agent set to use port " + port);
		if (StudioConfig.tmOnlyMode){
			ProjectManager.getInstance().setJsonwpAgentPort(port);
		}else{
			ProjectManager.getInstance().setAgentPort(port);
		}

		// The new port is stored and the server stopped; nothing here starts it again.
		server.setPort(port);
		server.shutDownWebServer();
	}

	public String getStatus() {
		if (server == null){
			return "Disabled";
		}
		return server.toString();
	}
}
