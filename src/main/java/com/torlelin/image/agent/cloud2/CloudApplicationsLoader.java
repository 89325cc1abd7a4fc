/*
 * Keeps the repository's cloud application map in step with the cloud server. When the controller
 * is ready, it fetches application infos, converts each to an AppPackage, drops nulls and
 * duplicates, groups them by name and sorts each group with AppUtils.sizeOrder. The repository is
 * written only when the new map differs from the current one. A single instance is created lazily
 * with double-checked locking. Every failure ends in an empty map or is swallowed, so callers
 * never see an exception.
 */
package com.torlelin.image.agent.cloud2;

import com.torlelin.cloudserver.api.CloudServerApplicationInfo;
import com.torlelin.imagestudio.app.AppPackage;
import com.torlelin.imagestudio.app.AppRepository;
import com.torlelin.imagestudio.app.AppUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class CloudApplicationsLoader {

    private static final Logger log = Logger.getLogger(CloudApplicationsLoader.class);

    /**
     * Volatile is required for the double-checked locking in getInstance, so a thread that skips
     * the lock still sees a fully built instance.
     */
    private static volatile CloudApplicationsLoader instance = null;

    private CloudApplicationsLoader() {}

    public static CloudApplicationsLoader getInstance() {
        if (instance == null) {
            synchronized (CloudApplicationsLoader.class) {
                if (instance == null) {
                    instance = new CloudApplicationsLoader();
                }
            }
        }
        return instance;
    }

    public void reloadApplications() {
        try {
            syncApplications();
        } catch (Exception e) {
            log.error("Cannot reload cloud applications", e);
        }
    }

    public void syncApplications() {
        try {
            Map<String, List<AppPackage>> currentServerApps = AppRepository.getInstance().getCloudApplications();
            Map<String, List<AppPackage>> serverApps = groupApplicationsByName();
            // When the controller is not ready or fetching fails, the new map is empty, so a
            // non-empty repository map is replaced by an empty one.
            if (!currentServerApps.equals(serverApps)) {
                AppRepository.getInstance().setCloudApplications(serverApps);
            }
        } catch (Exception ignored) {
        }
    }

    private Map<String, List<AppPackage>> groupApplicationsByName() {
        Comparator<? super AppPackage> appPackageComparator = AppUtils.sizeOrder;
        try {
            Set<AppPackage> sortedApplications = fetchApplications();
            Map<String, List<AppPackage>> map = sortedApplications.stream()
                    .collect(Collectors.groupingBy(AppPackage::getName));
            // The set gives the groups no defined order, so sorting each list in place gives a
            // repeatable order for the equality check in syncApplications.
            map.values().stream().forEach(list -> list.sort(appPackageComparator));
            return map;
        } catch (Exception e) {
            return new HashMap<>();
        }
    }

    private Set<AppPackage> fetchApplications() {
        List<CloudServerApplicationInfo> onlineApplications = getCloudApplications();
        return toApplicationSet(onlineApplications);
    }

    private List<CloudServerApplicationInfo> getCloudApplications() {
        if (CloudServerController.CONTROLLER.isReady()) {
            return CloudServerController.CONTROLLER.getApplications();
        }
        return new ArrayList<>();
    }

    private Set<AppPackage> toApplicationSet(List<CloudServerApplicationInfo> applicationInfos) {

        // Infos that convert to null are dropped, and packages that are equal under AppPackage
        // equality collapse into one set entry.
        return applicationInfos.stream()
                .map(AppUtils::fromCloudInfo)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
    }

}
