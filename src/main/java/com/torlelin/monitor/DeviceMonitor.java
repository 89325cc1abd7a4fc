/*
 * Collects samples for one device and hands them to SampleListeners. configure picks a platform
 * handler, either Android or local or remote iOS, and iOS handlers feed raw samples back into
 * accept. accept throttles to the polling interval, asks the handler to parse, keeps a bounded
 * history and notifies listeners. The handler runs only while at least one listener is registered,
 * and stored samples can be read back by time or exported as CSV.
 */
package com.torlelin.monitor;

import com.torlelin.device.DeviceType;
import com.torlelin.device.ObjectConsumer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

/**
 * An instance of DeviceMonitor takes care of monitoring CPU + Memory of a specific device
 */
public class DeviceMonitor implements ObjectConsumer {

	private static final Logger _log = Logger.getLogger(DeviceMonitor.class);

	/**
	 * Older samples are dropped past this count; at the default 1 s interval that is three hours.
	 */
	private static final int DEFAULT_MAX_SAMPLE_COUNT = 10800;

	// Device ID that is being monitored
	private String deviceId;
	
	// Sample polling interval in ms
	private AtomicLong pollingInterval;

	private LinkedList<DeviceMonitorSample> samples;
	private Set<SampleListener> listeners;
	private MonitorHandler handler;
	/**
	 * Null until the first configure call.
	 */
	private Boolean remote;
	
	// Platform of device being monitored
	private DeviceType platform;


	public DeviceMonitor(String deviceId) {
		this.deviceId = deviceId;
		this.pollingInterval = new AtomicLong(1000L); // default interval: 1s
		this.samples = new LinkedList<>();
		this.listeners = new HashSet<>();
		this.platform = null;
		this.handler = null;
		this.remote = null;
	}

	public void configure(DeviceType platform, boolean remote) {
		// The handler is rebuilt only on the first call, when no handler exists, or when the
		// remote flag changes; the null check must come first because remote is null until then. A
		// later call with another platform but the same remote flag keeps the old handler. The
		// previous handler is closed first so its polling or frame listener stops.
		if ((this.handler == null) || this.remote.booleanValue() != remote) {
			if (this.handler != null) {
				this.handler.close();
			}

			this.platform = platform;
			this.remote = remote;
			switch (platform) {
			case ANDROID:
				handler = new AndroidDeviceMonitor(getDeviceId());
				break;
			case IOS_APP:
				if (remote) {
					handler = new RemoteIosDeviceMonitorHandler(getDeviceId(), this, pollingInterval);
				} else {
					handler = new LocalIosDeviceMonitor(getDeviceId(), this, pollingInterval);
				}
				break;
			default:
				handler = null;
				_log.error("Could not allocate proper DeviceMonitor handler");
				break;
			}
			// A new handler is started at once only if someone is already listening.
			if (this.handler != null && !this.listeners.isEmpty()) {
				this.handler.startMonitoring();
				_log.debug("Device monitoring started for device " + getDeviceId());
			}
		}
	}
	
	public String getDeviceId() {
		return deviceId;
	}

	public long getPollingInterval() {
		return pollingInterval.get();
	}

	public void setPollingInterval(long pollingInterval) {
		// lazySet stores without a full fence, so readers using get may see the new interval
		// slightly later.
		this.pollingInterval.lazySet(pollingInterval);
		_log.debug("Device monitoring polling interval has been changed for device " + getDeviceId());
	}
	
	public void addListener(SampleListener listener) {
		if (this.listeners.contains(listener)) {
			return;
		}
		this.listeners.add(listener);
		// Only the first listener starts the handler; later ones just join.
		if (this.listeners.size() == 1 && this.handler != null) {
			this.handler.startMonitoring();
			_log.debug("Device monitoring started for device " + getDeviceId());
		}
	}
	
	public void removeListener(SampleListener listener) {
		if (!this.listeners.contains(listener)) {
			return;
		}
		this.listeners.remove(listener);
		// Removing the last listener stops the handler.
		if (this.listeners.size() == 0 && this.handler != null) {
			this.handler.stopMonitoring();
			_log.debug("Device monitoring stopped for device " + getDeviceId());
		}
	}

	private void notifyListeners(DeviceMonitorSample sample) {
		for(SampleListener listener: listeners) {
			listener.onSample(sample);
		}
	}
	
