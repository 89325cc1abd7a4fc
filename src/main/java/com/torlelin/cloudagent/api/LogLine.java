package com.torlelin.cloudagent.api;

import java.io.Serializable;

/**
 * One Android log line as a cloud agent streams it (Java serialization over the logging socket).
 */
public class LogLine implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Field names and types make up the serialized form; a renamed field loses its value on the
     * other side.
     */
    public String severityLevel;
    public int pid;
    public int tid;
    public String appName;
    public String tag;
    public String timeStamp;
    public String message;
}
