/*
 * Touch event with a timestamp, position and TouchType, written by toString as the line
 * "timestamp,x,y,ACTION" and read back by parse.
 */
package com.torlelin.image.agent.appiphone;

import java.awt.Point;

class TimedTouchRecord {
	public Point position = null;
	public TouchType action = null;
	public long timestamp;

	@Override
	public String toString() {
		// Needs position and action to be set; with their default nulls, this throws.
		StringBuffer ret = new StringBuffer();
		ret.append(timestamp);
		ret.append(",");
		ret.append(position.x);
		ret.append(",");
		ret.append(position.y);
		ret.append(",");
		ret.append(action.name());

		return ret.toString();
	}

	/**
	 * Returns null instead of throwing when the line lacks exactly four fields or a field fails to
	 * parse; for example, "100,5,7,BAD" fails at TouchType.valueOf.
	 */
	public static TimedTouchRecord parse(String line) {
		String[] s = line.split(",");
		if (s.length != 4) {
			System.out.println("Failed to analyze line: " + line);
			return null;
		}

		try {
			TimedTouchRecord ret = new TimedTouchRecord();
			ret.timestamp = Long.valueOf(s[0]);
			ret.position = new Point(Integer.parseInt(s[1]), Integer.parseInt(s[2]));
			ret.action = TouchType.valueOf(s[3]);
			return ret;
		} catch (Exception e) {
			System.err.println("Fial to process line: " + line);
			e.printStackTrace();
			return null;
		}
	}

}
