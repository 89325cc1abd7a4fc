/*
 * Names four log level choices; declaration order fixes their ordinal values.
 */
package com.torlelin.imagestudio.loglevel;

public enum LogLevel {
    Debug,
    Error,
    Info,
    Default
}
