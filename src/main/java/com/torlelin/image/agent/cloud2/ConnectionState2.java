/*
 * Three connection outcomes: connected, disconnected, or error.
 */
package com.torlelin.image.agent.cloud2;

public enum ConnectionState2 {
    Connected,
    Disconnected,
    Error;
}
