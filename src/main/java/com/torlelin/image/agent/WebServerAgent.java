/*
 * Runs the agent's XML-RPC server on a configurable port. It exposes Controller as handler "agent"
 * and, outside legacy and tm-only modes, a QTP add-in controller as "qtpAgent". initWithPort reads
 * the command timeout and builds the web server. runServer builds the server if needed, starts it
 * and confirms it with a local connection, and shutDownWebServer stops it and releases the
 * controllers. setPort and shutdown clear portConfigured so the next start rebuilds the server.
 * Static helpers check client session ids against the license version and build ping and error
 * replies.
 */
package com.torlelin.image.agent;

import com.torlelin.application.StudioConfig;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceManager;
import com.torlelin.image.AgentCommands;
import com.torlelin.imagestudio.model.AppConfiguration;
import com.torlelin.licenseutil.LicenseManager3;
import com.torlelin.utils.ThreadWaits;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;
import org.apache.xmlrpc.server.PropertyHandlerMapping;
import org.apache.xmlrpc.server.XmlRpcServer;
import org.apache.xmlrpc.webserver.WebServer;

public class WebServerAgent implements WebServerControl {
	static Logger _log = Logger.getLogger(WebServerAgent.class.getName());
	static Integer commandTimeout = -1;
	/**
	 * Version of the current license, read once when the class loads; client session ids are
	 * compared with it.
	 */
	private static final String version = LicenseManager3.getCurrentLicense().getVersion();
	
	/**
	 * Time of the last request in milliseconds, where -1 means none. toString shows the idle time
	 * only when this and remoteHost are both set.
	 */
	private long lastRequest = -1;
	private String remoteHost = null;
	
	private boolean running = false;

	private int port = 8889;

	/**
	 * True once webServer exists for the current port; while it is set, runServer skips
	 * initWithPort.
	 */
	private boolean portConfigured = false;

	private WebServer webServer;

	private final ControllerRequestProcessorFactory requestProcessors;
  	
	public WebServerAgent() {
		requestProcessors = new ControllerRequestProcessorFactory(ControllerManager.getInstance());
    }

	@Override
	public void initWithPort(int port) {
		this.port = port;
		    	
		_log.info("Setting Agent to use the port: " + port);
		String timeOut = AppConfiguration.getInstance().getProperty("commandTimeOut");
        if (timeOut!=null){
        	commandTimeout = Integer.valueOf(timeOut);
        }
        createWebServer(port);
		portConfigured = true;
    }

	protected void createWebServer(int port) {
		webServer = new WebServer(port);
		registerHandlers(webServer.getXmlRpcServer(), requestProcessors);
	}

	@SneakyThrows
	public static void registerHandlers(XmlRpcServer xmlRpcServer, ControllerRequestProcessorFactory requestProcessors) {
		PropertyHandlerMapping phm = new AnnotationFilteringHandlerMapping();
		// Every request uses the same processor factory, which the constructor builds around the
		// ControllerManager instance.
		phm.setRequestProcessorFactoryFactory(request -> requestProcessors);

		phm.setVoidMethodEnabled(true);

		phm.addHandler("agent", Controller.class);
		if (!(StudioConfig.legacyMode || StudioConfig.tmOnlyMode)) {
			// Loaded by name at run time; @SneakyThrows lets a ClassNotFoundException escape
			// unchecked.
			phm.addHandler("qtpAgent", Class.forName("com.torlelin.image.agent.qtpaddin.QtpAddinController"));
		}
		xmlRpcServer.setHandlerMapping(phm);
		xmlRpcServer.setWorkerFactory(new AgentWorkerFactory(xmlRpcServer));
	}

	/**
	 * In tm-only mode, any non-null id outside the JavaUI and JavaAppium prefixes throws.
	 * Otherwise the check only logs: ids not starting with clientID are logged as unknown, and
	 * listed clients whose version differs from the license version are logged as errors.
	 */
	static void validateSessionId(String sessionID) {
		if (StudioConfig.tmOnlyMode && sessionID != null
				&& !(sessionID.startsWith("clientID:JavaUI:")
					|| sessionID.startsWith("clientID:JavaAppium:"))) {
			throw new InternalException(null, "Only Appium client is supported in Appium Studio", InternalException.USER_INPUT_ERROR);
		}
		if (sessionID == null || sessionID.startsWith("clientID:UFT:QTPStatic")) {		
			return;
		}
				
		if (!sessionID.startsWith("clientID")) {		
			_log.error("unknown sessionID - " + sessionID);				
			return;
		}
		
		if (sessionID.startsWith("clientID:Java:") || 
			sessionID.startsWith("clientID:JavaUI:") || 
			sessionID.startsWith("clientID:Perl:") ||
			sessionID.startsWith("clientID:Python:") || 
			sessionID.startsWith("clientID:Ruby:") ||
			sessionID.startsWith("clientID:CSharp:")) {		
			String clientVersion = extractVersion(sessionID);
			if (!version.equals(clientVersion)) {		
				_log.error("The client version - " + clientVersion + " does not match the SeeTest version - " + version);	
			}
			
		}
	}
	
