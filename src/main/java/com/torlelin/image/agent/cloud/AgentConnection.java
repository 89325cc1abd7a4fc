/*
 * Wraps one cloud agent's management service together with the version it reports, and answers
 * feature checks by comparing the parsed version numbers. The constructor records address, port
 * and security flag, resolves the user name and local host name later sent by openTunnel, and
 * calls refreshVersion, which sets the connected flag from whether getVersion succeeded. Every
 * version check returns false while no version has been parsed. DISCONNECTED is a shared instance
 * with no service, so its connected flag is false and close does nothing.
 */
package com.torlelin.image.agent.cloud;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.AgentManagementService;
import com.torlelin.cloudagent.api.CloudApiOpReasoning;
import com.torlelin.cloudagent.api.IosDevicesService;
import com.torlelin.image.agent.cloud2.CloudServerManager;
import com.torlelin.imagestudio.model.AppConfiguration;
import com.torlelin.imagestudio.model.ProjectProperty;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;

public class AgentConnection {
    
    private static Logger _log = Logger.getLogger(AgentConnection.class);

    private AgentManagementService service;

    private String username;

    private String hostname;

    private String remoteAddress;

    private int remotePort;

    private boolean connected;
    
    private boolean secured;

    /**
     * Built at class load with no service, which also runs the constructor's server-name and
     * host-name lookups.
     */
    public static final AgentConnection DISCONNECTED = new AgentConnection(null,
                                                                           null,
                                                                           0,
                                                                           false);

    private String agentVersion;

    private int[] versionParts;

    public AgentConnection(final AgentManagementService aService,
                           final String remoteAddress,
                           int remotePort,
                           final boolean secured) {
        this.service = aService;
        // Defaults to the JVM user name, replaced by the third colon-separated field of the first
        // cloud server name when that name is non-empty, e.g. a:b:c gives c; fewer than three
        // fields makes the index throw.
        this.username = System.getProperty("user.name");
        this.secured = secured;
        String lServerName = CloudServerManager.getInstance().getFirstServerName();
        if (null != lServerName && !lServerName.isEmpty()) {
            this.username = lServerName.split(":")[2];
        }
        
        this.remoteAddress = remoteAddress;
        this.remotePort = remotePort;
        // Set before refreshVersion so the first successful refresh is not logged as a new
        // connection; refreshVersion then overwrites it.
        connected = true;
        refreshVersion();

        try {
            // Without a resolvable local host name construction fails with IllegalStateException.
            hostname = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            throw new IllegalStateException("could not retrieve hostname for local machine");
        }
    }
    
    public boolean isSecured() {
        return this.secured;
    }

    /**
     * Splits on dots, e.g. 9.6.2 gives [9, 6, 2]; a non-numeric part throws NumberFormatException
     * after the new array is assigned, leaving the later slots zero.
     */
    private void parseVersion() {
        if (agentVersion != null) {
            String[] parts = agentVersion.split("\\.");
            versionParts = new int[parts.length];
            for (int i = 0; i < parts.length; i++) {
                String part = parts[i];
                versionParts[i] = Integer.parseInt(part);
            }
        }
    }

    public boolean refreshVersion() {
        // Any failure, or no service, leaves connected false; a failed getVersion keeps the
        // previous agentVersion and parts.
        boolean newConnected = false;
        if (this.service != null) {
            try {
                agentVersion = service.getVersion();
                parseVersion();
                newConnected = true;
                // Logs only on a change from disconnected to connected.
                if (newConnected != connected) {
                    _log.info("Agent at " + getRemoteAddress() + " is connected," +
                                      " version: " + agentVersion);
                }
            } catch (Exception e) {
            }
        }

        return connected = newConnected;
    }

    public String getAgentVersion() {
        return agentVersion;
    }

    public boolean isVersionAbove7() {
        return versionParts != null && (versionParts[0] > 7 || versionParts[1] > 8);
    }

