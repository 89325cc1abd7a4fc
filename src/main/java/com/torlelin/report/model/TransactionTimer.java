/*
 * Times named transactions in memory and writes finished ones to a summary file. start records the
 * first start time for a trimmed name, and stop removes that entry and builds a record of the
 * elapsed span. stopAndSave and saveAll write those records through TransactionSummary.
 */
package com.torlelin.report.model;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class TransactionTimer {
	
	private Map<String, Long> startTimes; 
	
	public TransactionTimer() {
		startTimes = new HashMap<String, Long>(); 
	}

    public void start(String transactionName) {
    	// Names are trimmed, so " login " and login share one timer; calling start again while it
    	// runs keeps the first time.
    	if (transactionName == null || transactionName.trim().isEmpty()) {
    		throw new IllegalArgumentException("Transaction name is empty");
    	}
    	String tName = transactionName.trim();
    	if (!startTimes.containsKey(tName)) {
    		long startTime = Calendar.getInstance().getTimeInMillis();
    		startTimes.put(tName, startTime);
    	}
    }
    
	private TransactionRecord stop(String transactionName) {
    	if (transactionName == null || transactionName.trim().isEmpty()) {
    		throw new IllegalArgumentException("Transaction name is empty");
    	}
    	String tName = transactionName.trim();
    	// Returns null for a name that was never started or was already stopped.
    	if (!startTimes.containsKey(tName))
    		return null;

    	long startTime = startTimes.remove(tName);
		long endTime = Calendar.getInstance().getTimeInMillis();
		return new TransactionRecord(tName, startTime, endTime);
    }
	
	public boolean isStarted(String transactionName) {
    	if (transactionName == null || transactionName.trim().isEmpty()) {
    		return false;
    	}
    	String tName = transactionName.trim();
    	return startTimes.containsKey(tName);
	}
    
	public void stopAndSave(File txSummaryFile, String transactionName) {
		TransactionRecord rs = stop(transactionName);
		if (rs != null) {
			TransactionSummary csvFile = new TransactionSummary(txSummaryFile);
			csvFile.add(rs);
			csvFile.save();
		}
	}
	
	public void saveAll(File txSummaryFile) {
		if (startTimes.isEmpty()) return;
		TransactionSummary csvFile = new TransactionSummary(txSummaryFile);
		// Keys are copied first because stop removes entries from the map while the loop runs.
		Set<String> tNames = new HashSet<String>(startTimes.keySet());
		for (String tName: tNames) {
			csvFile.add(stop(tName));
		}
		csvFile.save();
	}
	
}
