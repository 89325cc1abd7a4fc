/*
 * Turns the various device sources into DeviceGenericInfo records, which DeviceListBuilder writes
 * into device-list XML through addToElement. Each static method starts a new record, fills
 * whatever host, OS, serial, model, version, name, manufacturer, location and category its source
 * supplies, and returns it; anything the source lacks is left unset. The sources are a local iOS
 * bridge device, a cloud DeviceRecord, a managed Device dispatched on its controller class, a raw
 * Android device and a managed Device looked up in the cloud server cache. The iOS paths share
 * toModelName to turn a product type into a display name.
 */
package com.torlelin.device;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.IosDevicesService;
import com.torlelin.cloudserver.api.CloudServerDeviceInfo;
import com.torlelin.device.android.AndroidDevice;
import com.torlelin.device.ios.IosDeviceModel;
import com.torlelin.device.ios.IosDeviceUtils;
import com.torlelin.image.agent.cloud.DeviceRecord;
import com.torlelin.image.agent.cloud2.CloudServerManager;
import com.torlelin.image.agent.cloudcache.CloudServerCache;
import com.torlelin.image.agent.iphone.iosbridge.IosDevice;
import com.torlelin.image.agent.wp.WPScreenController;

import java.util.HashMap;
import java.util.Map;

public class DeviceInfoFactory {

    /**
     * Host is fixed to the loopback address, and manufacturer and OS to Apple and iOS. Model,
     * version and name come from the property map IosDeviceUtils returns for the serial, and the
     * raw DEVICE_TYPE is kept alongside the resolved model name.
     */
    public static DeviceGenericInfo getIosDeviceInfo(IosDevice iosDevice) {
        DeviceGenericInfo deviceGenericInfo = new DeviceGenericInfo();
        deviceGenericInfo.setHost("127.0.0.1");
        deviceGenericInfo.setManufacture("Apple");
        deviceGenericInfo.setOs("iOS");
        deviceGenericInfo.setSerialNumber(iosDevice.getSerialNumber());
        Map<String, String> props = IosDeviceUtils
                .getDeviceProperties(iosDevice.getSerialNumber());
        String deviceType = props.get("DEVICE_TYPE");
        String productVersion = props.get("PRODUCT_VERSION");
        String deviceName = props.get("DEVICE_NAME");
        String model = toModelName(deviceType);
        deviceGenericInfo.setiosDeviceType(deviceType);
        deviceGenericInfo.setModel(model);
        deviceGenericInfo.setVersion(productVersion);
        deviceGenericInfo.setName(deviceName);
        return deviceGenericInfo;
    }

    /** The display name of an iOS product type such as "iPhone9,1"; null for none. */
    private static String toModelName(String deviceType) {
        IosDeviceModel model = IosDeviceModel.find(deviceType);
        return model == null ? null : model.toString();
    }

    public static DeviceGenericInfo getAgentDeviceInfo(DeviceRecord record) {
        DeviceGenericInfo deviceGenericInfo = new DeviceGenericInfo();
        deviceGenericInfo.setHost(record.getServerInfo().getAgentHost());
        deviceGenericInfo.setLocation(record.getServerInfo().getAgentLocation());
        deviceGenericInfo.setManufacture(record.getServerInfo().getManufacturer());
        deviceGenericInfo.setModel(record.getServerInfo().getDeviceModel());
        deviceGenericInfo.setName(record.getServerInfo().getDescription());
        deviceGenericInfo.setOs(record.getDeviceType());
        // WP8 is matched by name ignoring case and replaced by the readable "Windows Phone"; any
        // other device type is kept as reported.
        if (record.getDeviceType().toString().equalsIgnoreCase(DeviceType.WP8.toString())) {
            deviceGenericInfo.setOs("Windows Phone");
        }
        deviceGenericInfo.setSerialNumber(record.getDeviceId());
        deviceGenericInfo.setVersion(record.getServerInfo().getOsVersion());
        return deviceGenericInfo;
    }

