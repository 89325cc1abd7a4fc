package com.torlelin.image.agent.qtpaddin;

import java.awt.Rectangle;
import java.util.List;
import java.util.Map;

/**
 * A test object the add-in can describe, search under and run operations on.
 */
public interface ITestable {

	/**
	 * A rectangle given by its four edges.
	 */
	class tagRECT {
		public int left;
		public int top;
		public int right;
		public int bottom;

		/**
		 * The parameters run top, bottom, left, right, unlike the field order, so swapping two
		 * arguments silently gives another rectangle.
		 */
		public tagRECT(int top, int bottom, int left, int right) {
			this.top = top;
			this.bottom = bottom;
			this.left = left;
			this.right = right;
		}

		/**
		 * Width and height are edge differences: left 10, right 30, top 5, bottom 45 give a 20 by
		 * 40 rectangle at (10, 5).
		 */
		public Rectangle toRectangle() {
			return new Rectangle(left, top, right - left, bottom - top);
		}

		@Override
		public String toString() {
			return "[left=" + left + ", top=" + top + ", right=" + right + ", bottom=" + bottom + "]";
		}
	}

	ObjectID getObjectID();

	String getDisplayName();

	String getElementType();

	List<Object> getProperties(String[] propNames);

	String buildDescription();

	Object run(String command, Object... parameters);

	Map<String, Object> execute(String command, Object[] arguments, QtpAddinControllerInterface controllerInterface);

	List<ITestable> getChildren(String what);

	String learnChildObjects(String what, List<String> objectIds);

	ITestable getParent();

	tagRECT getRectangle();
}