	public synchronized DeviceMonitorSample getLatestSample() {
		if (this.samples.size() > 0) {
			return this.samples.getLast();
		}
		return null;
	}

	private void addSample(DeviceMonitorSample sample) {
		synchronized (this) {
			samples.add(sample);
			if (samples.size() > DEFAULT_MAX_SAMPLE_COUNT) {
				samples.removeFirst();
			}
		}
		
		notifyListeners(sample);
	}

	@Override
	public synchronized void accept(Object rawSample) { 
		Date now = new Date();
		DeviceMonitorSample lastSample = this.getLatestSample();
		// Drops samples arriving sooner than the polling interval after the last stored one, e.g.
		// at 1000 ms a sample 400 ms later is ignored.
		if (lastSample != null && ((now.getTime() - lastSample.getTime().getTime()) < getPollingInterval())) {
			return;
		}
		if (handler != null) {
			DeviceMonitorSample s = handler.parseSample(rawSample);
			if (s != null) {
				addSample(s);
			}
		}
	}
	
	/**
	 * Narrows the end while the middle sample is not before target, and stops at the first middle
	 * sample that is before it; then steps forward while the next sample is still before target,
	 * never past size minus 2. E.g. times 10,20,30,40,50 with target 35: index 2 (30) is before,
	 * index 3 (40) is not, so it returns 2. An empty list returns 0.
	 */
	private int indexOfTime(Date target) {
		int start = 0;
		int end = this.samples.size() -1;
		int i = 0; 
		while( end > start){
			i = start + (end -start) / 2;
			Date midDate = this.samples.get(i).getTime();
			if (!midDate.before(target)) {
				end = i - 1;
			} else {
				start = i;
				break;
			}
		}
		int bestIndex = i;
		for(int j = i; j < samples.size() - 2; j++) {
			if (samples.get(j+1).getTime().before(target)) {
				bestIndex = j + 1;
			} else {
				break;
			}
		}
		return bestIndex;
	}
	
	/**
	 * Header is Date,cpu,memory, then a cpu- and memory- column per package, plus TestState when
	 * any test state exists. Each row holds the time, then cpu and memory for "total" and each
	 * package, with two empty cells where the sample lacks that package and 0 for a missing
	 * metric.
	 */
	public String exportCsv(Date since, List<String> packages) {
		DeviceMonitorManager manager = DeviceMonitorManager.getInstance();
		boolean hasReleaseInfos = manager.hasTestStates();
		
		StringBuilder sb = new StringBuilder();
		if(this.samples.size() > 0) {			
			
			sb.append("Date,cpu,memory,");
			for(String pkg : packages) {
				sb.append("cpu-").append(pkg).append(",");
				sb.append("memory-").append(pkg).append(",");
			}
			if (hasReleaseInfos) {
				sb.append("TestState,");
			}
			sb.append('\n');

			// Inserts "total" into the caller's list, so the list must be modifiable; the first
			// pair in each row then fills the header's cpu,memory columns.
			packages.add(0, "total");
			for(DeviceMonitorSample sample : getSamplesSince(since)) {
				sb.append(new SimpleDateFormat("yyyy.MM.dd HH:mm:ss z").format(sample.getTime()));
				sb.append(',');
				for(String pkg : packages) {
					Map<MonitorMetric, Double> pkgMeasurement = sample.getPackageMeasurements(pkg);
					if (pkgMeasurement == null) {
						sb.append(',').append(',');
						continue;
					}
					Double pkgCpu = pkgMeasurement.get(MonitorMetric.CPU);
					if (pkgCpu == null) {
						pkgCpu = 0d;
					}
					sb.append(pkgCpu).append(",");
					Double pkgMem = pkgMeasurement.get(MonitorMetric.MEMORY);
					if (pkgMem == null) {
						pkgMem = 0d;
					}
					sb.append(pkgMem).append(",");
				}
				if (hasReleaseInfos) {
					sb.append(manager.getTestStateAt(sample.getTime())).append(",");
				}
				sb.append('\n');
			}
		}
		return sb.toString();
	}

	/**
	 * Copies samples from indexOfTime(since) onward under the lock, giving callers a list that
	 * later samples don't change.
	 */
	public synchronized List<DeviceMonitorSample> getSamplesSince(Date since) {
		List<DeviceMonitorSample> ret = new ArrayList<>();
		for(int i = indexOfTime(since); i < samples.size(); i++) {
			ret.add(samples.get(i));
		}
		return ret;
	}

}
