package imagestudio.actions;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.DeviceStatus;

/**
 * Waits for a device to become usable.
 */
public class DeviceWaits {

	/** Polls the device's status until it is Ready or Open; false when timeoutMs passes first. */
	public static boolean waitForReady(AbstractDevice device, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			DeviceStatus status = device.getStatus();
			if (status == DeviceStatus.Ready || status == DeviceStatus.Open) {
				return true;
			}
			// The status is read before the deadline test, so a zero timeout still checks once.
			// Each wait is 200 ms.
			if (System.currentTimeMillis() >= end) {
				return false;
			}
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				// The interrupt flag is set again before giving up.
				Thread.currentThread().interrupt();
				return false;
			}
		}
	}
}
