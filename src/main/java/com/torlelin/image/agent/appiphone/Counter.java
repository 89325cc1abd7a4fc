/*
 * Mutable int holder tied to an IosDevice owner; add returns the updated value.
 */
package com.torlelin.image.agent.appiphone;

public class Counter {
	final IosDevice owner;

	public Counter(IosDevice owner, int init) {
		this.owner = owner;
		this.value = init;
	}

	int value;

	public int get() {
		return value;
	}

	public int add(int delta) {
		value += delta;
		return value;
	}
}
