package com.torlelin.device;

import com.torlelin.device.android.AndroidDevice;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import stubs.adb.AdbStandIn;

/**
 * One adb stand-in on a free loopback port per test run; ddmlib is pointed at it through its
 * ANDROID_ADB_SERVER_PORT setting before its first use.
 */
public final class AdbStandInFixture {
	private static AdbStandIn server;

	public static synchronized AdbStandIn start() throws IOException {
		if (server == null) {
			server = new AdbStandIn(0);
			server.start();
			System.setProperty("ANDROID_ADB_SERVER_PORT", String.valueOf(server.getPort()));
		}
		return server;
	}

	public static AndroidDevice find(DeviceBridge bridge, String serial) {
		for (AndroidDevice d : bridge.getDevices())
			if (d.getSerialNumber().equals(serial))
				return d;
		return null;
	}

	public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			if (condition.getAsBoolean())
				return true;
			Thread.sleep(100L);
		}
		return false;
	}
}
