package com.torlelin.image.agent.commands.application;

import com.torlelin.device.ActivityInfo;
import com.torlelin.device.BaseDevice2;
import com.torlelin.device.Device;
import com.torlelin.device.instrumentation.android.KeyStoreData;
import com.torlelin.image.agent.CommandResult2;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.commands.BaseCommand;

import java.io.File;

/**
 * Installs an application file on the command's device. Android devices answer the package and
 * version of the installed application ("Package", "Version" in the response).
 */
public class InstallCommand extends BaseCommand {
	/**
	 * Five minutes: 5 * 60 * 1000 = 300000 ms.
	 */
	private static final long INSTALL_TIMEOUT = 5 * 60 * 1000L;

	private final String path;
	private final boolean reinstall;
	private final KeyStoreData keyStoreData;

	public InstallCommand(CommandResult2 status, int commandId, String path, boolean reinstall,
			boolean autoGrantPermissions, boolean cameraSupport, KeyStoreData keyStoreData) {
		super(status, commandId);
		this.path = path;
		this.reinstall = reinstall;
		this.keyStoreData = keyStoreData;
	}

	@Override
	public void execute() {
		// A null path, or one that is not a regular file, fails as user input before the device is
		// touched.
		if (path == null || !new File(path).isFile()) {
			throw new InternalException(null, "Application file not found: " + path, InternalException.USER_INPUT_ERROR);
		}
		Device device = getDevice();
		if (device instanceof BaseDevice2) {
			// Only whether key store data is present is passed on. Package and version come from
			// the installed app.
			ActivityInfo info = ((BaseDevice2) device).installApp(path, false, keyStoreData != null, reinstall, INSTALL_TIMEOUT, null);
			status.put("Package", info.getPackageName());
			status.put("Version", info.getVersion());
		} else if (!device.installApplication(path, new File(path).getName(), reinstall ? 1 : 0)) {
			throw new InternalException(null, "Failed to install " + path, InternalException.OPERATION_FAILURE);
		}
		// Reached only when no step threw.
		status.setStatus(true);
	}
}
