/*
 * Decides whether this client may use a cloud server and reports the answer as a
 * CloudServerLicenseInfo value. getPrimaryValue first reads the server version and denies with the
 * cannot-check constant when it is unavailable. If VersionCompatibility places the version between
 * "0.0" and "8.3" and the controller reports no valid license, access is allowed without asking
 * the server. Otherwise it sends product details plus this machine's MAC and IP address, chosen by
 * findNetworkInfo and formatted by formatMacAddress, to the server's license check, and denies
 * when no MAC address is found.
 */
package com.torlelin.image.agent.cloudrequest;

import com.torlelin.cloudserver.api.CloudServerLicenseInfo;
import com.torlelin.image.agent.cloud2.CloudEvent;
import com.torlelin.image.agent.cloud2.CloudServerController;
import com.torlelin.image.agent.cloud2.CloudServerManager;
import com.torlelin.image.agent.cloud2.ValueSource;
import com.torlelin.image.agent.cloud2.VersionCompatibility;
import com.torlelin.imagestudio.model.ProjectManager;
import com.torlelin.licenseutil.LicenseManager3;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;

public class CheckLicenseRequest implements ValueSource {

    private static Logger _log = Logger.getLogger(CloudServerManager.class);

    private CloudEvent server;

    public CheckLicenseRequest(CloudEvent server) {
        this.server = server;
    }


    @Override
    public Object getPrimaryValue() {
        Map<String, String> serverInfo = new HashMap<>();

        String cloudServerVersion;
        // A failed version query is turned into null so both failure kinds reach the same denied
        // result below.
        try {
            cloudServerVersion = server.getServerVersion();
        } catch (Exception e) {
            cloudServerVersion = null;
        }
        if (cloudServerVersion == null) {
            return CloudServerLicenseInfo.LICENSE_ACCESS_DENIED_CANNOT_CHECK_LICENSE;
        }

        boolean cloudVersionAllowed = VersionCompatibility.isWithinRange(cloudServerVersion, "0.0", "8.3");
        // The flag holds hasValidLicense and is sent to the server as isRestrictedClient.
        boolean isCurrentInformationServerRestricted = CloudServerController.CONTROLLER.hasValidLicense();

        // Only an in-range version together with a false flag skips the server call; if either
        // condition fails, the full check below runs.
        if (cloudVersionAllowed && !isCurrentInformationServerRestricted) {
            return CloudServerLicenseInfo.LICENSE_ACCESS_ALLOWED;
        }

        serverInfo.put("isRestrictedClient", String.valueOf(isCurrentInformationServerRestricted));
        serverInfo.put("productName", ProjectManager.getInstance().getProductName());
        serverInfo.put("productVersion", LicenseManager3.getCurrentLicense().getProductVersion());
        // Without a MAC address no request is sent, and the map would also lack MAC_Address and
        // IP_Address.
        if (putNetworkInfo(serverInfo) == null) {
            _log.error("MAC Address of machine cannot be identified. Thus preventing access to Cloud Server");
            return CloudServerLicenseInfo.LICENSE_ACCESS_DENIED_CANNOT_CHECK_LICENSE;
        }
        try {
            // Exceptions from the remote check fall back to getSecondaryValue, which logs and
            // returns the same denied constant.
            return server.checkLicense(serverInfo);
        } catch (Exception e) {
            return getSecondaryValue();
        }
    }


    /**
     * Adds both addresses only when a MAC was found and returns that MAC, so a null return tells
     * the caller that the map has no network entries; getKey and getLeft read the same element.
     */
    private String putNetworkInfo(Map<String, String> serverInfo) {
        String macAddress = null;
        Pair<String, String> networkInfo = findNetworkInfo();
        if (networkInfo.getKey() != null) {
            serverInfo.put("MAC_Address", networkInfo.getLeft());
            serverInfo.put("IP_Address", networkInfo.getRight());
            macAddress = networkInfo.getLeft();
        }
        return macAddress;
    }

    /*
    Returns the MAC address and IP address of the primary network interface/card.
     */
    private Pair<String, String> findNetworkInfo() {
        // Walks every interface in enumeration order. An interface is taken only if it has a
        // hardware address and at least one non-loopback address, IPv4 or IPv6, whichever findAny
        // yields. A later interface replaces the choice only while the chosen MAC starts with
        // "00": X with 00-... then Y with 3C-... makes Y replace X, and interfaces after Y are
        // ignored.
        String macAddress = null;
        String ipAddress = null;
        NetworkInterface ni = null;
        try {
            Enumeration<NetworkInterface> networks = NetworkInterface.getNetworkInterfaces();
            while (networks.hasMoreElements()) {
                NetworkInterface currNI = networks.nextElement();
                try {
                    String currMacAddress = formatMacAddress(currNI);
                    //replace an already found mac address only if it starts with 00
                    if (currMacAddress != null && (macAddress == null || macAddress.startsWith("00"))) {

                        Optional<InetAddress> inetAddress = Collections.list(currNI.getInetAddresses()).stream()
                                .filter(address -> !address.isLoopbackAddress())
                                .findAny();

                        if (inetAddress.isPresent()) {
                            ipAddress = inetAddress.get().getHostAddress();
                            ni = currNI;
                            macAddress = currMacAddress;
                        }
                    }
                } catch (Exception e) {
                    // A failure on one interface is logged and the loop moves on to the next.
                    _log.error("Cannot get mac addresses of machine", e);
                }
            }
        } catch (SocketException e) {
            // If the interfaces cannot be listed, both values stay null and the caller denies
            // access.
            _log.error("Cannot get network interfaces", e);
        }
        return Pair.of(macAddress, ipAddress);
    }

    /**
     * Renders the hardware address as uppercase two-digit hex groups joined by hyphens: bytes
     * 0x0A, 0xFF, 0x3C give "0A-FF-3C", since %X prints a negative byte as its unsigned value. A
     * missing or empty hardware address gives null.
     */
    private String formatMacAddress(NetworkInterface currNI) {
        String macAddress = null;
        try {
            byte[] mac = currNI.getHardwareAddress();
            if (mac != null && mac.length > 0) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < mac.length; i++) {
                    sb.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? "-" : ""));
                }
                String nativeMac = sb.toString();
                macAddress = nativeMac;
            }
        } catch (SocketException e) {
            _log.error("Cannot get mac addresses by network interface", e);
        }
        return macAddress;
    }

    @Override
    public Object getSecondaryValue() {
        _log.error("Cannot check license on cloud server");
        return CloudServerLicenseInfo.LICENSE_ACCESS_DENIED_CANNOT_CHECK_LICENSE;
    }

    @Override
    public String toString() {
        return "Check Licence request";
    }

}
