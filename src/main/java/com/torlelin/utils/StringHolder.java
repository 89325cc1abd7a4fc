/*
 * Builds a string from a tree of segments that can be filled in later. addSegment adds a child
 * with a fallback value and counts it as pending, set fills a leaf and tells its parent one
 * pending segment is done, and toString joins the leaves depth-first. A holder keeps either its
 * own text or children; addSegment and set assert this.
 */
package com.torlelin.utils;

import com.torlelin.logging.assertions.Assertions;

import java.util.Vector;

import org.apache.log4j.Logger;

public class StringHolder {
	protected static Logger log = Logger.getLogger(StringHolder.class);
	private Vector<StringHolder> children = null;
	private String text = null;
	private String defaultValue = null;
	private int pendingCount = 0;
	private int fromIndex = -1;
	private int endIndex = -1;
	private boolean waiting = false;

	private StringHolder parent;


	public StringHolder() {
		parent = null;
		defaultValue = null;
	}

	private StringHolder(StringHolder parent, String defaultVal) {
		this.parent = parent;
		this.defaultValue = defaultVal;
	}

	public synchronized StringHolder addSegment(String defaultVal) {
		if (children == null) {
			Assertions.assertNull(text, "Should not assign a vector of StringHolder when str has been assigned", log);
			children = new Vector<StringHolder>(1);
		}
		StringHolder result = new StringHolder(this, defaultVal);
		children.add(result);
		pendingCount++;
		return result;
	}

	/**
	 * Appends the tail of str, e.g. "hello world" from 6 shows as "world".
	 */
	public void append(String str, int fromIndex) {
		append(str, fromIndex, str.length());
	}

	public void append(String str, int fromIndex, int toIndex) {
		Assertions.assertTrue(fromIndex >= 0, "The beginning index must be non-negative", log);
		Assertions.assertTrue(toIndex > 0, "The ending index must be positive", log);
		// The child is created and then set, so the pending count that addSegment raises is
		// dropped again by set.
		StringHolder segment = addSegment((String) null);
		segment.set(str);
		segment.fromIndex = fromIndex;
		segment.endIndex = toIndex;
	}

	public void set(String str) {
		Assertions.assertNotNull(str, "You may not assign a null string", log);
		Assertions.assertNull(children, "Should not assign a string when strs != null", log);
		text = str;
		if (parent != null) parent.onSegmentDone();
	}

	/**
	 * Wakes one waiting thread only when the waiting flag is on and the last pending segment has
	 * been set.
	 */
	private synchronized void onSegmentDone() {
		pendingCount--;
		if (waiting && pendingCount == 0) {
			notify();
			waiting = false;
		}
	}
	
	@Override
	public String toString() {
		if (children == null) return text == null ? defaultValue : fromIndex >= 0 && endIndex > 0 ? text.substring(fromIndex, endIndex) : text;
		
		StringBuffer sb = new StringBuffer();
		appendTo(sb);
		return sb.toString();
	}
	
	/**
	 * A leaf with neither text nor default appends the four characters null, as StringBuffer does
	 * for a null String.
	 */
	private void appendTo(StringBuffer sb) {
		for (StringHolder sh : children) {
			if (sh.children == null) {
				if (sh.text == null) sb.append(sh.defaultValue);
				else if (sh.fromIndex >= 0 && sh.endIndex > 0) sb.append(sh.text, sh.fromIndex, sh.endIndex);
				else sb.append(sh.text);
			} else sh.appendTo(sb);
		}
	}
}
