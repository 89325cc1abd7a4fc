/*
 * JAXB element Domain with a single Name attribute; getName supplies the names listed and logged
 * into.
 */
package com.torlelin.lcmt.qcrest;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Domain")
public class Domain {

    String Name;

    public void setName(String name) {
        Name = name;
    }

    @XmlAttribute(name = "Name")
    public String getName() {
        return Name;
    }
}
