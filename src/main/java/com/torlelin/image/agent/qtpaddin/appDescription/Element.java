package com.torlelin.image.agent.qtpaddin.appDescription;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The description of a test object as the add-in exchanges it: its properties and, nested, the
 * element of its child in the hierarchy.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "property", "element" })
@XmlRootElement(name = "Element")
public class Element {

	@XmlElement(name = "Property")
	protected List<Property> property;
	// Each Element holds at most one child Element, so a description is a chain from the top
	// object down.
	@XmlElement(name = "Element")
	protected Element element;
	@XmlAttribute(name = "name")
	protected String name;
	@XmlAttribute(name = "type")
	protected String type;
	@XmlAttribute(name = "index")
	protected String index;

	// JAXB leaves the list null when there is no Property element. The getter creates it, so
	// callers can loop without a null check and their additions go into the live list.
	public List<Property> getProperty() {
		if (property == null) {
			property = new ArrayList<Property>();
		}
		return this.property;
	}

	public Element getElement() {
		return element;
	}

	public void setElement(Element value) {
		this.element = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public String getType() {
		return type;
	}

	public void setType(String value) {
		this.type = value;
	}

	public String getIndex() {
		return index;
	}

	public void setIndex(String value) {
		this.index = value;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class Property {

		@XmlAttribute(name = "name")
		protected String name;
		@XmlAttribute(name = "value")
		protected String value;
		@XmlAttribute(name = "regExp")
		protected Boolean regExp;

		public String getName() {
			return name;
		}

		public void setName(String value) {
			this.name = value;
		}

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}

		/**
		 * A missing regExp attribute counts as false.
		 */
		public boolean isRegExp() {
			return regExp != null && regExp;
		}

		public void setRegExp(boolean value) {
			this.regExp = value;
		}
	}
}
