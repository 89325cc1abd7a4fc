package com.torlelin.image.agent.qtpaddin.xmlgen;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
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
 *         &lt;element ref="{}ExternalTypeInfo" minOccurs="0"/>
 *         &lt;element ref="{}Operation" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "externalTypeInfo", "operation" })
@XmlRootElement(name = "TypeInfo")
public class TypeInfo {

	// When set, ExternalTypeInfo is always written before any Operation elements, following
	// propOrder.
	@XmlElement(name = "ExternalTypeInfo")
	protected ExternalTypeInfo externalTypeInfo;
	// This stays null until getOperation() is called; no operations and an empty list produce the
	// same XML.
	@XmlElement(name = "Operation")
	protected List<Operation> operation;

	/**
	 * Gets the value of the externalTypeInfo property.
	 * 
	 * @return possible object is {@link ExternalTypeInfo }
	 * 
	 */
	public ExternalTypeInfo getExternalTypeInfo() {
		return externalTypeInfo;
	}

	/**
	 * Sets the value of the externalTypeInfo property.
	 * 
	 * @param value
	 *            allowed object is {@link ExternalTypeInfo }
	 * 
	 */
	public void setExternalTypeInfo(ExternalTypeInfo value) {
		this.externalTypeInfo = value;
	}

	/**
	 * Gets the value of the operation property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present
	 * inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the operation property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getOperation().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list {@link Operation }
	 * 
	 * 
	 */
	public List<Operation> getOperation() {
		// The list is created lazily, so getOperation().add(...) is the only way to fill it.
		if (operation == null) {
			operation = new ArrayList<Operation>();
		}
		return this.operation;
	}

}
