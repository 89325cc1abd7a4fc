package com.torlelin.image.agent.qtpaddin.xmlgen;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One argument of an Operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "type" })
@XmlRootElement(name = "Argument")
public class Argument {

	// Type is a child element and the rest are attributes; only Type and Name are required.
	@XmlElement(name = "Type", required = true)
	protected Type type;
	@XmlAttribute(name = "Name", required = true)
	protected String name;
	// IsMandatory and Direction stay null when absent, and only Name and DefaultValue have getters
	// here.
	@XmlAttribute(name = "IsMandatory")
	protected Boolean isMandatory;
	@XmlAttribute(name = "Direction")
	protected String direction;
	@XmlAttribute(name = "DefaultValue")
	protected String defaultValue;

	public String getName() {
		return name;
	}

	public String getDefaultValue() {
		return defaultValue;
	}
}
