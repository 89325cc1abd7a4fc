package com.torlelin.image.agent.qtpaddin.xmlgen;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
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
 *       &lt;attribute name="VariantType" type="{}VariantType" />
 *       &lt;attribute name="ListOfValuesName" type="{http://www.w3.org/2001/XMLSchema}IDREF" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "Type")
public class Type {

	/**
	 * If the attribute holds a value that is not one of the enum constants, it unmarshals to null.
	 */
	@XmlAttribute(name = "VariantType")
	protected VariantType variantType;
	@XmlAttribute(name = "ListOfValuesName")
	@XmlIDREF
	@XmlSchemaType(name = "IDREF")
	protected Object listOfValuesName;

	/**
	 * Gets the value of the variantType property.
	 * 
	 * @return possible object is {@link VariantType }
	 * 
	 */
	public VariantType getVariantType() {
		return variantType;
	}

	/**
	 * Sets the value of the variantType property.
	 * 
	 * @param value
	 *            allowed object is {@link VariantType }
	 * 
	 */
	public void setVariantType(VariantType value) {
		this.variantType = value;
	}

	/**
	 * Gets the value of the listOfValuesName property.
	 * 
	 * @return possible object is {@link Object }
	 * 
	 */
	public Object getListOfValuesName() {
		return listOfValuesName;
	}

	/**
	 * Sets the value of the listOfValuesName property.
	 * 
	 * @param value
	 *            allowed object is {@link Object }
	 * 
	 */
	public void setListOfValuesName(Object value) {
		this.listOfValuesName = value;
	}

	/**
	 * <p>
	 * Java class for VariantType.
	 * 
	 * <p>
	 * The following schema fragment specifies the expected content contained within this class.
	 * <p>
	 * 
	 * <pre>
	 * &lt;simpleType name="VariantType">
	 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}NMTOKEN">
	 *     &lt;enumeration value="String"/>
	 *     &lt;enumeration value="Integer"/>
	 *     &lt;enumeration value="Boolean"/>
	 *     &lt;enumeration value="Decimal"/>
	 *     &lt;enumeration value="Date"/>
	 *     &lt;enumeration value="Variant"/>
	 *     &lt;enumeration value="IDispatch"/>
	 *     &lt;enumeration value="IUnknown"/>
	 *     &lt;enumeration value="Enumeration"/>
	 *     &lt;enumeration value="TEAObject"/>
	 *     &lt;enumeration value="VT_EMPTY"/>
	 *     &lt;enumeration value="VT_NULL"/>
	 *     &lt;enumeration value="VT_I2"/>
	 *     &lt;enumeration value="VT_I4"/>
	 *     &lt;enumeration value="VT_R4"/>
	 *     &lt;enumeration value="VT_R8"/>
	 *     &lt;enumeration value="VT_CY"/>
	 *     &lt;enumeration value="VT_DATE"/>
	 *     &lt;enumeration value="VT_BSTR"/>
	 *     &lt;enumeration value="VT_DISPATCH"/>
	 *     &lt;enumeration value="VT_ERROR"/>
	 *     &lt;enumeration value="VT_BOOL"/>
	 *     &lt;enumeration value="VT_VARIANT"/>
	 *     &lt;enumeration value="VT_UNKNOWN"/>
	 *     &lt;enumeration value="VT_DECIMAL"/>
	 *     &lt;enumeration value="VT_I1"/>
	 *     &lt;enumeration value="VT_UI1"/>
	 *     &lt;enumeration value="VT_UI2"/>
	 *     &lt;enumeration value="VT_UI4"/>
	 *     &lt;enumeration value="VT_I8"/>
	 *     &lt;enumeration value="VT_UI8"/>
	 *     &lt;enumeration value="VT_INT"/>
	 *     &lt;enumeration value="VT_UINT"/>
	 *     &lt;enumeration value="VT_VOID"/>
	 *     &lt;enumeration value="VT_HRESULT"/>
	 *     &lt;enumeration value="VT_PTR"/>
	 *     &lt;enumeration value="VT_SAFEARRAY"/>
	 *     &lt;enumeration value="VT_CARRAY"/>
	 *     &lt;enumeration value="VT_USERDEFINED"/>
	 *     &lt;enumeration value="VT_LPSTR"/>
	 *     &lt;enumeration value="VT_LPWSTR"/>
	 *     &lt;enumeration value="VT_RECORD"/>
	 *     &lt;enumeration value="VT_FILETIME"/>
	 *     &lt;enumeration value="VT_BLOB"/>
	 *     &lt;enumeration value="VT_STREAM"/>
	 *     &lt;enumeration value="VT_STORAGE"/>
	 *     &lt;enumeration value="VT_STREAMED_OBJECT"/>
	 *     &lt;enumeration value="VT_STORED_OBJECT"/>
	 *     &lt;enumeration value="VT_BLOB_OBJECT"/>
	 *     &lt;enumeration value="VT_CF"/>
	 *     &lt;enumeration value="VT_CLSID"/>
	 *     &lt;enumeration value="VT_BSTR_BLOB"/>
	 *     &lt;enumeration value="VT_VECTOR"/>
	 *     &lt;enumeration value="VT_ARRAY"/>
	 *     &lt;enumeration value="VT_BYREF"/>
	 *     &lt;enumeration value="VT_RESERVED"/>
	 *     &lt;enumeration value="VT_ILLEGAL"/>
	 *     &lt;enumeration value="VT_ILLEGALMASKED"/>
	 *     &lt;enumeration value="VT_TYPEMASK"/>
	 *     &lt;enumeration value="Void"/>
	 *     &lt;enumeration value="Function"/>
	 *   &lt;/restriction>
	 * &lt;/simpleType>
	 * </pre>
	 * 
	 */
	public enum VariantType {

