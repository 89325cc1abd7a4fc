package com.torlelin.cloudserver.api;

import java.io.Serializable;

/**
 * Bean sent between the cloud server and this client.
 */
public class CloudServerSim implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * A Long, unlike the String ids of projects and profiles; loadSimToDevice sends the whole
     * bean.
     */
    private Long id;
    private String name;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
