/*
 * Raised when a group of atomic actions fits no aggregated action; it keeps that list and any
 * underlying exception as its cause.
 */
package com.torlelin.image.deviceactions;

import com.torlelin.image.deviceactions.actions.InputAction;

import java.util.ArrayList;

public class AggregationException extends Exception {
	
	public final ArrayList<InputAction> atomicActionList;
	
	public AggregationException(String message, Exception innerException, ArrayList<InputAction> atomicActionList) {
		super(message, innerException);
		this.atomicActionList = atomicActionList;
	}

}
