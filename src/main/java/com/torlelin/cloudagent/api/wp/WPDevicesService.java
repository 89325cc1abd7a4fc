package com.torlelin.cloudagent.api.wp;

/**
 * The Windows Phone service of a cloud agent.
 */
public interface WPDevicesService {
    /**
     * The result must be Serializable to cross the HTTP invoker.
     */
    WPSlicedImage getOneSlicedImage();
}
