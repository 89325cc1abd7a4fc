/*
 * A BufferedImage that keeps its property table and returns it whole from getProperties.
 */
package com.torlelin.image;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.WritableRaster;
import java.util.Hashtable;

public class PropertiedImage extends BufferedImage {
	private Hashtable<String, ?> properties;

	public PropertiedImage(BufferedImage image, Hashtable<String, ?> properties) {
		// Reuses the given image's raster, so pixel changes show in both images.
		super(image.getColorModel(), image.getRaster(), image.getColorModel().
				isAlphaPremultiplied(), properties);
		this.properties = properties;
	}

	public PropertiedImage(ColorModel cm, WritableRaster raster, boolean isRasterPremultiplied, 
			Hashtable<String, ?> properties) {
		super(cm, raster, isRasterPremultiplied, properties);
		this.properties = properties;
	}

	public PropertiedImage(int width, int height, int imageType, Hashtable<String, ?> properties) {
		// These properties are not passed to BufferedImage, so getProperties returns them but
		// getProperty does not.
		super(width, height, imageType);
		this.properties = properties;
	}

	public Hashtable<String, ?> getProperties() {
		return properties;
	}
}
