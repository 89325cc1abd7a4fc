/*
 * Root of every recorded device action: it holds the device, its serial number, an ID, a type and
 * the flags that callers and subclasses consult. execute is the entry point: it asks
 * shouldExecute, runs performAction and stores the outcome in success. For grouped actions it also
 * tells the user about a failure. Because the device field is transient, resolveDevice recovers
 * the device by serial number after deserialization.
 */
package com.torlelin.image.deviceactions.actions;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.dump.DumpNode;
import com.torlelin.utils.Reporter;

import java.awt.image.BufferedImage;
import java.io.Serializable;

import org.apache.log4j.Logger;

public abstract class DeviceAction implements Serializable {
	protected static Logger _log = Logger.getLogger(DeviceAction.class);
	private int sequenceIndex = -1;
	public boolean waitForPrevious = true;
	public boolean repeatable = true;   
	public boolean logOnFailure = true;
	public boolean recordable = true;
	
	protected boolean success = false;  
    private long timestamp = -1;

    public Device getDevice() { return device; }

    /**
     * The serial number is captured up front so the device can be found again later. ID starts at
     * -1 until a subclass sets it; InputAction uses the event time.
     */
    DeviceAction(Device dev) {
        ID = -1;
        this.serialNumber = dev.getDeviceInfo().getSerialNumber();
        device = dev;
    }

    @Override
    public String toString() {
        return "DeviceAction: "
                + type
                + "\n\tID = "
                + ID
                + ""
                + "\n\tDevice = "
                + resolveDevice().getDeviceInfo().getName()
                + "\n";
    }

    public long getID() {
        return ID;
    }

    protected DeviceActionType type = DeviceActionType.Unknown;
    protected long ID;
    private transient Device device = null;
    private String serialNumber;

    // The device is transient, so after deserialization it is looked up again by serial number
    public Device resolveDevice() {
        if (device == null) {
            for (Device dev : DeviceManager.getInstance().getDevices()) {
                if (dev.getDeviceInfo().getSerialNumber().equals(serialNumber)) {
                    device = dev;
                    return dev;
                }
            }
            // When no connected device matches, the field stays null and null is returned, so the
            // next call searches again.
            _log.error("Device with serial " + serialNumber + " not found.");
        }
        return device;
    }

    public abstract BufferedImage getImage2();

    public boolean isSuccess() {
        return success;
    }

    public DeviceActionType getType() {
        return type;
    }

    public void setType(DeviceActionType type) {
        this.type = type;
    }

    public int getSequenceIndex() {
		return sequenceIndex;
	}

	public void setSequenceIndex(int sequenceIndex) {
		this.sequenceIndex = sequenceIndex;
	}

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }


    public final void execute() {
        if (shouldExecute()) {
            try {
                // An exception from performAction is logged and leaves success at its previous
                // value, which starts as false.
                success = performAction();
            } catch (Exception e) {
                _log.warn("Cannot send event", e);
            }
            // Only grouped actions such as clicks and swipes show a message to the user; single
            // inputs fail quietly.
            if (!success && this instanceof MultiAtomicAction)
            	Reporter.getDelegate().showInfo("Operation Failed: " + type);
            
            
            
        }

    }

    protected abstract boolean shouldExecute();

    protected abstract boolean performAction();

    public abstract DumpNode getDump();
}
