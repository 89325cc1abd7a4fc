/*
 * JAXB binding for the ExternalTypeInfo element, with two required attributes, TypeLibraryPath and
 * CLSID. Because access is by field, the marshaller reads the fields directly, and the getters and
 * setters are plain accessors with no checks.
 */
package com.torlelin.image.agent.qtpaddin.xmlgen;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "ExternalTypeInfo")
public class ExternalTypeInfo {

    /**
     * The required flag only shapes a generated schema; a null value is simply omitted when
     * marshalling.
     */
    @XmlAttribute(name = "TypeLibraryPath", required = true)
    protected String typeLibraryPath;
    @XmlAttribute(name = "CLSID", required = true)
    protected String clsid;

    public String getTypeLibraryPath() {
        return typeLibraryPath;
    }

    public void setTypeLibraryPath(String value) {
        this.typeLibraryPath = value;
    }

    public String getCLSID() {
        return clsid;
    }

    public void setCLSID(String value) {
        this.clsid = value;
    }

}
