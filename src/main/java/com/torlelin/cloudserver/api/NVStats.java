package com.torlelin.cloudserver.api;

import java.io.Serializable;

/**
 * Bean sent between the cloud server and this client.
 */
public class NVStats implements Serializable {
    /**
     * Fixed so that both ends of the remote call agree on the class version.
     */
    private static final long serialVersionUID = 1L;

}
