/*
 * Declares seven plain constants with no fields or methods; any behavior comes from code that uses
 * them.
 */
package com.torlelin.image.agent.cloudcache;

enum SyncKind {
    DEVICES,
    USER_INFO,
    SERVER_ADDRESS,
    CONNECTIVITY_INFO,
    SERVER_CONFIGURATION,
    CLIENT_ACCESS_LICENSE_INFO,
    CLIENT_LICENSE_EXPIRATION,
}
