/*
 * Unchecked exception that carries a cause id string along with its message and optional cause, so
 * callers can classify failures. The public static strings are the ids the agent passes in.
 */
package com.torlelin.image.agent;

public class InternalException extends RuntimeException
{
    private static final long serialVersionUID = -3782604422736626952L;
    /**
     * Starts as UNKNOWN but is overwritten by whatever id the constructor receives, null included.
     */
    private String causeId = UNKNOWN;


    public InternalException(Throwable cause, String message, String causeId)
    {
        super(message, cause);
        this.causeId = causeId;
    }


    public String getCauseId()
    {
        return causeId;
    }

    public void setCauseId(String causeId)
    {
        this.causeId = causeId;
    }


    public static String UNKNOWN = "UNKNOWN";
    public static String INTERNAL_ERROR = "INTERNAL_ERROR";
    public static String STOP_BY_USER = "STOP_BY_USER";
    public static String USER_INPUT_ERROR = "USER_INPUT_ERROR";
    public static String DEVICE_INTERACTION = "DEVICE_INTERACTION";
    public static String ELEMENT_IDENTIFICATION = "ELEMENT_IDENTIFICATION";
    public static String OPERATION_FAILURE = "OPERATION_FAILURE";

}
