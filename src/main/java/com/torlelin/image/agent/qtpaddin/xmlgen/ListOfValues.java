package com.torlelin.image.agent.qtpaddin.xmlgen;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A named list of values that a Type can point at through ListOfValuesName.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "enumValue" })
@XmlRootElement(name = "ListOfValues")
public class ListOfValues {

	// The list is filled by JAXB straight into the field, so it stays null until an EnumValue is
	// read or getEnumValue is called.
	@XmlElement(name = "EnumValue", required = true)
	protected List<EnumValue> enumValue;
	// Being the XmlID, Name must be unique among the ids of one document, or references to it
	// cannot resolve.
	@XmlAttribute(name = "Name", required = true)
	@XmlID
	protected String name;

	// Creates the list on first use, so callers never get null; items added to the returned list
	// go into this object.
	public List<EnumValue> getEnumValue() {
		if (enumValue == null) {
			enumValue = new ArrayList<EnumValue>();
		}
		return this.enumValue;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class EnumValue {

		@XmlAttribute(name = "Text", required = true)
		protected String text;
		@XmlAttribute(name = "Value", required = true)
		protected String value;
	}
}
