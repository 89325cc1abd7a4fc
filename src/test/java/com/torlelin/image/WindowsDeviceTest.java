package com.torlelin.image;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.torlelin.imagestudio.model.AppConfiguration;

import java.io.File;
import java.io.IOException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Windows desktop device on Linux: its helper winOperations.exe is missing, as on a machine without it. */
class WindowsDeviceTest {

	@Test
	void withoutTheHelperLookUpsFailAsTheCodeSays(@TempDir File settings) {
		// Points the temp folder at the JUnit folder before init, so the settings are written
		// there.
		System.setProperty("java.io.tmpdir", settings.getAbsolutePath());
		AppConfiguration.init("windowsdevicetest");
		WindowsDevice device = WindowsDevice.getInstance();

		assertNull(device.getProcessLocation("notepad.exe"), "an error is logged and gives no location");
		// The helper's IOException comes back wrapped as the cause of a RuntimeException.
		RuntimeException e = assertThrows(RuntimeException.class, device::getDeviceIds);
		assertInstanceOf(IOException.class, e.getCause());
	}
}
