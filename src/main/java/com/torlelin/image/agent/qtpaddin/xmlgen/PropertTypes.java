package com.torlelin.image.agent.qtpaddin.xmlgen;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for PropertTypes.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * <p>
 * 
 * <pre>
 * &lt;simpleType name="PropertTypes">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="Method"/>
 *     &lt;enumeration value="Property_Get"/>
 *     &lt;enumeration value="Property_Put"/>
 *     &lt;enumeration value="Property_PutRef"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "PropertTypes")
@XmlEnum
public enum PropertTypes {

	/**
	 * The enum constant names differ from the XML strings, for example PROPERTY_PUT_REF is written
	 * as "Property_PutRef", so use value() or fromValue() rather than name() or valueOf().
	 */
	@XmlEnumValue("Method")
	METHOD("Method"), @XmlEnumValue("Property_Get")
	PROPERTY_GET("Property_Get"), @XmlEnumValue("Property_Put")
	PROPERTY_PUT("Property_Put"), @XmlEnumValue("Property_PutRef")
	PROPERTY_PUT_REF("Property_PutRef");
	private final String value;

	PropertTypes(String v) {
		value = v;
	}

	public String value() {
		return value;
	}

	/**
	 * The match is exact and case-sensitive; any other string, including null, ends in
	 * IllegalArgumentException.
	 */
	public static PropertTypes fromValue(String v) {
		for (PropertTypes c : PropertTypes.values()) {
			if (c.value.equals(v)) {
				return c;
			}
		}
		throw new IllegalArgumentException(v);
	}

}
