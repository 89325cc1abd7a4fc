/*
 * Energy monitor for an iOS device behind a remote agent. It parses the agent address once, opens
 * a client lazily, asks the agent to start or stop energy monitoring for a bundle, and polls the
 * agent's last sample as JSON once per second. Each poll decodes the JSON into an IosEnergySample.
 * A missing sample, or one with the same timestamp as the previous sample, counts as a failure;
 * any other sample goes to every listener. The failure counter and last timestamp are instance
 * fields, shared by all apps monitored on this device.
 */
package com.torlelin.monitor.energy;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.IosDevicesService;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceInfo;
import com.torlelin.device.ios.DeviceInRebootException;
import com.torlelin.image.agent.InternalException;
import com.torlelin.monitor.ResultCallback;
import com.torlelin.monitor.samples.IosEnergySample;
import com.torlelin.monitor.samples.Sample;
import com.google.gson.Gson;

import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;

public class RemoteIosEnergyMonitor extends EnergyMonitor {
    private static final Logger _log = Logger.getLogger(RemoteIosEnergyMonitor.class);
    private static final Gson gson = new Gson();

    private final String remoteHost;
    private final int remotePort;
    private final boolean agentSecured;
    /**
     * Counts consecutive failures from 0; reset when a new polling task is created or a sample is
     * delivered.
     */
    private final AtomicInteger failureCount;
    /**
     * Timestamp of the last delivered sample, starting at 0, used to detect repeated samples.
     */
    private final AtomicReference<Long> lastTimestamp;
    private IosDevicesService iosDevicesService;

    public RemoteIosEnergyMonitor(Device device) {
        super(device.getDeviceInfo().getSerialNumber());
        DeviceInfo deviceInfo = device.getDeviceInfo();
        // The agent address is expected as host:port; "agent:8443" gives host "agent" and port
        // 8443, and a missing or non-numeric port makes the constructor throw.
        String[] parts = deviceInfo.getRemoteAgent().split(":");
        remoteHost = parts[0];
        remotePort = Integer.parseInt(parts[1]);
        agentSecured = deviceInfo.isAgentSecured();
        failureCount = new AtomicInteger(0);
        lastTimestamp = new AtomicReference<>(0L);
        _log.debug(
                "Creating an energy monitor for remote device with SN " + getSerialNumber() + ", agent address: "
                        + remoteHost + ", port: " + remotePort);
    }

    @Override
    protected int getPollIntervalMillis() {
        return 1000;
    }


	@Override
	protected void startDeviceMonitoring(String bundleId) {
		// Fails with InternalException when the client getter returns null.
		if (null == getIosService())
            throw new InternalException(null, "Failed to prepare for energy monitoring", InternalException.UNKNOWN);

        getIosService().startEnergyMonitor(getSerialNumber(), bundleId);
    }

    @Override
    protected Runnable createPollingTask(String bundleId, Set<ResultCallback<Sample>> listeners) {
        failureCount.set(0);
        return () -> {
            try {
                String energySampleJson = getIosService().getLastEnergySample(getSerialNumber(), bundleId);
                _log.trace("iOS energy monitor sample received as JSON: " + energySampleJson);
                handleSample(energySampleJson, listeners);
            } catch (DeviceInRebootException e) {
			    _log.debug("Can't get energy sample while device is rebooting - ignoring exception");
			} catch (Exception e) {
				String errorMsg = "Exception caught while polling device for energy monitoring";
				_log.warn(errorMsg + " - error message: " + e.getMessage() + " - failure number " + failureCount.get());
				// getAndIncrement compares the old value: failures are numbered 0 through 6, so
				// the seventh failure in a row sends onError to listeners and rethrows, ending the
				// scheduled task.
				if (failureCount.getAndIncrement() == 6) {
				    _log.error("Multiple failures to get energy monitor sample - reached max retry count - will stop sampling for device "
                            + getSerialNumber());
				    listeners.forEach(iosEnergySampleResultCallback -> iosEnergySampleResultCallback.onError(e));

					throw e;
				}
			}
    	};
	}

    private void handleSample(String energySampleJson, Set<ResultCallback<Sample>> listeners) {
	    // A null reply is thrown so the caller's catch counts it as a failure.
	    if (null == energySampleJson)
            throw new InternalException(null, "No energy sample was received from remote device", InternalException.UNKNOWN);

        IosEnergySample sample = gson.fromJson(energySampleJson, IosEnergySample.class);
        // A repeated timestamp means no new sample, and it also counts toward the failure limit;
        // for example, two polls that both return timestamp 5000 make the second one fail.
        if (sample.getTimestampMillis() == lastTimestamp.get())
            throw new InternalException(null, "Got obsolete energy sample from remote device", InternalException.UNKNOWN);

        // Recorded before delivery so the next poll compares against this sample.
        lastTimestamp.set(sample.getTimestampMillis());
        _log.debug("Got energy monitoring sample from remote: " + sample);
        listeners.forEach(listener -> listener.onNext(sample));
        failureCount.set(0);

    }

    @Override
    protected void stopDeviceMonitoring(String bundleId) {
        // A null client throws here; EnergyMonitor.stopMonitoring still completes remaining
        // listeners in its finally block.
        if (null == getIosService())
            throw new InternalException(null, "Failed to prepare for energy monitoring", InternalException.UNKNOWN);

        getIosService().stopEnergyMonitor(getSerialNumber(), bundleId);
    }

    private IosDevicesService getIosService() {
        if (null == iosDevicesService) {
            // The client is created on first use with a timeout argument of 30000 and then reused;
            // if creation returns null, it is tried again on the next call.
            iosDevicesService = AgentManagementClientFactory.createIosService(remoteHost, remotePort, 30000, agentSecured);
        }
        return iosDevicesService;
    }
}
