/*
 * Origins an application can be loaded from, local or cloud.
 */
package com.torlelin.application;

public enum AppSource {
    LOCAL_FROM_PATH,
    LOCAL_FROM_APPLICATION_MANAGER,
    CLOUD_FROM_APPLICATION_MANAGER,
    UNKNOWN;
}
