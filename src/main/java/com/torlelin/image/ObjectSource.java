/*
 * Supplies a list of ComplexObject instances to callers.
 */
package com.torlelin.image;

import java.util.List;

public interface ObjectSource {
	List<ComplexObject> getObjects();
}
