/*
 * Device listener that holds the roll singleton. The singleton is a DefaultRollManager, so it
 * registers with DeviceManager when this class initialises. Besides the device callbacks, whose
 * bodies do nothing, it reports whether a manual multiplier license feature is present and maps
 * each RollRole to an icon path and an icon.
 */
package com.torlelin.image.roll;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceListener;
import com.torlelin.device.DeviceStatus;
import com.torlelin.licenseutil.LicenseFeature;
import com.torlelin.licenseutil.LicenseManager2;

import imagestudio.actions.ActionRecorder;

import java.util.HashSet;
import java.util.Set;

import javax.swing.ImageIcon;

import org.apache.log4j.Logger;

public class RollManager implements DeviceListener {

    private static RollManager INSTANCE = new DefaultRollManager();
    private static Logger _log = Logger.getLogger(RollManager.class);

    public static RollManager getInstance() {
        return INSTANCE;
    }


    private AbstractDevice currentDevice = null;
    private Set<AbstractDevice> devices = new HashSet<AbstractDevice>();

    public AbstractDevice getCurrentDevice() {
        return currentDevice;

    }


    @Override
    public synchronized void onEvent(Device dev, DeviceStatus status) {
        if (status == DeviceStatus.Open) {
        }
    }

    @Override
    public void onStart(Device dev) {
    }

    @Override
    public void onStop(Device dev) {
    }

    @Override
    public void onError(Device dev) {
    }

    @Override
    public void onRestart(Device dev) {
    }


    /**
     * True when the license lists either the Android or the iOS manual multiplier feature; the
     * features are fetched a second time, for the iOS check, only when the Android one is absent.
     */
    public static boolean isManualMultiplierEnabled() {
        return LicenseManager2.getInstance().getFeatures().contains(LicenseFeature.MANUAL_MULTIPLIER_ANDROID) || LicenseManager2.getInstance().getFeatures().contains(LicenseFeature.MANUAL_MULTIPLIER_IOS);
    }

    /**
     * Loads the role's icon through ActionRecorder.loadIcon, using the path chosen by
     * getRoleIconPath.
     */
    public ImageIcon getRoleIcon(RollRole role) {
        String path = getRoleIconPath(role);
        return ActionRecorder.loadIcon(path);
    }

    /**
     * Each of the three roles has its own path, and the empty default is returned only for a
     * constant this switch does not list. A null role throws NullPointerException at the switch.
     */
    public String getRoleIconPath(RollRole role) {
        String path = "";
        switch (role) {
            case FOLLOWER:
                path = "/imagestudio/resources/ico_Follower";
                break;
            case LEADER:
                path = "/imagestudio/resources/ico_Leader";
                break;
            case NO_ROLL:
                path = "/imagestudio/resources/ico_disabled";
                break;
        }
        return path;
    }


}
