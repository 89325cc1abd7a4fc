package com.torlelin.image.agent.appiphone.uinative;

import java.util.List;

/**
 * Reads the native elements of a device's UI by class: where each one is and its attributes.
 */
public interface NativeElementAccess {

	/** The elements of this class in UI order; depth is each one's index among them. */
	List<ElementHit> findHits(String elementClass);

	/** The attribute of the element of this class at that index; null when it has none. */
	String readAttribute(String elementClass, int index, String attribute);
}
