/*
 * Connects the agent to an iOS simulator. init boots the simulator when needed, opens an XC
 * automation connection, and opens a screenshot client that reads images over a local socket. It
 * then registers onScreenshot as the image listener. The initialized flag makes a completed init
 * run only once. Each screenshot passes from onScreenshot to handleScreenshot, which fires
 * connection and frame events and updates the inherited last image, frame index and screen size.
 * Closing the app and reading app info throw UnsupportedOperationException. Ports are mapped
 * through the simulator's bridge.
 */
package com.torlelin.image.agent.appiphone.simulator;

import com.torlelin.device.DeviceManager;
import com.torlelin.device.IosAppInfoEndpoint;
import com.torlelin.device.ios.IosUiAutomation;
import com.torlelin.device.ios.ImageRateTracker;
import com.torlelin.device.ios.screenshot.PaltielXScreenshotClient;
import com.torlelin.device.ios.usbmux.Port;
import com.torlelin.device.ios.xcautomation.XCAutomationConnection;
import com.torlelin.device.screen.DeviceFrame;
import com.torlelin.device.screen.ScreenListenerRegistry;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.appiphone.IosAgentListener;
import com.torlelin.image.agent.appiphone.IosInjector;
import com.torlelin.ios.simulator.IosSimulatorControl;
import com.torlelin.ios.simulator.Simulator;
import com.torlelin.utils.AtomicFlag;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.Socket;
import java.util.Collections;

import org.apache.log4j.Logger;

public class IosSimulatorInjector extends IosInjector {


	protected static Logger _log = Logger.getLogger(IosSimulatorInjector.class);
	private Simulator simulator;

	/**
	 * Set only as the last step of init, so a call that throws earlier leaves it unset.
	 */
	private final AtomicFlag<Boolean> initialized;

	/**
	 * Passed unchanged to bootIfNeeded on each init.
	 */
	private boolean bootFlag;

	public IosSimulatorInjector(IosAgentListener iosAgentListener, Simulator simulator, boolean bootFlag) {
		// Device info is taken from the listener.
		super(iosAgentListener.getDeviceInfo(), iosAgentListener, true, false, false);
		this.simulator = simulator;
		initialized = new AtomicFlag<Boolean>();
		this.bootFlag = bootFlag;
	}

	@Override
	public void closeCurrentApplication() {
		throw new UnsupportedOperationException("closeApplication is not implemented for " + "com.torlelin.image.agent.appiphone.simulator.IosSimulatorInjector");
	}

	@Override
	public String getAppInfo(IosAppInfoEndpoint endpoint) {
		throw new UnsupportedOperationException("getAppInfo is not implemented for " + "com.torlelin.image.agent.appiphone.simulator.IosSimulatorInjector");
	}

	@Override
	public void init(long timeout) {
		// A later call after an init that threw starts again from booting, because the flag was
		// never set.
		if (initialized.isPresent()) {
			_log.debug("Simulator injector is already initialized");
			return;
		}

		_log.debug("Init injector for iOS simulator");
		IosSimulatorControl simulatorControl = DeviceManager.getInstance().getSimulatorControl();

		//boot the simulator
		_log.debug("iOS Simulator - boot simulator if it's not booted yet - " + simulator.name + " " + simulator.getSerialNumber());
		// No extra boot options are passed. The log lines treat true as booted just now and false
		// as already running.
		if (simulatorControl.bootIfNeeded(simulator, Collections.EMPTY_MAP, bootFlag)) {
			_log.debug("iOS Simulator - simulator booted");
		} else {
			_log.debug("iOS Simulator - was already booted");
		}

		_log.debug("iOS Simulator - create XC Automation");
		// Stored in the inherited uiAutomation field. The cast below needs this to be an
		// XCAutomationConnection, or it throws ClassCastException.
		uiAutomation = IosUiAutomation.createAutomation(deviceSession.getDeviceInfo(), null, true);

		XCAutomationConnection autoConnection = (XCAutomationConnection) uiAutomation;

		_log.debug("iOS Simulator - create screenshot client");
		// Each time the supplier lambda is invoked, it opens a new socket to localhost on the
		// XCTEST_IMAGES port. An IOException is wrapped in InternalException with the
		// DEVICE_INTERACTION code.
		PaltielXScreenshotClient screenshotClient = PaltielXScreenshotClient.create(() -> {
			try {
				return new Socket("localhost", Port.XCTEST_IMAGES.getPort());
			} catch (IOException e) {
				throw new InternalException(e, "Failed to create connection with Screenshot supplier", InternalException.DEVICE_INTERACTION);
			}
		}, deviceSession.getDeviceInfo(), autoConnection, new ImageRateTracker(50L, deviceSession.getDeviceInfo()).get());

		_log.debug("iOS Simulator - set listener for screenshots");
		// The listener is attached before the client is published as screenshotSupplier and before
		// the flag is set.
		screenshotClient.setImageListener(this::onScreenshot);
		screenshotSupplier = screenshotClient;
		this.initialized.set(true);
		_log.debug("iOS simulator - done init injector");
	}

	/**
	 * Compares the stored last image with the new one to find edges: null to non-null fires
	 * connected, and non-null to null fires disconnected. A null image is never stored, so the
	 * previous image stays as the last image.
	 */
	private void onScreenshot(java.awt.image.BufferedImage lastImage) {
		if (null == super.getLastImage() && null != lastImage) {
			ScreenListenerRegistry.INSTANCE.fireConnectionChanged(super.deviceSession, true);
		}

		if (null != super.getLastImage() && null == lastImage) {
			ScreenListenerRegistry.INSTANCE.fireConnectionChanged(super.deviceSession, false);
		}

		if (null != lastImage) {
			handleScreenshot(lastImage);
		}
	}

	private void handleScreenshot(java.awt.image.BufferedImage lastImage) {
		// The index is raised before the frame is built, so each frame carries the new value.
		super.imageIndex++;
		ScreenListenerRegistry.INSTANCE.fireScreenData(new DeviceFrame(lastImage, super.imageIndex, deviceSession));
		// The last image is replaced only after the frame event has fired.
		super.setLastImage(lastImage);
		updateScreenSize(lastImage);
	}

	private void updateScreenSize(java.awt.image.BufferedImage lastImage) {
		if (null == lastImage) {
			return;
		}
		super.screenWidth = lastImage.getWidth();
		super.screenHight = lastImage.getHeight();
		// Width above height means landscape. For example, 2532 by 1170 is landscape, while a
		// square image counts as portrait.
		super.landscape = super.screenWidth > super.screenHight;
	}

	@Override
	public Port transform(Port port) {
		// With no simulator the port is returned as given; otherwise the simulator's bridge
		// supplies the mapped port.
		return simulator == null ? port : simulator.getBridge(port);
	}
}
