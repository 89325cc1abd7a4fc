/*
 * Carries the outcome of one agent command: a success flag, error text, device name and serial
 * number. Callers fill it in through setters, and toMap then flattens it into a key/value map that
 * leaves out absent values. toString yields only the serial number.
 */
package com.torlelin.image.agent;

import com.torlelin.image.agent.cloud.DeviceRecord;

import java.util.HashMap;
import java.util.Map;

public class CommandResult
{

    private String clientID;

    private boolean success;
    private String errorMessage;

    private String deviceName;
    private String serialNumber = null;

    private boolean releaseOnExit = false;

    private DeviceRecord artifact = null;

    public String getDeviceName()
    {
        return deviceName;
    }

    public void setDeviceName(String deviceName)
    {
        this.deviceName = deviceName;
    }

    public void setClientID(String clientID)
    {
        this.clientID = clientID;
    }

    public boolean isSuccess()
    {
        return success;
    }

    public void setSuccess(boolean success)
    {
        this.success = success;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage)
    {
        this.errorMessage = errorMessage;
    }

    /**
     * Returns only the serial number, so it yields null until setSerialNumber has been called.
     */
    @Override
    public String toString()
    {
        return serialNumber;
    }

    /**
     * Always adds status, then adds only the non-null fields, and an error message goes under both
     * the error and errorMessage keys. For example, a failed result with message "timeout" and no
     * device or serial number gives {status=false, error=timeout, errorMessage=timeout}.
     */
    public Map<String, Object> toMap()
    {
        HashMap<String, Object> hashMap = new HashMap<String, Object>();
        hashMap.put("status", success);
        if (errorMessage != null)
        {
            hashMap.put("error", errorMessage);
            hashMap.put("errorMessage", errorMessage);
        }
        if (deviceName != null)
        {
            hashMap.put("name", deviceName);
        }

        if (serialNumber != null)
        {
            hashMap.put("sn", serialNumber);
        }
        return hashMap;
    }

    public void setSerialNumber(String serialNumber)
    {
        this.serialNumber = serialNumber;
    }

    public void setReleaseOnExit(boolean b)
    {
        this.releaseOnExit = b;
    }

    public void setArtifact(DeviceRecord artifact)
    {
        this.artifact = artifact;
    }
}
