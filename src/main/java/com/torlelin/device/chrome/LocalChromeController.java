/*
 * Drives Chrome through a ChromeDebugClient connected to a host and port, after optionally asking
 * adb to forward that TCP port to Chrome's debug socket on the device. Construction also records
 * the port in a PortForwarder under the name "chrome", replacing any earlier entry. Every
 * ChromeController call is passed straight to the client. close shuts the client and then asks adb
 * to drop the TCP forward.
 */
package com.torlelin.device.chrome;

import com.torlelin.device.adb.chrome.ChromeDebugClient;
import com.torlelin.device.adb.chrome.SocketChannelFactory;
import com.torlelin.device.android.PortForward;
import com.torlelin.device.android.PortForwarder;
import com.torlelin.device.android.StringFormatter;
import com.torlelin.logging.Log4jConfigurator;

import java.util.List;

import org.apache.log4j.Logger;

public class LocalChromeController implements ChromeController {

    public static Logger _log = Log4jConfigurator.getLogger(LocalChromeController.class);


    private final ChromeDebugClient client;
    private final PortForwarder portRegistry;
    private final StringFormatter adb;

    public LocalChromeController(String host, int port, SocketChannelFactory socketChannelFactory, long chromeDebugTimeout, PortForwarder portRegistry, String socketName, boolean sd2, StringFormatter adb) {
        this.adb = adb;
        if (socketName != null) {
            // sd2 picks an abstract-namespace socket over a filesystem socket. For example, port
            // 9222 with socket name x gives "forward tcp:9222 localabstract:x".
            String target = (sd2 ? "localabstract:" : "localfilesystem:") + socketName;
            _log.debug(adb.executeDefault(new String[]{"forward", "tcp:" + port, target}));
        }
        this.portRegistry = portRegistry;
        client = new ChromeDebugClient(host, port, socketChannelFactory, chromeDebugTimeout);
        forwardPort(port);
    }

    private void forwardPort(int port) {
        String name = "chrome";
        try {
            // Any existing "chrome" entry is removed first so only one is registered. A failure
            // here is only logged.
            portRegistry.removeForwardByName(name);
        } catch (Exception ex) {
            _log.info("cannot close Chrome port:");
        }
        PortForward forward = new PortForward();
        forward.local = port;
        // The forward carries no remote port (-1), and the local port is stored in both local and
        // extraPort.
        forward.remotePort = -1;
        forward.name = name;
        forward.extraPort = port;
        portRegistry.addForward(name, forward);
    }

    @Override
    public void navigate(String url) {
        client.navigate(url);
    }

    @Override
    public String executeJavaScript(String url, long timeout) {
        return client.executeJavaScript(url, timeout);
    }

    @Override
    public boolean waitForPageToLoad(long timeout) {
        return client.waitForPageToLoad(timeout);
    }

    @Override
    public void close() {
        client.close();
        // Removal runs after the client is closed and uses the client's port. A failure is logged,
        // not thrown.
        try {
            adb.executeDefault(new String[]{"forward", "--remove", "tcp:" + client.getPort()});
        } catch (Exception ex) {
            _log.warn("failed to remove chrome forwarding", ex);
        }
    }

    @Override
    public boolean isCurrentTabActive(int tabId) {
        return client.isCurrentTabActive(tabId);
    }

    @Override
    public String getActiveTabId() {
        return client.getActiveTabId();
    }

    @Override
    public List<String> getTabIdList() {
        return client.getTabIdList();
    }

    @Override
    public boolean switchToTab(String tabId) {
        return client.switchToTab(tabId);
    }
}
