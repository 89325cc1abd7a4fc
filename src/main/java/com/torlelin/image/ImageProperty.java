package com.torlelin.image;

import java.awt.Image;
import java.awt.image.RenderedImage;
import java.util.Hashtable;

/**
 * Properties maintained on an image, each stored under its key and checked against an expected value type
 */
public enum ImageProperty {
	
	/**
	 * Property with a Boolean value
	 */
	ROTATE_IN_LANDSCAPE("@", Boolean.class)
	
	;

	private final String propertyName;
	private final Class<?> valueClass;
	
	private ImageProperty(String name, Class<?> valueClass) {
		this.propertyName = name;
		this.valueClass = valueClass;
	}
	
	@Override
	public String toString() {
		return propertyName;
	}
	
	/**
	 * store the property that maintained by an image in a wrapping structure of properties
	 * @param target the container of the property
	 * @param value the object value of the property 
	 */
	public <B, T extends B> void storeProperty(Hashtable<String, B> target, T value) {
		
		// A value of the wrong type is logged and not stored, so an existing entry under the key
		// is left as it was.
		if (isOfExpectedType(value)) {
			target.put(propertyName, value);
		} else {
			ImageUtils.log.error("The type of value for maintained image property '" + toString() + "' mismatches the expectated type " + valueClass);
		}
	}
	
	/**
	 * returns the value of the property, or {@link Image#UndefinedProperty} when the image does not have it
	 */
	public Object readProperty(RenderedImage image) {
		Object value = image.getProperty(propertyName);
		// A value of an unexpected type is still returned; it is only logged with a warning.
		if (value!=null && value!=Image.UndefinedProperty) {
			if (!isOfExpectedType(value)) {
				ImageUtils.log.warn("The type (" + value.getClass().getCanonicalName() + ")of the value of maintained property '" + name() + "' differs from expected type " + valueClass.getCanonicalName());
			}
			return value;
		}
		
		return Image.UndefinedProperty;
	}

	private boolean isOfExpectedType(Object value) {
		return valueClass.isInstance(value);
	}
}
