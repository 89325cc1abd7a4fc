package com.torlelin.imagestudio;

/**
 * One measured value of a package's resource use.
 */
public class MetricSample {
	private final String packageName;
	private final MetricType type;
	private final double value;

	/**
	 * All fields are final, so a sample stays as recorded once it is in a snapshot.
	 */
	public MetricSample(String packageName, MetricType type, double value) {
		this.packageName = packageName;
		this.type = type;
		this.value = value;
	}

	public String getPackageName() {
		return packageName;
	}

	public MetricType getType() {
		return type;
	}

	public double getValue() {
		return value;
	}
}
