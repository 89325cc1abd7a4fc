/*
 * RectTransform returning the given rectangle itself, with no copy or change.
 */
package com.torlelin.rect;

import java.awt.Rectangle;

final class IdentityTransform implements RectTransform {

	@Override
	public Rectangle transform(Rectangle rect) {
		return rect;
	}

}
