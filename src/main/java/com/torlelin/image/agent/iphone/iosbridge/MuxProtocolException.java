/*
 * Checked exception carrying an optional detail message; the no-argument constructor leaves
 * getMessage() null.
 */
package com.torlelin.image.agent.iphone.iosbridge;

/**
 * Communication exception.
 */
public class MuxProtocolException extends Exception {

    /** serial UID. */

    private static final long serialVersionUID = 696584657583794090L;

    /**
     * Constructor.
     *
     */
    public MuxProtocolException(String message) {
        super(message);
    }

    /**
     * Constructor.
     *
     */
    public MuxProtocolException() {
        super();
    }

}
