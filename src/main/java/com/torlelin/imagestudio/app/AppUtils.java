/*
 * Static helpers for app packages. Several switch on the device type to pick an identifier, file
 * extension or display name, and the platform comparator orders apps in three stages. In
 * tmOnlyMode the "no.app" placeholder and browser apps come first, then apps are grouped by device
 * type, then priority apps come first, then apps sort by display name. Cloud-server records become
 * AppPackage objects with -1 wherever a numeric field is missing. The browser check either returns
 * a boolean or throws an InternalException whose message gives the reason the device cannot run
 * that browser.
 */
package com.torlelin.imagestudio.app;

import com.torlelin.application.StudioConfig;
import com.torlelin.cloudserver.api.CloudServerApplicationInfo;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceType;
import com.torlelin.device.DeviceUtils;
import com.torlelin.device.ExtendedDeviceController;
import com.torlelin.image.agent.appium.CapabilityKey;
import com.torlelin.image.agent.appium.CapabilityManager;

import java.io.File;
import java.util.Comparator;

import org.apache.commons.lang3.text.WordUtils;

public class AppUtils {

	/**
	 * platformOrder delegates to compareApps; sizeOrder sorts ascending by getSize.
	 */
	public static final Comparator<AppPackage> platformOrder = (a1, a2) -> compareApps(a1, a2);
	public static final Comparator<AppPackage> sizeOrder = (a1, a2) -> Long.compare(a1.getSize(), a2.getSize());

	/**
	 * Null-safe; both IOS and IOS_APP count as iOS.
	 */
	public static boolean isIosApp(AppPackage app) {
		return app != null && (
				app.getDeviceType() == DeviceType.IOS ||
				app.getDeviceType() == DeviceType.IOS_APP);
	}

    /**
     * The device type must be non-null, since switching on a null enum throws
     * NullPointerException. Android and iOS both use the package name, WP8 uses toString, and any
     * other type uses getName.
     */
    public static String getIdentifier(AppPackage app) {
        switch(app.getDeviceType()) {
            case ANDROID:
                return app.getPackageName();
            case IOS:
            case IOS_APP:
                return app.getPackageName();
            case WP8:
                return app.toString();
            default:
                return app.getName();
        }
    }

    /**
     * Linear scan of the repository that returns the first app whose toString equals the label
     * exactly. An id of -1 matches any id. Null slots are skipped, and the result is null when
     * nothing matches.
     */
    public static AppPackage findApp(String packageVersionLabel, long id) {
        AppRepository apps = AppRepository.getInstance();
        int size = apps.getApplicationCount();
        for(int ii=0; ii<size; ii++) {
            AppPackage app = apps.getAt(ii);
            if(app != null && app.toString().equals(packageVersionLabel) && (id == -1L || id == app.getId()))
                return app;
        }
        return null;
    }

    /**
     * A null device type and any type not listed below both throw InternalException with
     * INTERNAL_ERROR. For iOS, an app bundle maps to ".app" and anything else to ".ipa".
     */
    public static String getPackageExtension(AppPackage appPackage) {
		if(appPackage.getDeviceType() == null) {
			throw new com.torlelin.image.agent.InternalException(null, "Unsupported device type " + appPackage.getDeviceType(), com.torlelin.image.agent.InternalException.INTERNAL_ERROR);
		}

        switch (appPackage.getDeviceType()) {
        	case IOS_APP:
            case IOS:
                return appPackage.isAppBundle() ? ".app" : ".ipa";
            case ANDROID:
                return ".apk";
            case WP8:
                return ".xap";
            case BB:
                return ".cod";
            default:
                throw new com.torlelin.image.agent.InternalException(null, "Unsupported device type " + appPackage.getDeviceType(), com.torlelin.image.agent.InternalException.INTERNAL_ERROR);
        }
    }

    /**
     * Requires both the "a." prefix and the ".apk" suffix: "a.demo.apk" is true, "demo.apk" is
     * false.
     */
    public static boolean isAndroidApk(File file) {
        return file.getName().endsWith(".apk") && file.getName().startsWith("a.");
    }

