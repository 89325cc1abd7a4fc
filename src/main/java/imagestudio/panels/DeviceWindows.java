package imagestudio.panels;

import com.torlelin.device.Device;
import com.torlelin.device.screen.Listener;
import com.torlelin.device.screen.ScreenListenerRegistry;
import com.torlelin.image.report.ReportRecorder;

import imagestudio.actions.ActionRecorder;

import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JToggleButton;

/**
 * What the device window bases share: the title, the registration of a window, and its manual-mode button.
 */
final class DeviceWindows {
	private DeviceWindows() {
	}

	/** A device window's title: its device's name. */
	static String titleOf(Device device) {
		// With no device, the title is empty.
		return device == null ? "" : device.getDeviceInfo().getName();
	}

	/** A window that is a frame or reader listener gets its device's screen. */
	static void listenToScreen(DeviceWindow window) {
		// Only windows that have a device and implement Listener are added.
		if (window.getDevice() != null && window instanceof Listener) {
			ScreenListenerRegistry.INSTANCE.addListener(window.getDevice(), window, (Listener) window);
		}
	}

	/** Registers the window and its screen; it becomes the active view when activated and leaves both when closed. */
	static <W extends Window & DeviceWindow> void register(W window) {
		PanelRegistry.getInstance().register(window);
		listenToScreen(window);
		// windowClosed fires after the window is disposed, not when it is merely hidden.
		window.addWindowListener(new WindowAdapter() {
			@Override
			public void windowActivated(WindowEvent e) {
				PanelRegistry.getInstance().setActiveView(window);
			}

			@Override
			public void windowClosed(WindowEvent e) {
				PanelRegistry.getInstance().unregister(window);
				// Removes using the device bound when the window closes.
				ScreenListenerRegistry.INSTANCE.removeListener(window.getDevice(), window);
			}
		});
	}

	/**
	 * The manual-mode toggle: on, the manual report records the window's device and shows; off, it stops recording.
	 * Both go through the report window's record button, which starts or stops the recorder and reads which it does.
	 */
	static JToggleButton manualModeButton(DeviceWindow window) {
		JToggleButton button = new JToggleButton(ActionRecorder.loadIcon("/imagestudio/resources/ico_manual_menu"));
		button.setToolTipText("Manual mode");
		button.addActionListener(e -> {
			ReportRecorder recorder = ReportRecorder.getInstance();
			if (button.isSelected()) {
				// The device is selected and the report view shown only when turning manual mode
				// on.
				recorder.selectDevice(window.getDevice());
				recorder.getView().setVisible(true);
			}
			// Clicks only when the recorder's state differs from the toggle, so the click brings
			// the recorder to the toggle's state and a matching recorder is left alone.
			if (button.isSelected() != recorder.isEnabled()) {
				recorder.getView().getContentPanel().getToolBar().getRecordButton().doClick();
			}
		});
		return button;
	}
}
