// Stand-in for the Xuggler video library (not served by any registry): the error a read returns.
package com.xuggle.xuggler;

public class IError {
	private final String description;

	public IError(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	@Override
	public String toString() {
		return description;
	}
}