    public static DeviceGenericInfo getLocalDeviceInfo(Device device) {
        DeviceInfo deviceInfo = device.getDeviceInfo();
        String remoteAgent = deviceInfo.getRemoteAgent();
        DeviceGenericInfo deviceGenericInfo = new DeviceGenericInfo();
        deviceGenericInfo.setHost(remoteAgent);
        deviceGenericInfo.setName(deviceInfo.getName());
        deviceGenericInfo.setSerialNumber(deviceInfo.getSerialNumber());

        // The first matching controller class wins, so a device that is an instance of more than
        // one gets the earlier branch. A device of none of the three keeps only host, name and
        // serial.
        if (device instanceof WPScreenController) {
            deviceGenericInfo.setOs("Windows Phone");
        } else if (device instanceof DeviceController) {
            deviceGenericInfo.setOs("Android");

            // Android build properties are read only when a control object exists. A control
            // object of another type makes the cast throw, and DeviceListBuilder then skips the
            // device with a warning.
            if (device.getControlObject() != null) {
                AndroidDevice androidDeviceDriver = (AndroidDevice) device.getControlObject();
                Map<String, String> properties = androidDeviceDriver.getProperties();
                deviceGenericInfo.setVersion(properties.get("ro.build.version.release"));
                deviceGenericInfo.setModel(properties.get("ro.product.model"));
                deviceGenericInfo.setManufacture(properties.get("ro.product.manufacturer"));
            }
        } else if (device instanceof ExtendedDeviceController) {
            deviceGenericInfo.setManufacture("Apple");
            deviceGenericInfo.setOs("iOS");
            // Only devices on host "usb" are queried live; any other host falls back to the model
            // stored on DeviceInfo and sets no version.
            if (deviceInfo.getHost() != null && deviceInfo.getHost().equalsIgnoreCase("usb")) {
                Map<String, String> props;
                try {
                    // Simulated devices are not queried. The type is String.valueOf the stored
                    // model, which gives "null" when none is stored, and the version comes from
                    // the controller.
                    if (deviceInfo.isEmulator()) {
                        props = new HashMap<>();
                        props.put("DEVICE_TYPE", String.valueOf(deviceInfo.getIosDevice()));
                        props.put("PRODUCT_VERSION", ((ExtendedDeviceController) device).getVersion());
                    } else {
                        if (!deviceInfo.isRemote()) {
                            props = IosDeviceUtils.getDeviceProperties(deviceInfo.getSerialNumber());
                        } else {
                            IosDevicesService iosDeviceService = null;
                            try {
                                // remote agent is given as host:port
                                String[] parts = deviceInfo.getRemoteAgent().split(":");
                                // For "agenthost:8100", parts gives host "agenthost" and port
                                // 8100. A value without a colon, or with a non-numeric port,
                                // throws here and lands in the Throwable catch below.
                                iosDeviceService = AgentManagementClientFactory
                                        .createIosService(parts[0], Integer.parseInt(parts[1]), 30000,
                                                deviceInfo.isAgentSecured());
                                props = iosDeviceService.getDeviceProperties(deviceInfo.getSerialNumber());
                            } finally {
                                // The client is closed whether or not the property call succeeds;
                                // it stays null when creating it failed.
                                if (iosDeviceService != null) {
                                    AgentManagementClientFactory.closeClient(iosDeviceService);
                                }
                            }
                        }
                    }

                    String model = toModelName(props.get("DEVICE_TYPE"));
                    String version = props.get("PRODUCT_VERSION");
                    deviceGenericInfo.setModel(model);
                    deviceGenericInfo.setVersion(version);
                    // Category comes from the stored model, not the fetched type: an iPad model
                    // gives TABLET, any other model gives PHONE, and no stored model leaves it
                    // unset.
                    IosDeviceModel iosModel = device.getDeviceInfo().getIosDevice();
                    if (null != iosModel) {
                        deviceGenericInfo.setDeviceCategory(iosModel.isIPad() ? DeviceCategory.TABLET : DeviceCategory.PHONE);
                    }
                } catch (Throwable e) {
                    // Any failure during the lookup, including errors, sets the model to the
                    // stored model's display name, or null, and keeps whatever version was set
                    // before the failure.
                    deviceGenericInfo.setModel(deviceInfo.getIosDevice() == null ? null : deviceInfo.getIosDevice().toString());
                }
            } else {
                deviceGenericInfo.setModel(deviceInfo.getIosDevice() == null ? null : deviceInfo.getIosDevice().toString());
            }
        }

        return deviceGenericInfo;
    }

