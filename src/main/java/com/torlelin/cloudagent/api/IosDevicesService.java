package com.torlelin.cloudagent.api;

import java.util.List;
import java.util.Map;

/**
 * A service of a cloud agent, called over HTTP invoker (see AgentManagementClientFactory).
 */
public interface IosDevicesService {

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

    void mayfly(String serialNumber);

    void onScreenshotSupplierConnectionStart(String value, ScreenConnectionListener.ScreenProviderServiceType arg);

    void onScreenshotSupplierConnectionStop(String value, ScreenConnectionListener.ScreenProviderServiceType arg);

    void sendHome(String serialNumber);

    void setDeviceCachedImageParameters(String value, double arg, int number, int number3, int number4, int number5);

    void setDeviceQuality(int brightness, String serialNumber);

    void startApplication(String serialNumber, String app);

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

    String webinspectorRunJs(String serialNumber, String command, Integer tab);

    boolean isValeriaEnabled(String aGrid, String aHwSerialNumber, CloudApiOpReasoning arg);

    IosSlicedImage getSlicedImage(String serialNumber);
}
