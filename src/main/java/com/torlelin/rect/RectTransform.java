/*
 * Maps one rectangle to another; IDENTITY returns its input unchanged.
 */
package com.torlelin.rect;

import java.awt.Rectangle;

public interface RectTransform {

	public static final RectTransform IDENTITY = new IdentityTransform();

	public Rectangle transform(Rectangle rect);

}