    /**
     * The serial is stored both as serial number and as device serial number, the category comes
     * from DeviceUtils.detectDeviceCategory, and no name is set. The ro.* keys are Android system
     * properties for OS release, model and manufacturer.
     */
    public static DeviceGenericInfo getAndroidDeviceInfo(AndroidDevice androidDevice) {
        DeviceGenericInfo deviceGenericInfo = new DeviceGenericInfo();
        deviceGenericInfo.setHost("127.0.0.1");
        Map<String, String> properties = androidDevice.getProperties();
        deviceGenericInfo.setVersion(properties.get("ro.build.version.release"));
        deviceGenericInfo.setModel(properties.get("ro.product.model"));
        deviceGenericInfo.setOs("Android");
        deviceGenericInfo.setSerialNumber(androidDevice.getSerialNumber());
        deviceGenericInfo.setDeviceSerialNumber(androidDevice.getSerialNumber());
        deviceGenericInfo.setManufacture(properties.get("ro.product.manufacturer"));
        DeviceCategory dc = DeviceUtils.detectDeviceCategory(androidDevice);
        deviceGenericInfo.setDeviceCategory(dc);
        return deviceGenericInfo;
    }

    public static DeviceGenericInfo getCloudDeviceInfo(Device device) {
        DeviceInfo deviceInfo = device.getDeviceInfo();
        DeviceGenericInfo deviceGenericInfo = new DeviceGenericInfo();
        deviceGenericInfo.setHost(deviceInfo.getRemoteAgent());
        deviceGenericInfo.setName(deviceInfo.getName());
        deviceGenericInfo.setSerialNumber(deviceInfo.getSerialNumber());
        // Cloud data is used only while a cloud server is configured, and the cache is polled on
        // every call before the lookup by serial. A device missing from the cache keeps just host,
        // name and serial from DeviceInfo.
        if (CloudServerManager.getInstance().getFirstServerName() != null) {
            CloudServerCache.CACHE.pollDevices();
            CloudServerDeviceInfo cloudServerDeviceInfo = CloudServerCache.CACHE
                    .getDevice(device.getDeviceInfo().getSerialNumber());
            if (cloudServerDeviceInfo != null) {
                deviceGenericInfo.setVersion(cloudServerDeviceInfo.getOsVersion());
                deviceGenericInfo.setModel(cloudServerDeviceInfo.getDeviceModel());
                deviceGenericInfo.setOs(cloudServerDeviceInfo.getDeviceType());
                deviceGenericInfo.setManufacture(cloudServerDeviceInfo.getManufacturer());
                deviceGenericInfo.setName(cloudServerDeviceInfo.getDescription());
                deviceGenericInfo.setLocation(cloudServerDeviceInfo.getAgentLocation());
                // DeviceCategory.valueOf needs the exact constant name, so an unknown or null
                // category string throws; inside DeviceListBuilder.addDevice this drops the device
                // with a warning.
                deviceGenericInfo.setDeviceCategory(DeviceCategory.valueOf(cloudServerDeviceInfo.getDeviceCategory()));
            }
        }
        return deviceGenericInfo;
    }
}
