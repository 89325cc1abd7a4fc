/*
 * Returns each rectangle unchanged, keeping a reference to the DumpTreeNode it was created for.
 */
package com.torlelin.dumptree;

import com.torlelin.rect.RectTransform;

import java.awt.Rectangle;

class NodeTransform implements RectTransform {

	final DumpTreeNode rect;

	NodeTransform(DumpTreeNode rect) {
		this.rect = rect;
	}

	@Override
	public Rectangle transform(Rectangle other) {
		return other;
	}

}
