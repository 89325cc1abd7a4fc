package com.torlelin.image.agent.qtpaddin.xmlgen;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * <p>
 * Java class for anonymous complex type.
 * <p/>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"value"})
@XmlRootElement(name = "Documentation")
public class Documentation {

    // The element's text content; NumOfArguments is read from an attribute of the same element.
    @XmlValue
    protected String value;
    @XmlAttribute(name = "NumOfArguments")
    protected BigInteger numOfArguments;

    /**
     * Gets the value of the value property.
     *
     * @return possible object is {@link String }
     */
    public String getValue() {
        return value;
    }

    /**
     * Sets the value of the value property.
     *
     * @param value allowed object is {@link String }
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Gets the value of the numOfArguments property.
     *
     * @return possible object is {@link BigInteger }
     */
    public BigInteger getNumOfArguments() {
        // A missing attribute reads as zero, so callers never receive null.
        if (numOfArguments == null) {
            return new BigInteger("0");
        }

        return numOfArguments;
    }

    /**
     * Sets the value of the numOfArguments property.
     *
     * @param value allowed object is {@link BigInteger }
     */
    public void setNumOfArguments(BigInteger value) {
        this.numOfArguments = value;
    }

}
