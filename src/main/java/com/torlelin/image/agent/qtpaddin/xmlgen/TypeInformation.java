package com.torlelin.image.agent.qtpaddin.xmlgen;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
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
 *         &lt;element ref="{}ClassInfo" maxOccurs="unbounded"/>
 *         &lt;element ref="{}ListOfValues" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element ref="{}RecordSuppression" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="Priority" type="{http://www.w3.org/2001/XMLSchema}integer" default="0" />
 *       &lt;attribute name="Load" type="{http://www.w3.org/2001/XMLSchema}boolean" default="true" />
 *       &lt;attribute name="PackageName" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="Version" type="{http://www.w3.org/2001/XMLSchema}decimal" default="1.0" />
 *       &lt;attribute name="Description" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="AddinName" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "classInfo", "listOfValues", "recordSuppression" })
@XmlRootElement(name = "TypeInformation")
public class TypeInformation {

	// The schema requires at least one ClassInfo, but an empty list is not rejected here; it just
	// produces no ClassInfo elements.
	@XmlElement(name = "ClassInfo", required = true)
	protected List<ClassInfo> classInfo;
	// These entries can be targets of Type's ListOfValuesName IDREF, so they must be marshalled in
	// the same document as the Types that refer to them.
	@XmlElement(name = "ListOfValues")
	protected List<ListOfValues> listOfValues;
	@XmlElement(name = "RecordSuppression")
	protected RecordSuppression recordSuppression;
	// For Priority, Load and Version, a null means the attribute was absent; the getters then
	// return the schema defaults 0, true and 1.0.
	@XmlAttribute(name = "Priority")
	protected BigInteger priority;
	@XmlAttribute(name = "Load")
	protected Boolean load;
	// PackageName and AddinName are required by the schema, but neither is checked for null here.
	@XmlAttribute(name = "PackageName", required = true)
	protected String packageName;
	@XmlAttribute(name = "Version")
	protected BigDecimal version;
	@XmlAttribute(name = "Description")
	protected String description;
	@XmlAttribute(name = "AddinName", required = true)
	protected String addinName;

	/**
	 * Gets the value of the classInfo property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present
	 * inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the classInfo property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getClassInfo().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list {@link ClassInfo }
	 * 
	 * 
	 */
	public List<ClassInfo> getClassInfo() {
		// The list is created lazily, so callers never get null back.
		if (classInfo == null) {
			classInfo = new ArrayList<ClassInfo>();
		}
		return this.classInfo;
	}

	/**
	 * Gets the value of the listOfValues property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present
	 * inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the listOfValues property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getListOfValues().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list {@link ListOfValues }
	 * 
	 * 
	 */
	public List<ListOfValues> getListOfValues() {
		if (listOfValues == null) {
			listOfValues = new ArrayList<ListOfValues>();
		}
		return this.listOfValues;
	}

	/**
	 * Gets the value of the recordSuppression property.
	 * 
	 * @return possible object is {@link RecordSuppression }
	 * 
	 */
	public RecordSuppression getRecordSuppression() {
		return recordSuppression;
	}

	/**
	 * Sets the value of the recordSuppression property.
	 * 
	 * @param value
	 *            allowed object is {@link RecordSuppression }
	 * 
	 */
	public void setRecordSuppression(RecordSuppression value) {
		this.recordSuppression = value;
	}

	/**
	 * Gets the value of the priority property.
	 * 
	 * @return possible object is {@link BigInteger }
	 * 
	 */
	public BigInteger getPriority() {
		// This returns a new BigInteger equal to zero and does not store it, so the attribute
		// stays absent when marshalled.
		if (priority == null) {
			return new BigInteger("0");
		} else {
			return priority;
		}
	}

	/**
	 * Sets the value of the priority property.
	 * 
	 * @param value
	 *            allowed object is {@link BigInteger }
	 * 
	 */
	public void setPriority(BigInteger value) {
		this.priority = value;
	}

	/**
	 * Gets the value of the load property.
	 * 
	 */
	public boolean isLoad() {
		// This returns a primitive boolean, so an absent attribute reads as true; to clear the
		// attribute, pass null to setLoad.
		if (load == null) {
			return true;
		} else {
			return load;
		}
	}

	/**
	 * Sets the value of the load property.
	 * 
	 * @param value
	 *            allowed object is {@link Boolean }
	 * 
	 */
	public void setLoad(Boolean value) {
		this.load = value;
	}

