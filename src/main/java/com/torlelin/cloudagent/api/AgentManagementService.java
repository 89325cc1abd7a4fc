package com.torlelin.cloudagent.api;

/**
 * A service of a cloud agent, called over HTTP invoker (see AgentManagementClientFactory).
 */
public interface AgentManagementService {

    /**
     * Called through an HTTP invoker proxy: arguments and results go by Java serialization, and
     * remote failures arrive as unchecked exceptions.
     */
    void closeTunnel(int local);

    int getAndroidPort();

    int getFreePort();

    int getOSType();

    String getVersion();

    boolean isAudioPlaying(String outLineName);

    boolean isAudioRecording(String inLineName);

    int openTunnel(String username, String hostname, String agnet, String device, int port);

    String runAdbShell(long millis, String[] commandWithArguments);

    byte[] sendTestData(int number);

    void startAudioPlay(String remoteFileName, String outLineName);

    void startAudioRecording(String inLineName);

    void stopAudioPlay(String outLineName);

    void stopAudioRecording(String inLineName);
}
