package com.torlelin.cloudagent.api;

import java.io.Serializable;

/**
 * One screen frame from a cloud agent: the changed slices and their JSON layout.
 */
public class IosSlicedImage implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String jsonMetadata;
    private final byte[] slicesData;

    public IosSlicedImage(String jsonMetadata, byte[] slicesData) {
        this.jsonMetadata = jsonMetadata;
        this.slicesData = slicesData;
    }

    public String getJsonMetadata() {
        return jsonMetadata;
    }

    /**
     * Returns the array itself, so a caller that changes it changes this frame.
     */
    public byte[] getSlicesData() {
        return slicesData;
    }
}
