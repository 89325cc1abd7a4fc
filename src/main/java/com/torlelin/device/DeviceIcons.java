/*
 * Maps a device type plus cloud, audio, wearable and simulator flags to an icon resource path. The
 * two shorter overloads feed into the full one: a category counts as wearable only when it is
 * WATCH, and the simulator flag defaults to false. Unknown device types give an empty path for
 * device icons, while browser icons throw InternalException for them.
 */
package com.torlelin.device;

import com.torlelin.image.agent.InternalException;

public class DeviceIcons {

    public static String getIconPath(DeviceType deviceType, boolean isCloud, DeviceCategory category, boolean isAudio) {
        return getIconPath(deviceType, isCloud, category == DeviceCategory.WATCH, isAudio);
    }

    public static String getIconPath(DeviceType deviceType, boolean isCloud, boolean wearable, boolean isAudio) {
        return getIconPath(deviceType, isCloud, wearable, isAudio, false);
    }

    /**
     * Flags take precedence in a fixed order. For iOS, cloud wins over simulator, so cloud plus
     * simulator gives iosCloud, and simulator matters only without cloud and audio. For Android,
     * wearable wins over audio. WP8 ignores wearable and simulator, and BB ignores all flags. A
     * null type throws NullPointerException from the switch.
     */
    public static String getIconPath(DeviceType deviceType, boolean isCloud, boolean wearable, boolean isAudio, boolean isSimulator) {
        switch (deviceType) {
            case IOS:
            case IOS_APP:
                if (isCloud && isAudio) {
                    return "/imagestudio/resources/iosAudioCloud";
                } else if (isCloud && !isAudio) {
                    return "/imagestudio/resources/iosCloud";
                } else {
                    return isAudio ? "/imagestudio/resources/iosAudio" :
                            (isSimulator ? "/imagestudio/resources/iOS simulator" : "/imagestudio/resources/ios2");
                }
            case ANDROID:
                if (wearable && isCloud) {
                    return "/imagestudio/resources/ico_wear_android_cloud";
                } else if (wearable && !isCloud) {
                    return "/imagestudio/resources/ico_wear_android";
                } else {
                    return isCloud ? (isAudio ? "/imagestudio/resources/androidAudioCloud" : "/imagestudio/resources/androidCloud") :
                            isAudio ? "/imagestudio/resources/androidAudio" : "/imagestudio/resources/android";
                }
            case WP8:
                return isCloud ? (isAudio ? "/imagestudio/resources/wpAudioCloud" : "/imagestudio/resources/wpCloud") :
                        isAudio ? "/imagestudio/resources/wpAudio" : "/imagestudio/resources/wp8";
            case BB:
                return "/imagestudio/resources/z_bb";
            default:
                return "";
        }
    }

    /**
     * Only Android and iOS types have a browser icon, which is Chrome for Android and Safari for
     * both iOS types.
     */
    public static String getBrowserIconPath(DeviceType deviceType) {

        switch (deviceType) {
			case ANDROID:
				return "/imagestudio/resources/chrome-icon";
			case IOS:
            case IOS_APP:
				return "/imagestudio/resources/safari-icon";
			default:
                throw new InternalException(null, "The requested icon for type " + deviceType + " is not supported", InternalException.INTERNAL_ERROR);
        }

    }
}
