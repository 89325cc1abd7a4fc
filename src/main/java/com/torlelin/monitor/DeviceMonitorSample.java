/*
 * One timestamped sample holding a map of metric values per package name. The "total" key carries
 * device-wide figures, read by getTotalCpu and getTotalMemory, which return 0 when the entry or
 * metric is absent.
 */
package com.torlelin.monitor;

import com.torlelin.utils.DontObfuscate;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Represents a single CPU & Memory sample on device
 */
@DontObfuscate
public class DeviceMonitorSample implements Cloneable {

	private Date time;
	private Map<String, Map<MonitorMetric, Double>> packagesMeasurements = new HashMap<>();

	public Date getTime() {
		return time;
	}
	public void setTime(Date time) {
		this.time = time;
	}

	/**
	 * Replaces any earlier metrics for the package with just CPU and memory, so a second call for
	 * one package wins.
	 */
	public void addCpuAndMemoryMeasurement(String pkg, Double cpu, Double memory) {
		Map<MonitorMetric, Double> pkgMeasure = new HashMap<>();
		pkgMeasure.put(MonitorMetric.CPU, cpu);
		pkgMeasure.put(MonitorMetric.MEMORY, memory);
		packagesMeasurements.put(pkg, pkgMeasure);
	}

	public Map<MonitorMetric, Double> getPackageMeasurements(String pkg) {
		return packagesMeasurements.get(pkg);
	}

	/**
	 * Keeps the given map itself, so later changes by the caller show in this sample.
	 */
	public void setPackagesMeasurements(Map<String, Map<MonitorMetric, Double>> packagesMeasurements) {
		this.packagesMeasurements = packagesMeasurements;
	}

	/**
	 * Returns the map's key set view, not a copy.
	 */
	public Set<String> getAllPackages() {
		return packagesMeasurements.keySet();
	}

	/**
	 * Copies the outer map so packages can be added or removed on either side, but both samples
	 * share the same Date and each package's metric map.
	 */
	public Object clone() {
		DeviceMonitorSample copy = new DeviceMonitorSample();
		copy.setTime(this.getTime());
		Map<String, Map<MonitorMetric, Double>> newMap = new HashMap<>();
		for (String pkg : packagesMeasurements.keySet()) {
			newMap.put(pkg, packagesMeasurements.get(pkg));
		}
		copy.setPackagesMeasurements(newMap);
		return copy;
	}

	public Double getTotalCpu() {
		Map<MonitorMetric, Double> allAppsMeasure = getPackageMeasurements("total");
		if (allAppsMeasure == null) {
			return 0d;
		}
		Double allCpu = allAppsMeasure.get(MonitorMetric.CPU);
		if(allCpu == null) {
			return 0d;
		}
		return allCpu;
	}

	public Double getTotalMemory() {
		Map<MonitorMetric, Double> allAppsMeasure = getPackageMeasurements("total");
		if (allAppsMeasure == null) {
			return 0d;
		}
		Double allMemory = allAppsMeasure.get(MonitorMetric.MEMORY);
		if (allMemory == null) {
			return 0d;
		}
		return allMemory;
	}

	public String getFormattedTime() {
		// Requires the time to be set; uses the default time zone.
		DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		return dateFormat.format(this.getTime());
	}

}