	/**
	 * Returns the text between version= and the next colon, so clientID:Java:version=12.3:x gives
	 * 12.3. A missing version= gives 0.0 with a warning. If no colon follows, substring throws on
	 * index -1 and the catch returns 0.0.
	 */
	private static String extractVersion(String sessionID) {
		try {
			int index = sessionID.indexOf("version=");
			if (index < 0) {				
				_log.warn("The session ID does not contain the version number");	
				return "0.0";					
			}
			String str = sessionID.substring(index + "version=".length());
			int delimiter = str.indexOf(':');		
			return str.substring(0, delimiter);
		} catch (Exception e) {
			_log.error("need to update the client", e);
			return "0.0";
		}		
	}

	static Map<String, Object> pingResponse() {
		Map<String, Object> hashtable = new HashMap<>();
		hashtable.put("status", true);
		hashtable.put("pong", true);
		return hashtable;
	}

	/**
	 * Builds a failure reply. The status argument is stored under clientID, and a null status, msg
	 * or logLine becomes an empty string.
	 */
	public static Map<String, Object> errorResponse(String status, String msg, String logLine) {
		Map<String, Object> hashtable = new HashMap<>();
		hashtable.put("status", false);
		hashtable.put("time", 0);
		hashtable.put("errorMessage", msg == null ? "" : msg);
		hashtable.put("logLine", logLine == null ? "" : logLine);
		hashtable.put("report", true);
		hashtable.put("clientID", status == null ? "" : status);
		hashtable.put("port", "N/A");
		hashtable.put("throwException", true);
		hashtable.put("found", false);
		return hashtable;
	}

	@Override
	public boolean runServer() {
		if (!running) {
			if (!portConfigured) {
				initWithPort(port);
			}
			lastRequest = -1;
			remoteHost = null;
			try {
				// Now we start the web server:
				long startTime = System.currentTimeMillis();
				// Retries the start every second for up to 20 seconds; the outer catch turns the
				// timeout into a false result.
				while (true) {
					if (System.currentTimeMillis() - startTime > 20000) {
						throw new Exception();
					}
					try {
						webServer.start();
						// A direct loopback connection with a 5-second timeout confirms that the
						// port is listening; Proxy.NO_PROXY keeps system proxy settings out of the
						// check.
						Socket soc = new Socket(Proxy.NO_PROXY);
						soc.connect(new InetSocketAddress("127.0.0.1", port),
								5000);
						soc.close();
						break;
					} catch (Exception e) {
						_log.error("Failed to bound port " + port, e);
						try {
							// Stops the failed start before the next attempt; errors from this
							// shutdown are ignored.
							webServer.shutdown();
						} catch (Exception shutDownErr) {
						}
						Thread.sleep(1000);
					}
				}
			} catch (Exception e) {
				return false;
			}
		}
		// Also reached when the server is already running, so repeated calls return true without
		// restarting.
		running = true;
		_log.info("Agent Started: " + port);
		return true;
	}

    @Override
	public String toString() {
		if (!running) {
			return "Stopped";
		}

		StringBuilder sb = new StringBuilder();
		sb.append("Running ");

		if ((lastRequest != -1) && (remoteHost != null)) {
			sb.append(", ");
			if (!"127.0.0.1".equals(remoteHost)&&
					!"0:0:0:0:0:0:0:1".equals(remoteHost)) {
				sb.append(remoteHost).append(",");
			}
			// Idle time in whole minutes by integer division, so 150000 ms gives 2.
			sb.append(" (")
					.append((System.currentTimeMillis() - lastRequest) / (1000 * 60))
					.append(" min)");
			// add devices used by this agent
			Collection<AgentCommands> controllers = ControllerManager.getInstance().getControllers();
			boolean atLeastOneDevice = false;
			StringBuilder devices = new StringBuilder();
			if (controllers != null) {
				boolean firstTime = true;
				for (AgentCommands controller : controllers) {
					// Serials the device manager does not know are skipped, and commas go only
					// between the devices found.
					for (String dev : controller.getActiveDevicesSerialNumbers()) {
						Device deviceBySerial = DeviceManager.getInstance().getDeviceBySerial(dev);
						if (deviceBySerial != null){
							String deviceString = String.valueOf(deviceBySerial.getDeviceInfo());
							// delimit devices with comma 
							if (!firstTime){ 
								devices.append(",");
							}
							firstTime=false;
							devices.append(deviceString);
							atLeastOneDevice = true;
						}
					}
				}
			}
			if (atLeastOneDevice) {
				sb.append("(");
				sb.append(devices);
				sb.append(")");
			}
		}
		return sb.toString();
	}

	@Override
	public void shutDownWebServer() {
		if (running) {
			lastRequest = -1;
			remoteHost = null;
			running = false;

			webServer.shutdown();
			_log.info("Agent Stopped: " + port);
			ThreadWaits.sleep(1000);
			// Cleared so that the next runServer calls initWithPort and builds a new WebServer.
			portConfigured = false;
			ControllerManager.getInstance().getControllers().forEach(controller -> {
				if (controller != null) {
					controller.releaseController();
				}
			});
		}
	}

	@Override
	public boolean isRunning() {
		return running;
	}

	@Override
	public void setPort(int port) {
		// Makes the next runServer build a server on the new port; a running server keeps its old
		// port until it is shut down and restarted.
		portConfigured = false;
		this.port = port;
	}
}
