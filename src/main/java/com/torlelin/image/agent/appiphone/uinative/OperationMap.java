/*
 * A method name with its argument array, both null until set.
 */
package com.torlelin.image.agent.appiphone.uinative;

public class OperationMap {
	public String method_name;
	public Object[] arguments;
}
