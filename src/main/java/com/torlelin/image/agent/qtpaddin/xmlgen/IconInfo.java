/*
 * JAXB binding for the IconInfo element, with a required IconFile attribute and an optional
 * numeric IconIndex. EnvironmentBuilder sets IconFile to "" and IconIndex from its per-class
 * lookup.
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
@XmlRootElement(name = "IconInfo")
public class IconInfo {

    @XmlAttribute(name = "IconFile", required = true)
    protected String iconFile;
    /**
     * Left null when unset, so the attribute is omitted.
     */
    @XmlAttribute(name = "IconIndex")
    protected BigInteger iconIndex;

    public String getIconFile() {
        return iconFile;
    }
    public void setIconFile(String value) {
        this.iconFile = value;
    }
    public BigInteger getIconIndex() {
        return iconIndex;
    }
    public void setIconIndex(BigInteger value) {
        this.iconIndex = value;
    }

}
