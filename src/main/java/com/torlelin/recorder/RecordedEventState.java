/*
 * Plain mutable record of one recorded action's state, read and written through its public fields;
 * it has no logic of its own beyond default values.
 */
package com.torlelin.recorder;

import java.awt.Point;
import java.util.Map;

class RecordedEventState {
	public  RecordedEventState() {
	}

	public boolean reserved1 = false;
	public ActionType actionType = null;
	public Map<String, String> attributes;

	public boolean reserved2;
	boolean reserved3 = false;
	public String reservedText1 = null;
	public int index = 0;
	public int reservedCount1 = 0;
	public int reservedCount2 = 0;
	public int reservedCount3 = 0;
	public int reservedCount4 = 0;
	/**
	 * Defaults to a single click.
	 */
	public int clickCount = 1;
	public int xOffset = 0;
	public int yOffset = 0;

	/**
	 * Coordinates start at -1, the same value MouseEventBuffer treats as a missing coordinate on
	 * RecordedEvent.
	 */
	public int x = -1;
	public int y = -1;

	public com.torlelin.image.ImageItem image = null;
	public boolean  reserved4 = true;
	public String text = null;
	public boolean reserved5 = true;
	public boolean reserved6 = false;
	public String reservedText2 = null;
	public int reservedCount7 = 0;
	public int reservedCount6_1 = 0;
	public String activityName = null;
	public Point startPoint = null;
	public Point endPoint = null;
	public String reservedText3 = null;
	public int reservedCount7_1 = 0;
	public long timestamp = 0;
	public boolean reserved7;
	public String reservedText4 = null;

	public boolean reserved8 = false;
	public boolean reserved9 = false;
	public long sequenceId = -1;
	/**
	 * Starts as an empty string rather than null, unlike the other text fields.
	 */
	public String reservedText5 = "";
	public boolean reserved10 = false;
	public int reservedCount8 = 0;

	public boolean reserved11 = true;
}
