/*
 * Three cloud status constants that carry no data or behavior.
 */
package com.torlelin.image.agent.cloud2;

public enum CloudStatus {
    Live,
    NoReservation,
    NoDevices
}
