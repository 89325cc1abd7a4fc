/*
 * Synchronization states; UNKNOWN is declared first, so its ordinal is 0.
 */
package com.torlelin.image.roll;

public enum SyncState {
    UNKNOWN,
    SYNCED,
    OUT_OF_SYNC,
    RUNNING
}