	/**
	 * Gets the value of the packageName property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getPackageName() {
		return packageName;
	}

	/**
	 * Sets the value of the packageName property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setPackageName(String value) {
		this.packageName = value;
	}

	/**
	 * Gets the value of the version property.
	 * 
	 * @return possible object is {@link BigDecimal }
	 * 
	 */
	public BigDecimal getVersion() {
		// The default is a new BigDecimal("1.0"), which has scale 1; compare it with compareTo,
		// because equals also checks scale and treats 1.0 and 1 as different.
		if (version == null) {
			return new BigDecimal("1.0");
		} else {
			return version;
		}
	}

	/**
	 * Sets the value of the version property.
	 * 
	 * @param value
	 *            allowed object is {@link BigDecimal }
	 * 
	 */
	public void setVersion(BigDecimal value) {
		this.version = value;
	}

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
	 * Gets the value of the addinName property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getAddinName() {
		return addinName;
	}

	/**
	 * Sets the value of the addinName property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setAddinName(String value) {
		this.addinName = value;
	}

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
	 *       &lt;choice maxOccurs="unbounded" minOccurs="0">
	 *         &lt;element name="ActiveX" type="{}ActiveX"/>
	 *         &lt;element name="Window" type="{}Window"/>
	 *       &lt;/choice>
	 *     &lt;/restriction>
	 *   &lt;/complexContent>
	 * &lt;/complexType>
	 * </pre>
	 * 
	 * 
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "activeXOrWindow" })
	public static class RecordSuppression {

		// One mixed list holds both element kinds, and JAXB picks the element name from each
		// item's runtime class. Adding an item that is neither ActiveX nor Window fails when
		// marshalled.
		@XmlElements({ @XmlElement(name = "ActiveX", type = ActiveX.class), @XmlElement(name = "Window", type = Window.class) })
		protected List<Object> activeXOrWindow;

		/**
		 * Gets the value of the activeXOrWindow property.
		 * 
		 * <p>
		 * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present
		 * inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the activeXOrWindow property.
		 * 
		 * <p>
		 * For example, to add a new item, do as follows:
		 * 
		 * <pre>
		 * getActiveXOrWindow().add(newItem);
		 * </pre>
		 * 
		 * 
		 * <p>
		 * Objects of the following type(s) are allowed in the list {@link ActiveX } {@link Window }
		 * 
		 * 
		 */
		public List<Object> getActiveXOrWindow() {
			// The list is created lazily, and the order of its items is the order in which ActiveX
			// and Window elements are written.
			if (activeXOrWindow == null) {
				activeXOrWindow = new ArrayList<Object>();
			}
			return this.activeXOrWindow;
		}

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
		 *       &lt;attribute name="ProgID" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
		 *     &lt;/restriction>
		 *   &lt;/complexContent>
		 * &lt;/complexType>
		 * </pre>
		 * 
		 * 
		 */
		@XmlAccessorType(XmlAccessType.FIELD)
		@XmlType(name = "")
		public static class ActiveX {

			/**
			 * ProgID is required by the schema, but a null here is not rejected.
			 */
			@XmlAttribute(name = "ProgID", required = true)
			protected String progID;

			/**
			 * Gets the value of the progID property.
			 * 
			 * @return possible object is {@link String }
			 * 
			 */
			public String getProgID() {
				return progID;
			}

			/**
			 * Sets the value of the progID property.
			 * 
			 * @param value
			 *            allowed object is {@link String }
			 * 
			 */
			public void setProgID(String value) {
				this.progID = value;
			}

		}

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
		 *       &lt;attribute name="WindowClass" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
		 *     &lt;/restriction>
		 *   &lt;/complexContent>
		 * &lt;/complexType>
		 * </pre>
		 * 
		 * 
		 */
		@XmlAccessorType(XmlAccessType.FIELD)
		@XmlType(name = "")
		public static class Window {

			/**
			 * WindowClass is required by the schema, but a null here is not rejected.
			 */
			@XmlAttribute(name = "WindowClass", required = true)
			protected String windowClass;

			/**
			 * Gets the value of the windowClass property.
			 * 
			 * @return possible object is {@link String }
			 * 
			 */
			public String getWindowClass() {
				return windowClass;
			}

			/**
			 * Sets the value of the windowClass property.
			 * 
			 * @param value
			 *            allowed object is {@link String }
			 * 
			 */
			public void setWindowClass(String value) {
				this.windowClass = value;
			}

		}

	}

}
