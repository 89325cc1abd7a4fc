package com.torlelin.imagestudio.command;

/**
 * A parameter of a script command.
 */
public class Parameter2 implements Cloneable {

	private String name;
	/**
	 * A parameter made with the no-argument constructor has kind string and a null name.
	 */
	private ElementKind type = ElementKind.string;
	private String defaultValue;
	private String value;

	public Parameter2() {
	}

	public Parameter2(String name, ElementKind type, String defaultValue) {
		this.name = name;
		this.type = type;
		this.defaultValue = defaultValue;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ElementKind getType() {
		return type;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public Object clone() {
		try {
			// A shallow copy suffices because every field is a String or an enum constant.
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
