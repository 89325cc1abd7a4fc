package com.torlelin.image.agent.qtpaddin.xmlgen;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for anonymous complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{}Description" minOccurs="0"/>
 *         &lt;element ref="{}Documentation" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element ref="{}HelpInfo" minOccurs="0"/>
 *         &lt;element ref="{}IconInfo" minOccurs="0"/>
 *         &lt;element ref="{}Argument" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element ref="{}ReturnValueType" minOccurs="0"/>
 *         &lt;element ref="{}AdditionalInfo" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="Name" use="required" />
 *       &lt;attribute name="PropertyType" type="{}PropertTypes" />
 *       &lt;attribute name="ExposureLevel" type="{http://www.w3.org/2001/XMLSchema}string" default="Expert" />
 *       &lt;attribute name="SortLevel" type="{http://www.w3.org/2001/XMLSchema}integer" default="0" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "description", "documentation", "helpInfo", "iconInfo", "argument",
		"returnValueType", "additionalInfo" })
@XmlRootElement(name = "Operation")
public class Operation {

	// Elements are written in propOrder, so Description always comes first in the output, before
	// any Documentation entries, whatever order the fields are set in.
	@XmlElement(name = "Description")
	protected String description;
	// This stays null until getDocumentation() is called, and a null list and an empty list both
	// produce no Documentation elements.
	@XmlElement(name = "Documentation")
	protected List<Documentation> documentation;
	@XmlElement(name = "HelpInfo")
	protected HelpInfo helpInfo;
	@XmlElement(name = "IconInfo")
	protected IconInfo iconInfo;
	@XmlElement(name = "Argument")
	protected List<Argument> argument;
	@XmlElement(name = "ReturnValueType")
	protected ReturnValueType returnValueType;
	// This is typed as Object, so any content JAXB reads here is kept as is rather than bound to a
	// generated class.
	@XmlElement(name = "AdditionalInfo")
	protected Object additionalInfo;
	// Name is marked required, but nothing here enforces it; a null name is simply left off when
	// the object is marshalled.
	@XmlAttribute(name = "Name", required = true)
	protected String name;
	// Because this attribute is a List, JAXB writes it as one space-separated attribute value, for
	// example PropertyType="Property_Get Property_Put".
	@XmlAttribute(name = "PropertyType")
	protected List<PropertTypes> propertyType;
	// A null here means the attribute was absent; the getter reports "Expert" in that case, but
	// marshalling still leaves the attribute out.
	@XmlAttribute(name = "ExposureLevel")
	protected String exposureLevel;
	// A null here means the attribute was absent; the getter reports 0 in that case.
	@XmlAttribute(name = "SortLevel")
	protected BigInteger sortLevel;

	/**
	 * Gets the value of the description property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Sets the value of the description property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setDescription(String value) {
		this.description = value;
	}

	/**
	 * Gets the value of the documentation property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present
	 * inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the documentation property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getDocumentation().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list {@link Documentation }
	 * 
	 * 
	 */
	public List<Documentation> getDocumentation() {
		// The list is created lazily, so callers never get null and can add to the result
		// directly.
		if (documentation == null) {
			documentation = new ArrayList<Documentation>();
		}
		return this.documentation;
	}

	/**
	 * Gets the value of the helpInfo property.
	 * 
	 * @return possible object is {@link HelpInfo }
	 * 
	 */
	public HelpInfo getHelpInfo() {
		return helpInfo;
	}

	/**
	 * Sets the value of the helpInfo property.
	 * 
	 * @param value
	 *            allowed object is {@link HelpInfo }
	 * 
	 */
	public void setHelpInfo(HelpInfo value) {
		this.helpInfo = value;
	}

	/**
	 * Gets the value of the iconInfo property.
	 * 
	 * @return possible object is {@link IconInfo }
	 * 
	 */
	public IconInfo getIconInfo() {
		return iconInfo;
	}

	/**
	 * Sets the value of the iconInfo property.
	 * 
	 * @param value
	 *            allowed object is {@link IconInfo }
	 * 
	 */
	public void setIconInfo(IconInfo value) {
		this.iconInfo = value;
	}

	/**
	 * Gets the value of the argument property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present
	 * inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the argument property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getArgument().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list {@link Argument }
	 * 
	 * 
	 */
	public List<Argument> getArgument() {
		// The list is created lazily; an Operation with no arguments gives an empty list, not
		// null.
		if (argument == null) {
			argument = new ArrayList<Argument>();
		}
		return this.argument;
	}

	/**
	 * Gets the value of the returnValueType property.
	 * 
	 * @return possible object is {@link ReturnValueType }
	 * 
	 */
	public ReturnValueType getReturnValueType() {
		return returnValueType;
	}

	/**
	 * Sets the value of the returnValueType property.
	 * 
	 * @param value
	 *            allowed object is {@link ReturnValueType }
	 * 
	 */
	public void setReturnValueType(ReturnValueType value) {
		this.returnValueType = value;
	}

	/**
	 * Gets the value of the additionalInfo property.
	 * 
	 * @return possible object is {@link Object }
	 * 
	 */
	public Object getAdditionalInfo() {
		return additionalInfo;
	}

	/**
	 * Sets the value of the additionalInfo property.
	 * 
	 * @param value
	 *            allowed object is {@link Object }
	 * 
	 */
	public void setAdditionalInfo(Object value) {
		this.additionalInfo = value;
	}

	/**
	 * Gets the value of the name property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the value of the name property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setName(String value) {
		this.name = value;
	}

	/**
	 * Gets the value of the propertyType property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present
	 * inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the propertyType property.
	 * 
	 */
	public List<PropertTypes> getPropertyType() {
		// The list is created lazily; the values added here end up in the single PropertyType
		// attribute.
		if (propertyType == null) {
			propertyType = new ArrayList<PropertTypes>();
		}
		return this.propertyType;
	}

	/**
	 * Gets the value of the exposureLevel property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getExposureLevel() {
		// This getter applies the schema default of "Expert" without storing it, so the field
		// stays null and the attribute is not written back.
		if (exposureLevel == null) {
			return "Expert";
		} else {
			return exposureLevel;
		}
	}

	/**
	 * Sets the value of the exposureLevel property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setExposureLevel(String value) {
		this.exposureLevel = value;
	}

	/**
	 * Gets the value of the sortLevel property.
	 * 
	 * @return possible object is {@link BigInteger }
	 * 
	 */
	public BigInteger getSortLevel() {
		// This getter applies the schema default of 0 without storing it; each call returns a new
		// BigInteger equal to zero.
		if (sortLevel == null) {
			return new BigInteger("0");
		} else {
			return sortLevel;
		}
	}

	/**
	 * Sets the value of the sortLevel property.
	 * 
	 * @param value
	 *            allowed object is {@link BigInteger }
	 * 
	 */
	public void setSortLevel(BigInteger value) {
		this.sortLevel = value;
	}

}