		String, Integer, Boolean, Decimal, Date, Variant, IDispatch, IUnknown, Enumeration, TEAObject, VT_EMPTY, VT_NULL, VT_I2, VT_I4, VT_R4,
		VT_R8, VT_CY, VT_DATE, VT_BSTR, VT_DISPATCH, VT_ERROR, VT_BOOL, VT_VARIANT, VT_UNKNOWN, VT_DECIMAL, VT_I1, VT_UI1, VT_UI2, VT_UI4,
		VT_I8, VT_UI8, VT_INT, VT_UINT, VT_VOID, VT_HRESULT, VT_PTR, VT_SAFEARRAY, VT_CARRAY, VT_USERDEFINED, VT_LPSTR, VT_LPWSTR, VT_RECORD,
		VT_FILETIME, VT_BLOB, VT_STREAM, VT_STORAGE, VT_STREAMED_OBJECT, VT_STORED_OBJECT, VT_BLOB_OBJECT, VT_CF, VT_CLSID, VT_BSTR_BLOB,
		VT_VECTOR, VT_ARRAY, VT_BYREF, VT_RESERVED, VT_ILLEGAL, VT_ILLEGALMASKED, VT_TYPEMASK, Void, Function;

		/**
		 * This maps some type names to constants that have different names, and passes every other
		 * string to valueOf, where the match is exact and case-sensitive.
		 */
		public static VariantType getValueOf( String variantTypeStr ){
			// This check alone ignores case, so "MObject" also maps to TEAObject.
			if( variantTypeStr.equalsIgnoreCase( "mobject" ) ){
				return VariantType.TEAObject;
			}else if( variantTypeStr.equals( "Object" ) ){
				return VariantType.Variant;
			}else if( variantTypeStr.equals( "Double" ) ){
				return VariantType.Decimal;
			}else if( variantTypeStr.equals( "boolean" )  ){
				return Boolean;
			}else{
				// An unknown name throws IllegalArgumentException. A null argument throws
				// NullPointerException earlier, at the first check.
				return VariantType.valueOf( variantTypeStr );
			}
		}

	}

}
