/*
 * Lowercase words that NamedElement.isValidName rejects as names unless they were explicitly
 * reserved.
 */
package com.torlelin.image;

import java.util.ArrayList;

final class ReservedWordList extends ArrayList<String> {
	ReservedWordList() {
		super();
		this.add("native");
		this.add("text");
		this.add("hybrid");
		this.add("web");
		this.add("runtime");
		this.add("search");
		this.add("task");
		this.add("chrome");

	};
}
