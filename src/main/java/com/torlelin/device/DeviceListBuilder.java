/*
 * Builds the XML "devices" document that lists every device the program can see, and turns it into
 * text. buildDevicesDocument picks the sources from StudioConfig and appends one device element
 * per device, filled through DeviceInfoFactory and shared attribute helpers. Two serial sets are
 * threaded through the adders. One holds serials already written, so a device found by several
 * sources is listed once; the other holds serials of managed devices in Unreserved status, so raw
 * local lists leave them out. Each element carries its source object as DOM user data, and a
 * device whose details fail to load is logged and skipped.
 */
package com.torlelin.device;

import com.torlelin.application.StudioConfig;
import com.torlelin.cloudserver.api.CloudServerDeviceInfo;
import com.torlelin.device.android.AndroidDevice;
import com.torlelin.device.ios.IosDeviceModel;
import com.torlelin.image.agent.ControllerManager;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.cloud.DeviceRecord;
import com.torlelin.image.agent.cloud2.CloudServerController;
import com.torlelin.image.agent.cloudcache.CloudServerCache;
import com.torlelin.image.agent.iphone.iosbridge.IosDeviceRegistry;
import com.torlelin.image.agent.iphone.iosbridge.IosDevice;
import com.torlelin.image.agent.wp.WPScreenController;
import com.torlelin.ios.simulator.Simulator;
import com.torlelin.logging.Log4jConfigurator;

