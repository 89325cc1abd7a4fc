package com.torlelin.lcmt.qcrest;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * JAXB-bound project of a domain. Only the Name attribute is mapped.
 */
@XmlRootElement(name = "Project")
public class Project {

    String Name;

    public void setName(String name) {
        Name = name;
    }

    /**
     * JAXB maps Name through this getter and its setter.
     */
    @XmlAttribute(name = "Name")
    public String getName() {
        return Name;
    }
}
