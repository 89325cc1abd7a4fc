/*
 * JAXB binding for the HelpInfo element, with a required HelpFile attribute and an optional
 * HelpContext attribute.
 */
package com.torlelin.image.agent.qtpaddin.xmlgen;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "HelpInfo")
public class HelpInfo {

    @XmlAttribute(name = "HelpFile", required = true)
    protected String helpFile;
    @XmlAttribute(name = "HelpContext")
    protected BigInteger helpContext;

    public String getHelpFile() {
        return helpFile;
    }

    public void setHelpFile(String value) {
        this.helpFile = value;
    }

    /**
     * An absent HelpContext reads as zero here, but the field stays null; because access is by
     * field, the attribute is still omitted when marshalled.
     */
    public BigInteger getHelpContext() {
        if (helpContext == null) {
            return new BigInteger("0");
        } else {
            return helpContext;
        }
    }

    public void setHelpContext(BigInteger value) {
        this.helpContext = value;
    }

}
