/*
 * Groups the metric samples taken at one moment, split into CPU samples and all others, each map
 * keyed by package name.
 */
package com.torlelin.imagestudio;

import java.util.Date;
import java.util.LinkedHashMap;

import org.apache.log4j.Logger;

class SampleSnapshot {
	private Date date = null;
	private LinkedHashMap<String, MetricSample> cpuMetrics = new LinkedHashMap<String, MetricSample>();
	private LinkedHashMap<String, MetricSample> memMetrics = new LinkedHashMap<String, MetricSample>();
	private Logger _log = Logger.getLogger(SampleSnapshot.class);
	
	public SampleSnapshot(Date date)
	{
		this.date = date;
	}
	
	public Date getDate()
	{
		return date;
	}
	
	public void addMetric(MetricSample metric)
	{
		// Any type other than cpu, including net, goes to the memory map; a second sample for the
		// same package replaces the first.
		if(metric.getType() == MetricType.cpu)
			cpuMetrics.put(metric.getPackageName(), metric);
		else
			memMetrics.put(metric.getPackageName(), metric);
	}
	
	/**
	 * Returns the live insertion-ordered map, not a copy.
	 */
	public LinkedHashMap<String, MetricSample> getCpuMetrics() {
		return cpuMetrics;
	}
	public LinkedHashMap<String, MetricSample> getMemMetrics() {
		return memMetrics;
	}
}
