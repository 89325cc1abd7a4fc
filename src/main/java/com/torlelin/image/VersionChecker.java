/*
 * True when the version attribute is absent or empty; DOM returns an empty string for a missing
 * attribute.
 */
package com.torlelin.image;

import org.w3c.dom.Element;

public  class VersionChecker {
	public static boolean hasNoVersion(Element root) {
		String version=root.getAttribute("version");
		if ((version==null) || (version.isEmpty()))
			return true;
		else
			return false;
	}

}
