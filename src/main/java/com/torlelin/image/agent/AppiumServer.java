/*
 * Serves WebDriver-style HTTP commands and an XML-RPC endpoint through a Restlet component on one
 * port. initWithPort builds the component and attaches a CommandRouter at the default host. It
 * then registers a route under /wd/hub for each WebDriverCommand that has a URL, plus status and
 * session-list routes, and mounts XML-RPC at /xmlrpc. runServer rebuilds and starts the component,
 * and shutDownWebServer stops it. The sessions map is shared with the route handlers, which get
 * this server in their constructors.
 */
package com.torlelin.image.agent;

import com.torlelin.image.agent.appium.backend.commands.CommandExecutor2;
import com.torlelin.image.agent.appium.backend.commands.WebDriverCommand;
import com.torlelin.imagestudio.model.AppConfiguration;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.restlet.Component;
import org.restlet.data.Protocol;
import org.restlet.routing.Router;

public class AppiumServer implements WebServerControl {

	static Logger _log = Logger.getLogger(AppiumServer.class.getName());
	/**
	 * Shared by all instances; it stays -1 unless the commandTimeOut property is set, and it is
	 * parsed with Integer.valueOf.
	 */
	static Integer commandTimeout = -1;
	private int port;
	private Component restletComponent;
    /**
     * Maps a session id to its executor. It is concurrent because route handlers read and remove
     * entries, as QuitCommandRoute does after a quit.
     */
    ConcurrentHashMap<String, CommandExecutor2> sessions = new ConcurrentHashMap<>();
    ControllerManager agentContext;
    
    

	public AppiumServer() {	    
        this.agentContext = ControllerManager.getInstance();        
	}
	
	@Override
	public void initWithPort(int port) {
		this.port = port;
		
		String timeOut = AppConfiguration.getInstance().getProperty("commandTimeOut");
        if (timeOut != null){
        	commandTimeout = Integer.valueOf(timeOut);
        }

		this.restletComponent = new Component();
		// Turns off Restlet's per-request access logging.
		this.restletComponent.setLogService(new QuietLogService(this));
		restletComponent.getServers().add(Protocol.HTTP, port);
		CommandRouter router = new CommandRouter(this, restletComponent.getContext().createChildContext());
		restletComponent.getDefaultHost().attach("", router);
		attachCommandRoutes(router);
		attachXmlRpcRoute(router);
		
	}

	private void attachXmlRpcRoute(Router router) {
		router.attach("/xmlrpc", new XmlRpcHandler());

	}

	@Override
	public boolean runServer() {
		try {
			// Each start builds a new component from the current port, so a setPort call takes
			// effect on the next run.
			initWithPort(getPort());
			restletComponent.start();
			return true;
		} catch (Exception e) {
			_log.error("Could not start APPIUM Server", e);
		}
		return false;
	}
	
	public int getPort() {
		return port;
	}

	@Override
	public void setPort(int port) {
		this.port = port;

	}

	@Override
	public void shutDownWebServer() {
		try {
			restletComponent.stop();
		} catch (Exception e) {
			_log.error("Could not stop APPIUM Server", e);
		}	
	}

	@Override
	public boolean isRunning() {
		return restletComponent.isStarted();
	}

	private void attachCommandRoutes(Router router) {
		for (WebDriverCommand command : WebDriverCommand.values()) {
			// Commands without a URL template get no route.
			if (command.urlTemplate == null || command.urlTemplate.getUrl() == null) {
				continue;				
			}
						
			// Session creation and quit get their own handlers; every other command goes to a
			// generic CommandRestlet.
			if ("newSession".equals(command.commandName)) {
				router.attach("/wd/hub" + command.urlTemplate.getUrl(), new NewSessionRestlet(this, command));
			} else if ("quit".equals(command.commandName)) {
				router.attach("/wd/hub" + command.urlTemplate.getUrl(), new QuitCommandRoute(this, command));						
			} else {
				router.attach("/wd/hub" + command.urlTemplate.getUrl(), new CommandRestlet(this, command));
			}
		}
		router.attach("/wd/hub/status", new StatusRoute(this, null));
		router.attach("/wd/hub/sessions", new SessionsListRestlet(this, null));
	}

    /**
     * Converts a timeout in seconds, given as Double or Integer, to milliseconds; null or any
     * other type gives null. Doubles are truncated, so 2.7 gives 2000. A negative result is
     * replaced by 60000: for example, -1 becomes -1000 and then 60000.
     */
    static Integer toTimeoutMillis(Object timeout) {
		Integer timeoutInt = null;
		if (timeout != null){
			if (timeout instanceof Double){
				timeoutInt = ((Double)timeout).intValue();
			} else if (timeout instanceof Integer){
				timeoutInt = (Integer) timeout;
			}
		}

		if (timeoutInt != null){
			timeoutInt *= 1000;
			if (timeoutInt < 0){
				timeoutInt = 1000*60;
			}
		}
		
		return timeoutInt;
	}


}