    public boolean isVersionAtLeast8_1() {
        // True from 8.1 up, e.g. 8.0 gives false while 8.1 and 9.0 give true.
        return versionParts != null && (versionParts[0] > 8 || versionParts[0] == 8 && versionParts[1] > 0);
    }

    public boolean isVersionAbove10() { 
        // Looks only at the first number, so 11.0 passes and 10.9 does not.
        return versionParts != null && versionParts[0] > 10 ; 
    }
    
    public boolean supportsImageCaching() {
        // Also gated by the iOS image caching setting; the version must then be 8.6 or later.
        if (!AppConfiguration.getInstance().getBoolean(ProjectProperty.ENABLE_IOS_IMAGES_CACHING_ALGORITHM)) {
            return false;
        }
        return versionParts != null && (versionParts[0] > 8 || versionParts[0] == 8 && versionParts[1] > 5);
    }

    public boolean isVersionAtLeast9_5() {
        return versionParts != null && (versionParts[0] > 9 || versionParts[0] == 9 && versionParts[1] >= 5);
    }

    public boolean isVersionAtLeast9_6() {
        return versionParts != null && (versionParts[0] > 9 || versionParts[0] == 9 && versionParts[1] >= 6);
    }
    
    public boolean isVersionAtLeast(int national, int majorVer){
            // Unlike the fixed checks, this one needs at least two parts and logs a warning
            // otherwise, e.g. isVersionAtLeast(9, 5) is true for 9.5 and 10.0 and false for 9.4.
            if (versionParts != null && versionParts.length >= 2){
                int nationalVersion = versionParts[0];
                int majorVersion = versionParts[1];
                return nationalVersion > national || (nationalVersion == national && majorVersion >= majorVer);
            }else{
                _log.warn("Cloud Agent version is unknown.");
                return false;
            }
    }
    
    public boolean isVersionAbove9_8() {
    	// True for 9.9 and up or any major above 9.
    	return versionParts != null && ( versionParts[0] > 9 || versionParts[0] ==9 && versionParts[1] > 8 );
    }
    
    public boolean isVersionAbove9_3() {
    	// True for major 10 and up, or major 9 with minor above 3.
    	return versionParts != null && (versionParts[0] > 9 || versionParts[0] == 9 && versionParts[1] > 3);
    }

    public boolean isValeriaEnabled(String aGrid, String aHwSerialNumber) {
        // Checking needs agent 8.9 or later; below that the method returns false without
        // contacting the agent.
        boolean supportsChecking = (versionParts != null && (versionParts[0] > 8 || versionParts[0] == 8 && versionParts[1] > 8 ));
        
        boolean result = false;
        if(supportsChecking) {
            IosDevicesService lService = null;
            try {
                // A short-lived iOS service client with a 30000 timeout argument, closed in
                // finally; any exception is logged and gives false.
                lService = AgentManagementClientFactory.createIosService(remoteAddress, remotePort, 30000, secured);
                result = lService.isValeriaEnabled(aGrid, aHwSerialNumber, CloudApiOpReasoning.createSTA90());
            } catch (Exception x) {
                result = false;
                _log.warn("Cannot check is Valeria enabled flag on Cloud Agent", x);
            } finally {
                if (null != lService) {
                    AgentManagementClientFactory.closeClient(lService);
                }
            }
        }
        
        return supportsChecking && result;
    }

    public AgentManagementService getService() {
        return service;
    }

    public String getRemoteAddress() {
        return remoteAddress;
    }

    public int getRemotePort() {
        return remotePort;
    }

    public int openTunnel(String agent, String device, int port) {
        // Sends the user name and local host name fixed at construction.
        return service.openTunnel(username, hostname, agent, device, port);
    }

    public void close() {
        // Does nothing when there is no service, as for DISCONNECTED.
        if (service != null) {
            AgentManagementClientFactory.closeClient(service);
        }
    }
}
