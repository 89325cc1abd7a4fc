/*
 * Holds the parameters of a device command, with constructors for the common shapes and a toString
 * that lists only the public fields that are set.
 */
package com.torlelin.image.agent.wp;

import java.awt.Point;
import java.lang.reflect.Field;

public class WPCommandData {
	public String query;
	public String itemQuery;
	public Point screenCoordinates;
	public Point startPoint;
	public Point endPoint;
	/**
	 * These package-private fields are left out of toString, which reads public fields only.
	 */
	String flickLength;
	String flickDirection;
	String durationInMilliseconds;
	String text;
	String keys;
	String key;
	public String x;
	public String y;
	public String property;
	public String newValue;
	public String value;
	public String supportedOrientations;
	public String index;
	public String script;
	public String button;
	public String eventName;
	public String name;
	public String[] arguments;
	public String scrollX;
	public String scrollY;
	public String scrollOffsetX;
	public String scrollOffsetY;
	public String CookiesClear;
	public String CacheClear;
	public String samplesCount;
	public String samplesFrequency;
	public String isVisible;
	public String isClick;
	
	public WPCommandData() {
	}

	public WPCommandData(String query) {
		this(query, null);
	}

	/**
	 * The same string is stored in both newValue and value.
	 */
	public WPCommandData(String query, String newValue) {
		this.query = query;
		this.newValue = newValue;
		this.value = newValue;
	}

	/**
	 * Coordinates are stored as decimal strings in x and y, not in screenCoordinates.
	 */
	public WPCommandData(int x, int y) { //screenCoordinates
		this.x = String.valueOf(x);
		this.y = String.valueOf(y);
	}
	
	public WPCommandData(Point screenCoordinates) {
		this.screenCoordinates = screenCoordinates;
	}

	public WPCommandData(Point startPoint, Point endPoint) {
		this.startPoint = startPoint;
		this.endPoint = endPoint;
	}

	@Override
	public String toString() {
		// Reflects over public fields, skips nulls and joins name=value pairs; with only query
		// "btn" set the result is "{query=btn}", and with nothing set it is an empty string rather
		// than "{}". Field order follows getFields, which does not guarantee declaration order.
		StringBuilder sb = new StringBuilder();
		String separator = "{";
		
		for (Field fld : this.getClass().getFields()) {
			try {
				Object val = fld.get(this);
				if (val == null)
					continue;
				sb.append(separator).append(fld.getName()).append('=').append(val.toString());
				separator = ",";
			} catch (IllegalArgumentException | IllegalAccessException e) {
				// won't happen, we use only public fields
				e.printStackTrace();
			}
		}
		String str = sb.toString();
		return str.isEmpty() ? "" : (str + '}');
	}

}
