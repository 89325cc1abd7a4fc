/*
 * Selects how CachedImage.createThumbnail sizes a cropped image against the requested dimension.
 */
package com.torlelin.imagecache;

public enum ResizeMode {
	STRETCH,SHRINK,STRETCH_OR_CROP,STRETCH_OR_SHRINK
}
