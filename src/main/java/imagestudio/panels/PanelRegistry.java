package imagestudio.panels;

import java.util.ArrayList;
import java.util.List;

/**
 * The device windows open in the studio and the one the user works in (the active view).
 */
public class PanelRegistry {
	private static final PanelRegistry instance = new PanelRegistry();
	private final List<DeviceWindow> windows = new ArrayList<DeviceWindow>();
	private DeviceWindow active;

	public static PanelRegistry getInstance() {
		return instance;
	}

	public synchronized void register(DeviceWindow window) {
		// A window is never listed twice, but registering it again still makes it active.
		if (!windows.contains(window)) {
			windows.add(window);
		}
		active = window;
	}

	public synchronized void unregister(DeviceWindow window) {
		windows.remove(window);
		if (active == window) {
			// Closing the active window hands activity to the last window in registration order,
			// or null when none is left.
			active = windows.isEmpty() ? null : windows.get(windows.size() - 1);
		}
	}

	public synchronized void setActiveView(DeviceWindow window) {
		active = window;
	}

	public synchronized DeviceWindow getActiveView() {
		return active;
	}

	/** The name of the active view's device, or null when no device window is active. */
	public synchronized String getSelectedDeviceName() {
		// A window without a bound device counts as no selection.
		if (active == null || active.getDevice() == null) {
			return null;
		}
		return active.getDevice().getDeviceInfo().getName();
	}
}
