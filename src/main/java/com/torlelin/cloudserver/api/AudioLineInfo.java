package com.torlelin.cloudserver.api;

import java.io.Serializable;

/**
 * Bean sent between the cloud server and this client.
 */
public class AudioLineInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Every field starts null and stays so until set; the implicit constructor and the setters let
     * the bean be filled field by field.
     */
    private String inLineName;
    private String inLineAudioHost;
    /**
     * Ports are kept as text; a blank or non-numeric value fails only where a caller parses it.
     */
    private String inLineAudioPort;
    private String outLineName;
    private String outLineAudioHost;
    private String outLineAudioPort;

    public String getInLineName() {
        return inLineName;
    }

    public void setInLineName(String inLineName) {
        this.inLineName = inLineName;
    }

    public String getInLineAudioHost() {
        return inLineAudioHost;
    }

    public void setInLineAudioHost(String inLineAudioHost) {
        this.inLineAudioHost = inLineAudioHost;
    }

    public String getInLineAudioPort() {
        return inLineAudioPort;
    }

    public void setInLineAudioPort(String inLineAudioPort) {
        this.inLineAudioPort = inLineAudioPort;
    }

    public String getOutLineName() {
        return outLineName;
    }

    public void setOutLineName(String outLineName) {
        this.outLineName = outLineName;
    }

    public String getOutLineAudioHost() {
        return outLineAudioHost;
    }

    public void setOutLineAudioHost(String outLineAudioHost) {
        this.outLineAudioHost = outLineAudioHost;
    }

    public String getOutLineAudioPort() {
        return outLineAudioPort;
    }

    public void setOutLineAudioPort(String outLineAudioPort) {
        this.outLineAudioPort = outLineAudioPort;
    }
}