    public static boolean isWpEmulatorFile(File appFile) {
        return appFile.getName().startsWith("__wp_emulator.");
    }

    /**
     * Replaces only the last extension: "app.v2.apk" gives "app.v2.properties". A name with no dot
     * makes lastIndexOf return -1, and substring then throws.
     */
    public static String getPropertiesFileName(File appFile) {
        int index = appFile.getName().lastIndexOf('.');
        return appFile.getName().substring(0, index) + ".properties";
    }

    /**
     * The result keeps the dot: "x.apk" gives ".apk". With no dot, substring(-1) throws.
     */
    public static String getFileExtension(File appFile) {
        return appFile.getName().substring(appFile.getName().lastIndexOf("."));
    }

    /**
     * Exact, case-sensitive match on the OS string, so "iOS" or "Android" map to UNKNOWN, as does
     * a null OS type.
     */
    public static DeviceType toDeviceType(CloudServerApplicationInfo info) {
        if(info.getOsType() == null) {
            return DeviceType.UNKNOWN;
        }

        switch (info.getOsType()) {
            case "ios":
                return DeviceType.IOS;
            case "android":
                return DeviceType.ANDROID;
            case "Windows Phone":
                return DeviceType.WP8;
            default:
                return DeviceType.UNKNOWN;
        }
    }

    /**
     * Special apps are compared first. Different device types then order by enum declaration order
     * via the ordinal difference. Equal types fall through to priority and name.
     */
    public static int compareApps(AppPackage app1, AppPackage app2) {
        int specialApp = compareSpecialApps(app1, app2);

        if (specialApp != 0) {
            return specialApp;
        }

        DeviceType dt1 = app1.getDeviceType();
        DeviceType dt2 = app2.getDeviceType();

        if (dt1 == dt2) {
            return compareByNameAndFlag(app1, app2);
        }

        return dt1.ordinal() - dt2.ordinal();
    }

    /**
     * Only active in tmOnlyMode. Because app1 is tested before app2 at each step, "no.app"
     * outranks browsers, and a browser outranks every other app.
     */
    private static int compareSpecialApps(final AppPackage app1, AppPackage app2) {
        if(StudioConfig.tmOnlyMode) {
            if(app1.getName().equals("no.app")) {
                return -1;
            }

            if(app2.getName().equals("no.app")) {
                return 1;
            }

            if(isBrowserApp(app1)) {
                return -1;
            }

            if(isBrowserApp(app2)) {
                return 1;
            }
        }

        return 0;
    }

    /**
     * Null-safe on both the app and its name.
     */
    public static boolean isBrowserApp(AppPackage app1) {
    	return app1 != null && app1.getName() != null && isBrowserName(app1.getName());
	}
    
    /**
     * Case-insensitive prefix test, so "chromebeta" and "Safari:home" also match. The name must be
     * non-null.
     */
    public static boolean isBrowserName(String name) {
        return name.toLowerCase().startsWith("Chrome".toLowerCase()) || name.toLowerCase().startsWith("Safari".toLowerCase());
    }

    /**
     * A priority app sorts before a non-priority one. When both share the same flag, display names
     * are compared ignoring case.
     */
    private static int compareByNameAndFlag(AppPackage app1, AppPackage app2) {
        boolean priority1 = app1.isPriority();
        boolean priority2 = app2.isPriority();

        if (priority1 == priority2) {
            return getDisplayName(app1).compareToIgnoreCase(getDisplayName(app2));
        }

        return priority1 ? -1 : 1;
    }

    /**
     * An id of -1 means look up by label or path alone.
     */
    public static AppPackage getApp(String labelOrPath, long id) {
        return id != -1? AppRepository.getInstance().find(labelOrPath, id) :
                AppRepository.getInstance().find(labelOrPath);
    }
    
