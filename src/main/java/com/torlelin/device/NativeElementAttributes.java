package com.torlelin.device;

import com.torlelin.device.dump.DumpNode;
import com.torlelin.device.dump.DumpProperty;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.appiphone.uinative.ElementHit;
import com.torlelin.image.agent.appiphone.uinative.NativeElementAccess;

/**
 * Attributes that are retrieved from a native element
 */
public class NativeElementAttributes {
	/**
	 * Finds the native element that matches a dump node once, then reads its attributes by class
	 * and depth.
	 */
	final BaseIosDevice device;

    private final NativeElementAccess elementAccess;
	private final String elementClass;
	private final int elementIndex;

	public NativeElementAttributes(BaseIosDevice device, DumpNode node) {
		this.device = device;
		elementAccess = this.device.createElementAccess();
		DumpProperty classProp = node.getProperties().get("class");
		// Looks the element up by its dump class; classProp must exist or this throws a
		// NullPointerException.
		String elementClass = classProp.getValue();
		for (ElementHit h : elementAccess.findHits(elementClass)) {
			// Picks the first hit whose bounds equal the node's visible bounds exactly.
			if (h.rec != null && h.rec.equals(node.getVisibleBounds())) {
				this.elementClass = elementClass;
				this.elementIndex = h.depth;
				return; // success exit point.
			}
		}
		String msg = "Could not find element: " + node;
		// No match fails construction, so an instance always has a located element.
		throw new InternalException(null, msg, InternalException.ELEMENT_IDENTIFICATION);
	}

	/**
	 * Gets the value of the attribute with the given name
	 * 
	 * @param attr the attribute name
	 * @return the attribute value
	 */
	public String getAttribute(String attr) {
		return elementAccess.readAttribute(elementClass, elementIndex, attr);
	}

}
