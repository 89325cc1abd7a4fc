package com.torlelin.report.model;

/**
 * One finished run of a named transaction, times in epoch millis.
 */
public class TransactionRecord {

	final String name;
	final long startTime;
	final long endTime;

	/**
	 * All fields are final, so a record never changes once made.
	 */
	public TransactionRecord(String name, long startTime, long endTime) {
		this.name = name;
		this.startTime = startTime;
		this.endTime = endTime;
	}
}
