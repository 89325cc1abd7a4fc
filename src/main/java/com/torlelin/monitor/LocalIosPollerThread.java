package com.torlelin.monitor;

import com.torlelin.device.ios.IosDeviceManager;
import com.torlelin.device.ios.IosResourceSample;
import com.torlelin.utils.ThreadWaits;

/**
 * Polls resource samples from a local iOS device and passes them to the owning monitor's listener
 */
class LocalIosPollerThread extends Thread {

    final LocalIosDeviceMonitor owner;

    LocalIosPollerThread(LocalIosDeviceMonitor owner, String name) {
        super(name);
        this.owner = owner;
    }

    public void run() {
        // The loop re-checks stop once per interval, so stop takes effect within one polling
        // interval.
        while (!owner.stop) {
            try {
                IosDeviceManager manager = IosDeviceManager.forDevice(owner.deviceId);
                // Collection is restarted if it was lost, e.g. after a device reconnect.
                if (!manager.isCollecting()) {
                    manager.startCollection();
                }
                IosResourceSample sample = manager.readSample();
                if (sample != null) {
                    owner.monitorListener.accept(sample);
                }
            } catch (Exception e) {
                LocalIosDeviceMonitor._log.debug("Exception caught during LocalIosDeviceMonitorHandler poller loop", e);
            } finally {
                // must wait a little between polling
                ThreadWaits.sleep(owner.pollingInterval.get());
            }
        }

        // allow a new poller thread to be started
        synchronized (owner.deviceId) {
            // Clearing this field lets the next startMonitoring create a new poller.
            owner.pollerThread = null;
        }
    }
}