    /**
     * The name source depends on the device type: bundle identifier for iOS, package name for
     * Android and DUMMY, app name otherwise. A null app or a null chosen name yields "Unknown".
     * Every "cloud:" occurrence is removed, so "cloud:com.x" becomes "com.x".
     */
    public static String getDisplayName(AppPackage app) {
    	if(app == null) {
    		return "Unknown";
    	}
    	
    	String appName;
    	
    	switch (app.getDeviceType()) {
    		case IOS:
    		case IOS_APP:
				appName = app.getBundleIdentifier();
				break;
    		case ANDROID:
    		case DUMMY:
    			appName = app.getPackageName();
    			break;
    		default:
    			appName = app.getAppName();
    			break;
    	}
    	
    	if(appName == null) {
    		return "Unknown";
    	}else {
        	return appName.replace("cloud:", "");
    	}
    }

    /**
     * Builds a bundled package with no local file, package file or label. The cloud name goes into
     * the bundle identifier, which getDisplayName reads for iOS, while the cloud bundle identifier
     * goes into the separate app bundle identifier field.
     */
    public static AppPackage fromCloudInfo(CloudServerApplicationInfo info) {
        if(info == null) {
            return null;
        }
        
        AppPackage app = new AppPackage();
        app.setBundled(true);
        app.setName(info.getName());
        app.setVersion(info.getVersion());
        app.setMainActivity(info.getMainActivity());
        app.setPackageName(info.getPackageName());
        app.setDeviceType(toDeviceType(info));
        app.setCameraSupported(info.getCameraSupport());
        app.setNotes(info.getNotes());
        app.setFileSize(getFileSize(info));
        app.setCreatedAt(getCreatedAtOrDefault(info));
        app.setId(getCloudId(info));
        app.setBundleIdentifier(info.getName());
        app.setAppBundleIdentifier(info.getBundleIdentifier());
        app.setFile(null);
        app.setPackageFile((File)null);
        app.setLabel(null);
        return app;
    }

    /**
     * Each of these three helpers substitutes -1 when the cloud field is null.
     */
    private static long getCloudId(CloudServerApplicationInfo info) {
		return info.getId() == null ? -1 : info.getId();
	}

	private static long getCreatedAtOrDefault(CloudServerApplicationInfo info) {
		return info.getCreatedAt() == null ? -1 : info.getCreatedAt();
	}

	private static long getFileSize(CloudServerApplicationInfo info) {
		return info.getFileSizeInBytes() == null ? -1 :info.getFileSizeInBytes();
	}

	/**
	 * Case-insensitive substring test against each known name: "MyCalculatorApp" matches a known
	 * "calculator". A null name throws.
	 */
	public static boolean matchesKnownApp(String name) {
        for (String appName : AppRepository.getInstance().getKnownAppNames()) {
            
            if (name.toLowerCase().contains(appName.toLowerCase())) {
                return true;
            }
        }
        
        return false;
    }

    /**
     * Creates an app package instance that represents a No App option.
     *
     * @param type The device type
     */
    public static AppPackage createNoApp(DeviceType type, boolean hasFat) {
        AppPackage no = new AppPackage();
        no.setName("no.app");
        no.setDeviceType(type);
        no.setVersion("");

        // Android keeps the "No Application" label in the package name and other types keep it in
        // the bundle identifier, which are the fields getDisplayName reads for Android and iOS.
        if(type == DeviceType.ANDROID) {
            no.setPackageName("No Application");
        } else {
            no.setBundleIdentifier("No Application");
        }

        // Only an IOS_APP no-app created with hasFat gets the I386 and X86_64 architectures.
        if (DeviceType.IOS_APP == type && hasFat) {
            no.setArchitectures(com.google.common.collect.ImmutableSet.of(com.torlelin.device.Architecture.I386, com.torlelin.device.Architecture.X86_64));
        }

        return no;
    }
    
    /**
     * Named "Chrome", so isBrowserApp is true and, in tmOnlyMode, it sorts ahead of ordinary apps.
     */
    public static AppPackage createChromeApp() {
        AppPackage no = new AppPackage();
        no.setName("Chrome");
        no.setDeviceType(DeviceType.ANDROID);
        no.setPackageName("Chrome");
        no.setVersion("");
        return no;
    }

