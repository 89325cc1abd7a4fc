/*
 * Connection phases; CloudConnectionStatus.isConnected accepts CONNECTED and
 * NEED_TO_SELECT_PROJECT.
 */
package com.torlelin.image.agent.cloud2;

public enum  ConnectionState {
    NEED_TO_CHECK_CONNECTION,
    CONNECTED,
    DISCONNECTED,
    NEED_TO_SELECT_PROJECT
}
