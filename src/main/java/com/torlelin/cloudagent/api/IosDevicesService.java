package com.torlelin.cloudagent.api;

import java.util.List;
import java.util.Map;

/**
 * A service of a cloud agent, called over HTTP invoker (see AgentManagementClientFactory).
 */
public interface IosDevicesService {

    /**
     * Each call sends the method name, parameter types and serialized arguments; a renamed method
     * or changed type no longer finds its match on an agent built from the old interface.
     */
    void closeInstrumentsConnection(String serialNumber);

    void closeXCConnection(String serialNumber);

    void closeXCConnectionForcibly(String serialNumber);

    void createInstrumentsConnection(String appPath, String serialNumber, String instrumentsString, String jsContent);

    void createWebinspectorConnection(String serialNumber);

    List<IosApplicationInfo> getApplicationsInfo(String serialNumber);

    boolean getCachedInstrumentsConnection(String serialNumber);

    String getCurrentFrontMostApp(String serialNumber);

    IosDeviceResourceInfo getDeviceLastResourceInfo(String deviceId);

    Map<String,String> getDeviceProperties(String serialNumber);

    byte[] getDeviceScreenshotPng(String serialNumber);

    String[] getInstrumentsConnectionOutput(String serialNumber);

    String getLastEnergySample(String serialNumber, String bundleId);

    String getLastFrontMostApp(String serialNumber);

    boolean isXCConnectionAvailable(String serialNumber);

    boolean isUiAutomationConnectionAvailable(String serialNumber);

    void mayfly(String serialNumber);

    /**
     * The type goes by constant name, so both sides need the same ScreenProviderServiceType
     * constants.
     */
    void onScreenshotSupplierConnectionStart(String serialNumber, ScreenConnectionListener.ScreenProviderServiceType type);

    void onScreenshotSupplierConnectionStop(String serialNumber, ScreenConnectionListener.ScreenProviderServiceType type);

    void sendHome(String serialNumber);

    void setDeviceCachedImageParameters(String serialNumber, double agingFactor, int xSlices, int ySlices, int maxServerCacheSize, int maxClientCacheSize);

    void setDeviceQuality(int brightness, String serialNumber);

    void startApplication(String serialNumber, String app);

    /** The device log collected since the last call: a String of syslog lines or an Iterable of log entries. */
    Object getSyslogData(String deviceSerialNumber);

    void startDeviceResourceUsageInfo(String deviceId);

    void startEnergyMonitor(String serialNumber, String bundleId);

    void stopDeviceResourceUsageInfo(String deviceId);

    void stopEnergyMonitor(String serialNumber, String bundleId);

    void stopSyslogCollection(String deviceSerialNumber);

    void verifyDeviceStable(String serialNumber);

    void webinspectorClose(String serialNumber);

    Map<Integer,String[]> webinspectorGetTabs(String serialNumber);

    void webinspectorNavigate(String serialNumber, String key);

    String webinspectorRunJs(String serialNumber, String command);

    /**
     * The tab is sent boxed as an Integer; the other overload carries no tab.
     */
    String webinspectorRunJs(String serialNumber, String command, Integer tab);

    boolean isValeriaEnabled(String grid, String hwSerialNumber, CloudApiOpReasoning reasoning);

    IosSlicedImage getSlicedImage(String serialNumber);

    boolean unlockDevice(String serialNumber);

    boolean killApplication(String bundleId, String serialNumber);

    void setCurrentFrontMostApp(String serialNumber, String bundleId);

    void setLocation(String serialNumber, String latitude, String longitude);

    void clearLocation(String serialNumber);
}
