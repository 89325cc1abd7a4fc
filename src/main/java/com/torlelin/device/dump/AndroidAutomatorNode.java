package com.torlelin.device.dump;

import lombok.Getter;

/**
 * One node of a UI Automator hierarchy, as AndroidAutomatorDumpNode reads it.
 */
@Getter
public class AndroidAutomatorNode {
	private String clazz;
	private String bounds;
	private String id;
	private String text;
	private String contentDesc;
	private String packageName;
	private String knownSuperClass;
	private int index;
	private boolean enabled;
	private boolean checkable;
	private boolean checked;
	private boolean focusable;
	private boolean focused;
	private boolean visibleToUser;
	private boolean clickable;
	private boolean longClickable;
	private boolean password;
	private boolean scrollable;
	private boolean selected;
	private AndroidAutomatorNode[] child;
}
