package com.torlelin.imagestudio;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the resource samples of one data source (a device), one snapshot per sample time, so a
 * chart opened later can replay them.
 */
public class ResourceDataProvider {
	private final String dataSource;
	private final Map<Date, SampleSnapshot> snapshots = new LinkedHashMap<>();

	public ResourceDataProvider(String dataSource) {
		this.dataSource = dataSource;
	}

	public String getDataSource() {
		return dataSource;
	}

	public synchronized List<SampleSnapshot> getSnapshots() {
		// A copy, so callers can iterate while samples arrive. The order is first arrival, not
		// date.
		return new ArrayList<>(snapshots.values());
	}

	public synchronized void addValue(double value, Date date, String packageName, MetricType type) {
		// Samples with an equal Date join the same snapshot.
		snapshots.computeIfAbsent(date, SampleSnapshot::new).addMetric(new MetricSample(packageName, type, value));
	}
}
