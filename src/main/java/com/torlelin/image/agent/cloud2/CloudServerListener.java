/*
 * Marker interface: a CloudServerApi subtype that adds no members.
 */
package com.torlelin.image.agent.cloud2;

import com.torlelin.image.agent.cloudcache.CloudServerApi;

public interface CloudServerListener extends CloudServerApi {
}
