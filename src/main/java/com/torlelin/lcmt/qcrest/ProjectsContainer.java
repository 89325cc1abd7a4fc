/*
 * JAXB root Projects whose Project child elements bind straight into the project field, since
 * field access is used.
 */
package com.torlelin.lcmt.qcrest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "project" })
@XmlRootElement(name = "Projects")
public class ProjectsContainer {

    @XmlElement(name = "Project")
    protected List<Project> project;

    // Creates an empty list when no Project element was bound, so callers can iterate without a
    // null check; the returned list is the live field.
    public List<Project> getProjects() {
        if (project == null) {
            project = new ArrayList<Project>();
        }
        return this.project;
    }
}
