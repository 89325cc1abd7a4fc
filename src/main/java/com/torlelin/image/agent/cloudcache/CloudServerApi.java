/*
 * Declares the queries a cloud server connection answers; CloudServerCache calls isReady first in
 * each poll and uses its own defaults instead of the other methods while it returns false.
 */
package com.torlelin.image.agent.cloudcache;

import com.torlelin.cloudserver.api.CloudServerDeviceInfo;
import com.torlelin.cloudserver.api.CloudServerLicenseInfo;
import com.torlelin.cloudserver.api.CloudServerUserInfo;
import com.torlelin.image.agent.cloud2.CloudConnectionStatus;

import java.util.Map;
import java.util.Set;

public interface CloudServerApi {

    boolean isReady();

    String getServerAddress();

    CloudServerUserInfo getUserInfo();

    CloudServerLicenseInfo getLicenseExpiration();

    CloudServerLicenseInfo getLicenseAccess();

    Map<String, String> getCloudServerConfiguration();

    CloudConnectionStatus getConnectivityInfo();

    Set<CloudServerDeviceInfo> getDevices();

}
