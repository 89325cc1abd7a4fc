/*
 * A named background thread that reads syslog data for an iOS device about once a second and
 * appends each LogEntry to its owning IosLogCollector. It runs until the collector's stop flag is
 * set. String data goes through the collector's parser first.
 */
package com.torlelin.device;

import com.torlelin.imagestudio.LogEntry;
import com.torlelin.utils.ThreadWaits;

class LogDataPoller extends Thread {
    final IosLogCollector owner;
    final BaseIosDevice device;

    LogDataPoller(IosLogCollector owner, String str, BaseIosDevice baseIosDevice) {
        super(str);
        this.owner = owner;
        this.device = baseIosDevice;
    }

    @Override
    public void run() {
        // Stays true until a remote fetch succeeds, so only a failure before any success ends the
        // thread.
        boolean in1stTry = true;
        while (!owner.stop) {
            Object obj = null;
            // Remote devices are read through the collector's remote service by serial number, but
            // only while that service is set. Otherwise the local device's syslog is read. A
            // failed remote call after the first success is logged and polling continues.
            if (device.getDeviceInfo().isRemote() && owner.remoteService != null) {
                try {
                    obj = owner.remoteService.getSyslogData(device.getDeviceInfo().getDeviceSerialNumber());
                    in1stTry = false;
                } catch (Exception e) {
                    if (in1stTry) {
                        IosLogCollector._log.error("Fail to get log data (first try), can be due to old device host machine < 9.3", e);
                        return;
                    }
                    IosLogCollector._log.error("Fail to get log data", e);
                }
            } else {
                obj = owner.localDevice.readSyslog();
            }
            if (obj != null) {
                // A non-null result that is not a String must already be an Iterable of LogEntry,
                // or the casts throw.
                Iterable collection = obj instanceof String ? IosLogCollector.parseLogs(obj.toString()) : (Iterable) obj;
                collection.forEach(entry -> owner.append((LogEntry) entry));
            }
            // The pause also follows empty reads and failed remote calls, so retries happen no
            // faster than once a second.
            ThreadWaits.sleep(1000L);
        }
    }
}
