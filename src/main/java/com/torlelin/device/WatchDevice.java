/*
 * Adapts the Android device support of BaseDevice2 to watch devices. Every constructor marks the
 * device as WATCH, installs and launches run without instrumentation, and several commands are
 * refused with InternalException. installApp resolves the given path, possibly through the
 * application repository or a cloud install, uninstalls any existing copy by package name, then
 * installs the APK and returns a launch description. Uninstalling goes through the shell package
 * manager.
 */
package com.torlelin.device;

import com.torlelin.image.agent.InternalException;
import com.torlelin.cloudserver.api.CloudServerDeviceInfo;
import com.torlelin.device.android.AndroidDevice;
import com.torlelin.device.instrumentation.android.InstrumentationOptions;
import com.torlelin.device.instrumentation.android.InstrumentationUtils;
import com.torlelin.image.agent.commands.ArgumentMap;
import com.torlelin.imagestudio.app.AppPackage;
import com.torlelin.imagestudio.app.AppRepository;
import com.torlelin.imagestudio.app.AppUtils;
import com.torlelin.utils.ThreadWaits;

import java.io.File;
import java.net.InetAddress;

import org.openqa.selenium.WebElement;

public class WatchDevice extends BaseDevice2
{

    /**
     * Only this constructor also writes the WATCH category into deviceInfo.
     */
    public WatchDevice(AndroidDevice androidDevice)
    {
        super(androidDevice);
        setDeviceCategory(DeviceCategory.WATCH);
        deviceInfo.setCategory(DeviceCategory.WATCH);
    }

    public WatchDevice(DeviceInfo deviceInfo)
    {
        super(deviceInfo);
        setDeviceCategory(DeviceCategory.WATCH);
    }

    public WatchDevice(CloudServerDeviceInfo bi)
    {
        super(bi);
        setDeviceCategory(DeviceCategory.WATCH);
    }

    @Override
    public void unlockDevice()
    {
        // Sends key event 82 through the shell, pauses 200 ms, then performs a HOME gesture.
        this.runAdbOrShell("input keyevent 82");
        ThreadWaits.sleep(200L);
        this.performGesture("{HOME}", null, -1, false, 0, 0);
    }

    /**
     * A request for the instrumented build is rejected as a user input error before anything is
     * installed.
     */
    @Override
    public ActivityInfo installApp(String path, boolean installContinuousTest,
            boolean willBeSigned, boolean reinstall, long instruTimeout, InstrumentationOptions options)
    {
        String appName = null;
        String bundleIdentifier = null;
        if (installContinuousTest)
        {
            String errMess = "Instrumented application is not supported in android watch devices";
            _log.error(errMess);
            throw new com.torlelin.image.agent.InternalException(null, errMess,
                    InternalException.USER_INPUT_ERROR);
        }
        else
        {
            path = readFileIgnoringTrust(path);
            File f = new File(path);
            File loadedFile = null;
            // When the path is not an existing file, it is treated as an application reference.
            // The repository is reloaded if it is empty, and cloud apps go through installCloudApp
            // and return at once. A local package supplies its file, its package name and, as
            // appName, its version name.
            if (!f.exists())
            {
                if (AppRepository.getInstance().getApplicationCount() == 0)
                {
                    AppRepository.getInstance().reload();
                }
                AppPackage bundle = AppUtils.getApp(path, instruTimeout);
                if (bundle != null)
                {
                    if (bundle.isCloudApp())
                    {
                        return installCloudApp(bundle, installContinuousTest,
                                willBeSigned, null);
                    }
                    else
                    {
                        loadedFile = bundle.getFile();
                        bundleIdentifier = bundle.getPackageName();
                        appName = bundle.getVersionName();
                        path = loadedFile.getAbsolutePath();
                    }
                }
            }

            f = new File(path);
            if (!f.exists())
            {
                throw new RuntimeException("File not found: " + path);
            }
            // If no package name came from the repository, it is read from the APK itself. A parse
            // failure leaves it null, which skips the uninstall and passes null on to
            // createAppLaunch.
            if (bundleIdentifier == null)
            {
                try
                {
                    bundleIdentifier = InstrumentationUtils.parseApk(new File(path), false).packageName;

                }
                catch (Exception e)
                {
                    // the package name stays unknown
                }
            }

            if (bundleIdentifier != null)
            {
                // force is !willBeSigned, so an app that will be signed is uninstalled with -k and
                // keeps its data.
                uninstall(bundleIdentifier, false, !willBeSigned, false, false);
            }
            installApk(willBeSigned, path, null);
            if (AppRepository.getInstance().getApplicationCount() == 0)
            {
                AppRepository.getInstance().reload();
            }
            return createAppLaunch(bundleIdentifier,
                    appName);

        }

    }

    @Override
    protected boolean uninstall(String bundleID, boolean unInstallContinuousTest,
            boolean force, boolean result, boolean isAsync)
    {
        try
        {
            // IDs with the cloud: prefix go to uninstallCloudApp with the prefix removed. An
            // activity suffix is dropped, so "com.example/.Main" uninstalls "com.example".
            if (bundleID != null && bundleID.startsWith("cloud:"))
            {
                return uninstallCloudApp(stripCloudPrefix(bundleID), false);
            }
            else
            {

                if (bundleID != null && bundleID.contains("/"))
                {
                    bundleID = bundleID.split("/")[0];
                }
                println("Uninstall: " + bundleID);
                String parm = "";
                // Without force, pm uninstall gets -k, which keeps the app's data and cache
                // directories.
                if (!force)
                {
                    parm = "-k ";
                }
                // The call has a 60 * 1000 timeout, and the method returns true whenever no
                // exception is thrown, whatever pm prints.
                println(runShellWithTimeout("pm uninstall " + parm + bundleID,
                        60 * 1000));
            }
        }
        catch (Exception e)
        {
            _log.error("Exception caught", e);
            return false;
        }
        return true;
    }

    @Override
    protected boolean isInstrumentable()
    {
        return false;
    }

    @Override
    public void invoke(String selectUrl, ArgumentMap options)
    {
        Boolean isStop = options.getBoolean("relaunch");
        Boolean instrument = options.getBoolean("instrumented");
        println("LAUNCH: native launch a: " + selectUrl + ", instu:"
                + instrument + " stop: " + isStop);
        // An instrumented launch is refused. Otherwise the URL, minus its cloud prefix, is set as
        // the activity name, the relaunch flag is passed to launchApplication, and screen
        // transforms are then turned off.
        if (instrument)
        {
            final String errMess = "Instrumented application is not supported in android watch devices";
            _log.error(errMess);
            throw new com.torlelin.image.agent.InternalException(null, errMess,
                    InternalException.USER_INPUT_ERROR);
        }
        else
        {
            setActivityName(stripCloudPrefix(selectUrl));
            launchApplication(packageName, activityName, isStop);
            getScreenInjector().setTransformEnabled(false);
        }
    }

    @Override
    public String getElementText(WebElement element, int elementIndex,
            String txtColor, long timeOut)
    {

        throw new com.torlelin.image.agent.InternalException(null,
                "Command is not supported for this device",
                InternalException.DEVICE_INTERACTION);
    }

    @Override
    public InetAddress getWifiAddress()
    {
        throw new com.torlelin.image.agent.InternalException(null,
                "Retrieval of the local WiFi address of an Android-wear device is not supported",
                InternalException.INTERNAL_ERROR);

    }

    /**
     * Returns false at once, without waiting.
     */
    @Override
    public boolean waitForDevice(long timeout)
    {
        return false;
    }

}