    /**
     * iOS counterpart of the Chrome placeholder, with the name also stored as the bundle
     * identifier.
     */
    public static AppPackage createSafariApp() {
        AppPackage no = new AppPackage();
        no.setName("Safari");
        no.setBundleIdentifier("Safari");
        no.setDeviceType(DeviceType.IOS);
        no.setVersion("");
        return no;
    }

    /**
     * Returns false for null input or a non-browser name, and true for http/https URLs,
     * "experibrowser:" names or a supported browser. Every other case throws InternalException
     * with DEVICE_INTERACTION and a message chosen by device type.
     */
    public static boolean isSupportedBrowser(String appName, Device device) {
        if(appName == null || device == null) {
            return false;
        }
            
        if(appName.startsWith("http://") || appName.startsWith("https://") || appName.toLowerCase().startsWith("experibrowser:")) {
            return true;
        }
        
        if(!appName.toLowerCase().startsWith("chrome:") && !appName.toLowerCase().startsWith("safari:") && !appName.toLowerCase().startsWith("chromebeta:") && !appName.toLowerCase().startsWith("xwalk:") && !appName.toLowerCase().startsWith("firefox:") && !isBrowserName(appName)) {
            return false;
        }
        
        // Takes the text before the first colon and lowercases it: "Safari:home" gives "safari".
        String appBrowserName = WordUtils.capitalize(appName.split(":", 2)[0]).toLowerCase();
        
        boolean isIOS = DeviceUtils.isIosDevice(device);
        boolean isAndroid = device.getDeviceType() == DeviceType.ANDROID;
        boolean isDeviceReady = device.isActive();
        
        // On an active device, Android accepts the names in isChromiumBrowser and iOS accepts
        // safari. A bare browser name without a colon, such as "Chrome", passes regardless of
        // device type or state.
        if((isDeviceReady && ((isAndroid && isChromiumBrowser(appBrowserName)) || (isIOS && appBrowserName.equalsIgnoreCase("safari"))) || (!appName.contains(":") && isBrowserName(appName)))) {
            return true;
        }
        
        String message = appBrowserName + " is not supported";

        if(isAndroid) {
            if(appBrowserName.equalsIgnoreCase("safari")) {
                message = appBrowserName + " is not supported on Android devices ";
            } else if (!isDeviceReady) {
                message = appBrowserName + " is not supported. Android Device must be version 4.1 or above.";
            }
        } else if(isIOS) {
            if(appBrowserName.equalsIgnoreCase("chrome")) {
                message = appBrowserName + " is not supported on iOS devices";
            } else if(((ExtendedDeviceController) device).getPortNumber() < 7) {
                message = appBrowserName + " is supported on iOS 7 (or higher) devices only";
            } else if(((ExtendedDeviceController)device).isNonInstrumented()) {
                message = appBrowserName + " is not supported in this mode.\n" +
                        "Make sure your device is connected via USB";
            } else {
                message = appBrowserName + " is not supported in this mode.\n" +
                        "Make sure your device is set to enable non instrumented mode.";
            }
        } else if(device.getDeviceType() == DeviceType.BB) {
                message = appBrowserName + " is not supported in BlackBerry devices";
        } else if(device.getDeviceType() == DeviceType.WP8) {
                message = appBrowserName + " is not supported in Windows Phone devices";
        }

        throw new com.torlelin.image.agent.InternalException(null, message, com.torlelin.image.agent.InternalException.DEVICE_INTERACTION);
    }

    /**
     * The browser names accepted on Android: chrome, chromebeta, xwalk and firefox, compared
     * ignoring case.
     */
    private static boolean isChromiumBrowser(String name) {
        return name.equalsIgnoreCase("chrome") || name.equalsIgnoreCase("chromebeta") || name.equalsIgnoreCase("xwalk") || name.equalsIgnoreCase("firefox");
    }

    /**
     * Appends ":" plus the URL capability when one is set, giving "label:url"; otherwise returns
     * the label alone.
     */
    public static String describeApp(AppPackage app) {
        String result = app.toString();
        Object url = CapabilityManager.MANAGER.getCapability(app, CapabilityKey.URL);

        return result + (url == null? "" : (":" + url));
    }
}
