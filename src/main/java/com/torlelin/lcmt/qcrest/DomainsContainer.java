/*
 * JAXB root Domains holding the Domain elements that getAvailableDomains returns.
 */
package com.torlelin.lcmt.qcrest;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Domains")
@XmlAccessorType(XmlAccessType.FIELD)
public class DomainsContainer {

    /**
     * Stays null if never set; getDomains returns it as is, without swapping in an empty list.
     */
    List<Domain> Domains = null;

    @XmlElement(name = "Domain")
    public void setDomains(List<Domain> domains) {
        Domains = domains;
    }

    public List<Domain> getDomains() {
        return Domains;
    }
}