import java.io.StringWriter;
import java.util.HashSet;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DeviceListBuilder {

    private static Logger log = Log4jConfigurator.getLogger(DeviceListBuilder.class);

    /**
     * Serialization asks for the XML declaration, indentation and UTF-8, but because the output
     * goes to a StringWriter the encoding only shows in the declaration. Any failure, including
     * building the transformer, is rethrown as InternalException.
     */
    public static String documentToString(Document document) {
        StringWriter sw = new StringWriter();
        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer transformer = null;

        try {
            transformer = tf.newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
            transformer.setOutputProperty(OutputKeys.METHOD, "xml");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");

            transformer.transform(new DOMSource(document), new StreamResult(sw));
        } catch (Exception e) {
            throw new InternalException(e, "Failed to convert document to text", InternalException.INTERNAL_ERROR);
        }

        return sw.toString();
    }

    public static Document buildDevicesDocument() {
        HashSet<String> deviceSerialNumbers = new HashSet<String>();
        HashSet<String> unreservedSerialNumbers = new HashSet<>();
        Document document;
        Element root;
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder documentBuilder = null;
        try {
            documentBuilder = documentBuilderFactory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new RuntimeException(e);
        }
        document = documentBuilder.newDocument();
        root = document.createElement("devices");
        document.appendChild(root);

        // When ready, only managed devices are listed. Otherwise local sources come before cloud
        // records, so a cloud record whose serial is already listed is skipped. In legacy mode
        // addLocalDevices, and with it the managed devices, is skipped and only cloud records
        // appear.
        if (StudioConfig.ready) {
            addAgentDevices(root, deviceSerialNumbers, unreservedSerialNumbers);
        } else {
            if (!StudioConfig.legacyMode) {
                addLocalDevices(root, deviceSerialNumbers, unreservedSerialNumbers);
            }
            addCloudDevices(root, deviceSerialNumbers, unreservedSerialNumbers);
        }
        return document;
    }

    private static void addCloudDevices(
            Element root, HashSet<String> deviceSerialNumbers, HashSet<String> unreservedSerialNumbers) {
        for (DeviceRecord record : CloudServerCache.CACHE.getRemoteDevicesInfo()) {
            // Records are skipped when their serial is already listed, their status equals
            // "unreserved offline" ignoring case, or their status contains "unauthorized" or
            // "error". For example, "Error" and "Unreserved Offline" are dropped while "Online" is
            // kept.
            if ((deviceSerialNumbers
                    .contains(record.getDeviceId())) ||
                    record.getDeviceStatus().equalsIgnoreCase("unreserved offline") ||
                    record.getDeviceStatus().toLowerCase().contains("unauthorized") ||
                    record.getDeviceStatus().toLowerCase().contains("error")) {
                continue;
            }
            Element deviceElement = root.getOwnerDocument().createElement("device");
            // If filling fails, the element is discarded before being appended and its serial is
            // not recorded.
            try {
                addRemoteDevice(record, deviceElement, unreservedSerialNumbers);
            } catch (Exception e) {
                log.warn("The device might be disconnect", e);
                continue;
            }
            // The record travels on the element under "remote-device", so a caller can map an
            // entry back to its source; the null handler means no callback on clone, import or
            // rename.
            deviceElement.setUserData("remote-device", record, null);
            deviceSerialNumbers.add(record.getDeviceId());
            root.appendChild(deviceElement);
        }
    }

    private static void addLocalDevices(
            Element root, HashSet<String> deviceSerialNumbers, HashSet<String> unreservedSerialNumbers) {
        // Managed devices go first. Their serials, and the serials of managed Unreserved devices,
        // then block the raw adb and iOS entries that follow.
        addAgentDevices(root, deviceSerialNumbers, unreservedSerialNumbers);
        AndroidDevice[] androidDevices = AdbManager.getInstance().getLocalBridge().getDevices();
        for (AndroidDevice androidDevice : androidDevices) {
            if (deviceSerialNumbers.contains(androidDevice.getSerialNumber())
                    || unreservedSerialNumbers.contains(androidDevice.getSerialNumber())) {
                continue;
            }

            Element deviceElement = root.getOwnerDocument().createElement("device");
            try {
                addAndroidDevice(androidDevice, deviceElement);
            } catch (Exception e) {
                log.warn("The device might be disconnect", e);
                continue;
            }
            deviceElement.setUserData("device", androidDevice, null);
            // Only raw Android and Windows Phone entries set emulator here; simulators and managed
            // iOS app emulators set it elsewhere.
            deviceElement.setAttribute("emulator", androidDevice.isEmulator() ? "true" : "false");
            deviceSerialNumbers.add(androidDevice.getSerialNumber());
            root.appendChild(deviceElement);
        }

        for (IosDevice iosDevice : IosDeviceRegistry.getInstance().getDevices()) {
            if (deviceSerialNumbers.contains(iosDevice.getSerialNumber())
                    || unreservedSerialNumbers.contains(iosDevice.getSerialNumber())
            ) {
                continue;
            }

            Element deviceElement = root.getOwnerDocument().createElement("device");
            try {
                addIosDevice(iosDevice, deviceElement);
            } catch (Exception e) {
                log.warn("The device might be disconnect", e);
                continue;
            }
            deviceElement.setUserData("device", iosDevice, null);
            deviceSerialNumbers.add(iosDevice.getSerialNumber());
            root.appendChild(deviceElement);
        }

        // Simulators are checked against listed serials only, not against unreservedSerialNumbers.
        addSimulators(root, deviceSerialNumbers);

        for (WPScreenController wpScreenController : DeviceManager.getInstance().getWindowsPhoneDevices()) {
            // Remote Windows Phone devices are left out here, and none is checked against
            // unreservedSerialNumbers.
            if (deviceSerialNumbers.contains(wpScreenController.getDeviceInfo().getSerialNumber())
                    || wpScreenController.getDeviceInfo().isRemote()) {
                continue;
            }
            Element deviceElement = root.getOwnerDocument().createElement("device");
            try {
                addWindowsPhoneDevice(wpScreenController, deviceElement);
            } catch (Exception e) {
                log.warn("The device might be disconnect", e);
                continue;
            }
            deviceElement.setUserData("device", wpScreenController, null);
            deviceElement.setAttribute("emulator", wpScreenController.getDeviceInfo().isEmulator() ? "true" : "false");
            deviceSerialNumbers.add(wpScreenController.getDeviceInfo().getSerialNumber());
            root.appendChild(deviceElement);
        }
    }

    /**
     * Devices reporting Offline are dropped. Those reporting Unreserved are not listed, but their
     * serials are collected for the later local checks.
     */
    public static void addAgentDevices(Element root, HashSet<String> deviceSerialNumbers, HashSet<String> unreservedSerialNumbers) {
        for (Device device : DeviceManager.getInstance().getDevices()) {
            if (device.getStatus() == DeviceStatus.Offline) {
                continue;
            }
            if (device.getStatus() == DeviceStatus.Unreserved) {
                unreservedSerialNumbers.add(device.getDeviceInfo().getSerialNumber());
                continue;
            }
            Element deviceElement = root.getOwnerDocument().createElement("device");
            try {
                addDevice(device, deviceElement);
            } catch (Exception e) {
                log.warn("The device might be disconnect", e);
                continue;
            }
            deviceElement.setUserData("device", device,null);
            deviceSerialNumbers.add(device.getDeviceInfo().getSerialNumber());
            root.appendChild(deviceElement);
        }
    }

    private static void addRemoteDevice(DeviceRecord record, Element element, HashSet<String> unreservedSerialNumbers) {
        DeviceGenericInfo deviceInfo = DeviceInfoFactory.getAgentDeviceInfo(record);
        deviceInfo.addToElement(element);
        element.setAttribute("remote", "true");
        boolean inUiList = false;
        for (Device device : DeviceManager.getInstance().getDevices()) {
            // added is "true" when some managed device has exactly the record's serial, compared
            // case-sensitively.
            if (device.getDeviceInfo().getSerialNumber().equals(record.getDeviceId())) {
                inUiList = true;
                break;
            }
        }
        if (inUiList) {
            element.setAttribute("added", "true");
        } else {
            element.setAttribute("added", "false");
        }
        // Category, status and audio support are copied as the record reports them.
        element.setAttribute("category", record.getServerInfo().getDeviceCategory());
        element.setAttribute("status", record.getDeviceStatus());
        element.setAttribute("reservedtoyou",
                String.valueOf(record.isReservedForMe()));
        addDeviceAttributes(element, record.getDeviceId(), String.valueOf(record.getAudioSupport()));
    }

    public static void addDevice(Device device, Element deviceElement) {
        DeviceGenericInfo deviceInfo;
        // Remote managed devices take their details from the cloud server cache, and reservedtoyou
        // is the boolean returned by setAutoRefresh(false). Local ones get their details from the
        // controller and their own category. iOS app emulators also get emulator="true" plus the
        // simulator's boot status, or "Unkwown" when none is found.
        if (device.getDeviceInfo().isRemote()) {
            deviceInfo = DeviceInfoFactory.getCloudDeviceInfo(device);
            deviceElement.setAttribute("reservedtoyou",
                    String.valueOf(device.setAutoRefresh(false)));
            deviceElement.setAttribute("remote", "true");
        } else {
            deviceInfo = DeviceInfoFactory.getLocalDeviceInfo(device);
            deviceElement.setAttribute("remote", "false");
            deviceElement.setAttribute("category", device.getDeviceCategory().toString());
            if (DeviceManager.isIosAppEmulator(device)) {
                deviceElement.setAttribute("bootStatus", findSimulatorInfo(device).map(i -> i.status).orElse("Unkwown"));
                deviceElement.setAttribute("emulator", "true");
            }
        }
        // Every device reaching this point is managed, so added is always true here, unlike in the
        // raw adders below.
        deviceElement.setAttribute("added", "true");
        deviceInfo.addToElement(deviceElement);
        addDeviceAttributes(deviceElement, device.getDeviceInfo().getSerialNumber(),
                String.valueOf(device.isAudioSupported()));
    }

    public static void addAndroidDevice(AndroidDevice androidDevice,
                                        Element androidDeviceElement) {
        // Raw adb devices are unmanaged: remote and added are false, and audio is written as
        // false.
        DeviceGenericInfo deviceInfo = DeviceInfoFactory.getAndroidDeviceInfo(androidDevice);
        deviceInfo.addToElement(androidDeviceElement);
        androidDeviceElement.setAttribute("remote", "false");
        androidDeviceElement.setAttribute("added", "false");
        addDeviceAttributes(androidDeviceElement, androidDevice.getSerialNumber(),
                Boolean.FALSE.toString());
    }

    private static void addDeviceAttributes(Element androidDeviceElement, String serial,
                                            String audioSupport) {
        // The agent port looked up by serial becomes the agent attribute. A port of 0 gives
        // used="false"; any other port, say 8889, gives agent="8889" and used="true".
        int port = ControllerManager.getInstance().getAgentPortBySerial(serial);
        androidDeviceElement.setAttribute("agent", String.valueOf(port));
        androidDeviceElement.setAttribute("used", port != 0 ? "true" : "false");
        androidDeviceElement.setAttribute("audio", audioSupport);
    }

    public static void addIosDevice(IosDevice iosDevice, Element iOsDeviceElement) {
        DeviceInfoFactory.getIosDeviceInfo(iosDevice).addToElement(iOsDeviceElement);
        iOsDeviceElement.setAttribute("remote", "false");
        iOsDeviceElement.setAttribute("added", "false");
        addDeviceAttributes(iOsDeviceElement, iosDevice.getSerialNumber(), Boolean.FALSE.toString());
    }

    public static void addWindowsPhoneDevice(WPScreenController wpScreenController,
                                             Element windowsPhoneDeviceElelement) {
        DeviceGenericInfo deviceInfo = DeviceInfoFactory.getLocalDeviceInfo(wpScreenController);
        deviceInfo.addToElement(windowsPhoneDeviceElelement);
        windowsPhoneDeviceElelement.setAttribute("remote", "false");
        windowsPhoneDeviceElelement.setAttribute("added", "false");
        addDeviceAttributes(windowsPhoneDeviceElelement,
                wpScreenController.getDeviceInfo().getSerialNumber(), Boolean.FALSE.toString());
    }

    /**
     * Takes the first cloud device whose ID matches the serial ignoring case and whose status is
     * "online". With a match the DeviceInfo is refreshed from it; otherwise only the remote agent
     * is set. Any exception is swallowed, leaving DeviceInfo as far as it got.
     */
    public static void updateFromCloud(String remoteAgent, DeviceInfo deviceInfo) {
        try {
            Optional<CloudServerDeviceInfo> found = CloudServerController.CONTROLLER.getDevices().stream()
                    .filter(ci -> deviceInfo.getSerialNumber().equalsIgnoreCase(ci.getDeviceId()))
                    .filter(ci -> "online".equalsIgnoreCase(ci.getDeviceStatus()))
                    .findFirst();
            if (found.isPresent()) {
                deviceInfo.updateFromCloudInfo(found.get());
            } else {
                deviceInfo.setRemoteAgent(remoteAgent);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Two devices are the same when their serial numbers are equal. A null device, null info or
     * null first serial gives false, so two devices both without a serial do not count as the
     * same.
     */
    public static boolean isSameDevice(Device device1, Device device2) {
        if (device1 == null || device2 == null) {
            return false;
        }
        if (device1.getDeviceInfo() == null || device2.getDeviceInfo() == null) {
            return false;
        }
        if (device1.getDeviceInfo().getSerialNumber() == null) {
            return false;
        }
        return device1.getDeviceInfo().getSerialNumber()
                .equals(device2.getDeviceInfo().getSerialNumber());
    }

    public static String[] parseVersion(String str) {
        Matcher matcher = Pattern.compile("(\\d+)(?:\\.(\\d+)|)\\w*(?:\\.(\\d+)|)\\w*(?:\\.(\\d+)|)")
                .matcher(str);
        // For a string with no digit, find returns false and group(1) then throws
        // IllegalStateException.
        matcher.find();
        String majorVersion = matcher.group(1);
        String minorVersion = "0";
        String semanticVersion = "0";
        String buildId = "0";
        if (matcher.group(2) != null) {
            minorVersion = matcher.group(2);
        }
        if (matcher.group(3) != null) {
            semanticVersion = matcher.group(3);
        }
        if (matcher.group(4) != null) {
            buildId = matcher.group(4);
        }
        return new String[]{majorVersion.concat(".").concat(minorVersion),
                semanticVersion.concat(".").concat(buildId)};
    }

    /**
     * Finds the simulator info for the serial number of the given device.
     */
    private static Optional<Simulator> findSimulatorInfo(Device device) {
        // A null simulator from getSimulator gives an empty Optional, as does any exception, which
        // is logged; addDevice then falls back to its default boot status.
        String serial = device.getDeviceInfo().getSerialNumber();
        try {
            return Optional.ofNullable(DeviceManager.getInstance().getSimulatorControl().getSimulator(serial));
        } catch (Exception e) {
            log.error("Failed to get simulator info for device with Serial number: " + serial, e);
            return Optional.empty();
        }
    }

    /**
     * Adds all iOS simulators of the local machine that are not listed yet to the devices document.
     */
    private static void addSimulators(Element root, HashSet<String> deviceSerialNumbers) {
        DeviceManager manager = DeviceManager.getInstance();
        // Check if simulators are supported on the current machine; the right side holds the reason if not
        Pair<Boolean, String> simulatorSupported = manager.checkSimulatorSupport();
        // On unsupported machines this returns before any simulator is listed, leaving the serial
        // set unchanged; the reason is only logged at debug level.
        if (!simulatorSupported.getLeft()) {
            log.debug("Simulator not supported - won't be added to devices list " + simulatorSupported.getRight());
            return;
        }
        try {
            manager.getSimulatorControl().getSimulators()
                    .stream()
                    // Filter simulators that are already in the devices document (local devices)
                    .filter(s -> !deviceSerialNumbers.contains(s.getSerialNumber()))
                    // Add simulator info to the devices document
                    .forEach(s -> {
                        log.debug("Add simulator info to document: " + s.getSerialNumber());
                        Element deviceElement = root.getOwnerDocument().createElement("device");
                        // Serials are added inside forEach while the sequential stream filters
                        // lazily, so a simulator whose serial repeats later in the same list is
                        // listed once.
                        addSimulatorDevice(s, deviceElement, deviceSerialNumbers);
                        root.appendChild(deviceElement);
                    });
        } catch (Exception e) {
            // An exception stops the remaining simulators, and elements already appended stay in
            // the document.
            log.error("Error encountered while collections simulators info", e);
        }
    }

    /**
     * Adds a single simulator to the devices tree
     */
    private static void addSimulatorDevice(
            Simulator simulator, Element simulatorDeviceElement, HashSet<String> deviceSerialNumbers) {
        // Attributes are written directly instead of through DeviceGenericInfo; the serialnumber
        // attribute is lowercased while the serial set keeps the original case.
        simulatorDeviceElement.setAttribute("name", simulator.name);
        simulatorDeviceElement.setAttribute("emulator", "true");
        simulatorDeviceElement.setAttribute("serialnumber", simulator.getSerialNumber().toLowerCase());
        simulatorDeviceElement.setAttribute("os", "ios");
        simulatorDeviceElement.setAttribute("version", simulator.version);
        // An identifier that IosDeviceModel.find cannot resolve makes toString throw on null,
        // which ends the whole simulator loop in addSimulators.
        simulatorDeviceElement.setAttribute("model", IosDeviceModel.find(simulator.modelIdentifier).toString());
        simulatorDeviceElement.setAttribute("remote", "false");
        simulatorDeviceElement.setAttribute("added", "false");
        simulatorDeviceElement.setAttribute("used", "false");
        simulatorDeviceElement.setAttribute("sessionId", "");
        simulatorDeviceElement.setAttribute("bootStatus", simulator.status);
        deviceSerialNumbers.add(simulator.getSerialNumber());
    }

}
