package com.torlelin.cloudagent.api;

import java.io.Serializable;

/**
 * Why the client makes an agent call; the agent logs it with the call.
 */
public class CloudApiOpReasoning implements Serializable {
    /**
     * Must stay the same on client and agent, or the other side's objects fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    private final String code;

    /**
     * Private so codes come only from factory methods such as createSTA90.
     */
    private CloudApiOpReasoning(String code) {
        this.code = code;
    }

    public static CloudApiOpReasoning createSTA90() {
        return new CloudApiOpReasoning("STA90");
    }

    public String getCode() {
        return code;
    }
}
