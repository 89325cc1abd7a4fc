/*
 * Request payload of type UNIQUE that UniqueXpathOperation reads. Its dumpId selects a cached
 * dump, while nodeName and x, y, w, h must equal a node's class name and screen bounds exactly.
 * The name starts null and the bounds start at -1. The bound setters chain, but setNodeName and
 * setDumpId return void.
 */
package com.torlelin.node.server.operations.data;

import com.torlelin.utils.DontObfuscate;

@DontObfuscate
public class UniqueXpathProperties extends Command {

	public static final String TYPE = "UNIQUE";

	private String nodeName = null;
	private int x = -1;
	private int y = -1;
	private int w = -1;
	private int h = -1;
	private int dumpId;

	public UniqueXpathProperties() {
		super(TYPE);
	}

	public String getNodeName() {
		return nodeName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	public int getX() {
		return x;
	}

	public UniqueXpathProperties setX(int x) {
		this.x = x;
		return this;
	}

	public int getY() {
		return y;
	}

	public UniqueXpathProperties setY(int y) {
		this.y = y;
		return this;
	}

	public int getW() {
		return w;
	}

	public UniqueXpathProperties setW(int w) {
		this.w = w;
		return this;
	}

	public int getH() {
		return h;
	}

	public UniqueXpathProperties setH(int h) {
		this.h = h;
		return this;
	}


	public int getDumpId() {
		return dumpId;
	}

	public void setDumpId(int dumpId) {
		this.dumpId = dumpId;
	}
}
