/*
 * Launches an application on the device named by the command's first argument. The identifier is
 * first resolved into an AppTarget: a "name:version" form becomes a repository version and its id,
 * while file paths and URLs pass through. execute then picks a launch call by device type. It
 * records the main activity, package and version on the shared result, then marks the result
 * successful and the application launched.
 */
package com.torlelin.image.agent.commands.app;

import com.torlelin.device.ActivityInfo;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceController;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.ExtendedDeviceController;
import com.torlelin.device.instrumentation.android.AndroidInstrumentation;
import com.torlelin.image.agent.iphone.IosDevice;
import com.torlelin.image.agent.CommandResult2;
import com.torlelin.image.agent.commands.BaseCommand;
import com.torlelin.imagestudio.app.AppPackage;
import com.torlelin.imagestudio.app.AppRepository;
import com.torlelin.imagestudio.model.FileUtils;

public class LaunchAppCommand extends BaseCommand {

    private String appIdentifier;
    private boolean reinstall;
    private boolean resetData;
    private boolean supportCamera;
    private final AndroidInstrumentation instrumentation;


    public LaunchAppCommand(CommandResult2 status, int commandId, String appIdentifier, boolean reinstall, boolean resetData, boolean supportCamera, AndroidInstrumentation instrumentation) {
        super(status, commandId);
        this.reinstall = reinstall;
        this.resetData = resetData;
        this.appIdentifier = appIdentifier;
        this.supportCamera = supportCamera;
        this.instrumentation = instrumentation;
    }

    @Override
    public void execute() {
        // A registered device is required here: with null, every instanceof check below fails and
        // the last branch dereferences it.
        Device device = DeviceManager.getInstance().getDeviceBySerial(getDeviceSerialNumber());
        AppTarget target = resolveTarget(appIdentifier);

        ActivityInfo activityInfo = null;
        // The checks run in this order, so a device that is both a DeviceController and another
        // checked type takes the first branch.
        if (device instanceof DeviceController) {
            DeviceController deviceController = (DeviceController) device;
            activityInfo = deviceController.sendCommand(target.getIdentifier(), reinstall, resetData, supportCamera, target.getId(), instrumentation);
            // This path reads the activity name without a null check, so sendCommand must return
            // an ActivityInfo here.
            getStatus().addProperty("Main Activity", activityInfo.getActivityName());

        } else if (device instanceof IosDevice) {
            // iOS devices search by the raw appIdentifier, not the resolved target, so no
            // repository version id is passed.
            activityInfo = device.findByName(appIdentifier, false);
        } else if (device instanceof ExtendedDeviceController) {
            activityInfo = ((ExtendedDeviceController) device).startActivity(target.getIdentifier(), reinstall, resetData, target.getId());
        } else {
            activityInfo = device.findByNameWithTimeout(target.getIdentifier(), reinstall, target.getId());
        }
        if (activityInfo != null) {
            getStatus().addProperty("Package", activityInfo.getPackageName());
            getStatus().addProperty("Version", activityInfo.getVersion());
        }

        // Reached whenever no branch threw, even when activityInfo is null and no Package or
        // Version property was added.
        getStatus().setStatus(true);
        getStatus().setApplicationLaunched(true);
    }

    private AppTarget resolveTarget(String identifier) {
        // Identifiers starting with "cloud:" never count as files or URLs, so they always reach
        // the split below.
        if (isFileOrUrl(identifier)) {
            return new AppTarget(identifier);
        }

        // Example: "cloud:myapp:2.1" becomes "myapp:2.1" and splits into ["myapp", "2.1"]; "myapp"
        // alone gives one block and is returned unchanged with id -1.
        String[] paramBlocks = identifier
                .replace("cloud:", "")
                .split(":");

        if (paramBlocks.length <= 1) {
            return new AppTarget(identifier);
        }

        String version = paramBlocks[1].trim();
        // The name lookup removes only ":" plus the version from the original identifier, so
        // "myapp:2.1" searches "myapp" and "cloud:myapp:2.1" searches "cloud:myapp"; blocks after
        // the second are not used.
        AppPackage appPackage = AppRepository.getInstance().findByName(identifier.replace(":" + version, ""));
        if (appPackage == null) {
            throw new RuntimeException(identifier + " not exist");
        }
        AppPackage appVersion = AppRepository.getInstance().findVersion(appPackage.getName(), version);

        if (appVersion == null) {
            throw new RuntimeException("There is no application version " + version);
        }

        // The target's identifier is the version package's toString form, and its id comes from
        // the repository.
        return new AppTarget(appVersion.toString(), appVersion.getId());
    }

    private boolean isFileOrUrl(String identifier) {
        return !identifier.startsWith("cloud:") && (FileUtils.isFilePath(identifier) || com.torlelin.utils.FileUtils.isUrl(identifier));
    }
}
