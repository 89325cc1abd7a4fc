package com.torlelin.image.agent.qtpaddin.xmlgen;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One test object class of the environment XML: its icon, operations and properties.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "description", "iconInfo", "typeInfo", "properties" })
@XmlRootElement(name = "ClassInfo")
public class ClassInfo {

	@XmlElement(name = "Description")
	protected String description;
	@XmlElement(name = "IconInfo")
	protected IconInfo iconInfo;
	@XmlElement(name = "TypeInfo")
	protected TypeInfo typeInfo;
	@XmlElement(name = "Properties")
	protected Properties properties;
	// Name is required; the base class and default operation attributes stay null when absent.
	@XmlAttribute(name = "Name", required = true)
	protected String name;
	@XmlAttribute(name = "BaseClassInfoName")
	protected String baseClassInfoName;
	@XmlAttribute(name = "DefaultOperationName")
	protected String defaultOperationName;

	public String getName() {
		return name;
	}

	public TypeInfo getTypeInfo() {
		return typeInfo;
	}

	// This is null when the Properties element is absent, unlike the inner list, which is created
	// on demand.
	public Properties getProperties() {
		return properties;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "property" })
	public static class Properties {

		@XmlElement(name = "Property")
		protected List<Property> property;

		public List<Property> getProperty() {
			if (property == null) {
				property = new ArrayList<Property>();
			}
			return this.property;
		}

		@XmlAccessorType(XmlAccessType.FIELD)
		@XmlType(name = "", propOrder = { "description", "type" })
		public static class Property {

			@XmlElement(name = "Description")
			protected String description;
			@XmlElement(name = "Type", required = true)
			protected Type type;
			@XmlAttribute(name = "Name", required = true)
			protected String name;
			// These are Boolean, so they are null when the attribute is absent, and they have no
			// getter here.
			@XmlAttribute(name = "ForDescription")
			protected Boolean forDescription;
			@XmlAttribute(name = "ForVerification")
			protected Boolean forVerification;

			public String getName() {
				return name;
			}

			public Type getType() {
				return type;
			}
		}
	}
}
