/*
 * Supplies form actions; by default it returns an empty array, meaning no operations.
 */
package com.torlelin.lcmt.form;

public interface FormOperationsProvider {
	public default FormAction[] getFormOperations () {return new FormAction[] {};};
}
