/*
 * Records one named property value together with either an exception or a details text, plus
 * creation, update and expiry times. Creation time is stamped from System.currentTimeMillis at
 * construction. Update and expiry stay 0 until set.
 */
package com.torlelin.device;

public class PropertyRecord {
	private String propertyName;
	private String propertyValue;
	private Exception exception;
	private String details;
	private long creationTime;
	private long updateTime;
	private long expiryTime;

	
	/**
	 * Leaves details null; the constructor taking a String details instead leaves exception null.
	 */
	public PropertyRecord(String propertyName, String propertyValue,
			Exception exception) {
		super();
		this.propertyName = propertyName;
		this.propertyValue = propertyValue;
		this.exception = exception;
		this.creationTime = System.currentTimeMillis();
	}

	public PropertyRecord(String propertyName, String propertyValue,
			String details) {
		super();
		this.propertyName = propertyName;
		this.propertyValue = propertyValue;
		this.details = details;
		this.creationTime = System.currentTimeMillis();
	}
	
	public PropertyRecord(String propertyName, String propertyValue) {
		// The cast selects the Exception overload, since a bare null would be ambiguous between
		// the Exception and String constructors.
		this(propertyName, propertyValue, (Exception)null);
	}

	public String getDetails() {
		return details;
	}

	public void setDetails(String details) {
		this.details = details;
	}

	public long getCreationTime() {
		return creationTime;
	}

	public String getPropertyName() {
		return propertyName;
	}

	public String getPropertyValue() {
		return propertyValue;
	}
	
	public void setPropertyValue(String propertyValue) {
		this.propertyValue = propertyValue;
	}

	public Exception getException() {
		return exception;
	}

	public void setException(Exception exception) {
		this.exception = exception;
	}

	public long getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
	}

	public long getExpiryTime() {
		return expiryTime;
	}

	public void setExpiryTime(long expiryTime) {
		this.expiryTime = expiryTime;
	}

}
