/*
 * Holds one cloud device as seen locally, by the agent and by the server, plus a key and a list
 * index, and derives display values from them. Name, serial and type come from the DeviceInfo;
 * notes, audio support, status and owner come from the server info, so those getters need it
 * non-null. Equality and hashing use only the key and the server info.
 */
package com.torlelin.image.agent.cloud;

import com.torlelin.cloudagent.api.CloudDeviceInfo;
import com.torlelin.cloudserver.api.CloudServerDeviceInfo;
import com.torlelin.cloudserver.api.CloudServerUserInfo;
import com.torlelin.device.DeviceInfo;
import com.torlelin.image.agent.cloud2.CloudEvent;
import com.torlelin.image.agent.cloud2.CloudServerManager;

public class DeviceRecord {
    private DeviceInfo device;
    private CloudDeviceInfo cloudInfo;
    private CloudServerDeviceInfo serverInfo;
    private String key;
    /**
     * Stays -1 until setIndex is called.
     */
    private int index = -1;
    
    /**
     * Stores the four values as given, with no null checks.
     */
    public DeviceRecord(DeviceInfo aDevice, CloudDeviceInfo aCloudInfo, CloudServerDeviceInfo aServerInfo, String aKey) {
        device = aDevice;
        cloudInfo = aCloudInfo;
        key = aKey;
        serverInfo = aServerInfo;
    }

    public int getIndex() {
        return index;
    }
    public void setIndex(int index) {
        this.index = index;
    }
    
    public CloudDeviceInfo getCloudInfo() {
        return cloudInfo;
    }
    public DeviceInfo getDevice() {
        return device;
    }
    public String getKey() {
        return key;
    }

    public String getAgentName(){
    	return device.getRemoteAgent();
    }
    
    public String getDeviceName(){
    	return device.getName();
    }

	public String getNotes() {
		return serverInfo.getNotes();
	}

	public Boolean getAudioSupport() {
		return serverInfo.getAudioSupport();
	}
    
    public String getDeviceId(){
    	return device.getSerialNumber();
    }
    
    public String getDeviceType(){
    	return device.getDeviceType().toString();
    }

    public CloudServerDeviceInfo getServerInfo() {
        return serverInfo;
    }
    
    private String buildStatus(){
        String status = serverInfo.getDeviceStatus();
        // Reservation depends only on whether an owner user name is set, e.g. no owner and status
        // Online gives unreserved Online.
        String reservation = serverInfo.getOwnerUsername() == null ? "unreserved" : "reserved";
        return reservation + " " + status; 
    }
    
    public String getDeviceStatus() {
        return buildStatus();
    }
    
    public boolean isReservedForMe(){
        // Uses only the first configured cloud server; the result is true only when that server's
        // user info exists and its CloudEvent reports the device reserved for this user.
        CloudServerManager lManager = CloudServerManager.getInstance();
        String lName = lManager.getFirstServerName();
        CloudServerUserInfo lUserInfo = lManager.getUserInfo(lName);
        CloudEvent lCloudEvent = lManager.getServer(lName);
        if (null != lUserInfo && lCloudEvent.isReservedForMe(serverInfo)) {
            return true;
        }
        return false;
    }
    
    public String getOwnerLabel() {
        // Empty when there is no owner, otherwise user@host.
        return serverInfo.getOwnerUsername() == null ? "" : serverInfo.getOwnerUsername() + "@" + serverInfo.getOwnerHost();
    }
    
    @Override
    public boolean equals(Object aObj) {
        if (this == aObj)
            return true;

        if (aObj == null || getClass() != aObj.getClass())
            return false;

        DeviceRecord deviceRecord = (DeviceRecord) aObj;

        // Two records are equal when both key and server info match, with null equal to null;
        // device, cloud info and index are ignored.
        if (key != null ? !key.equals(deviceRecord.key) : deviceRecord.key != null)
            return false;
        if (serverInfo != null ? !serverInfo.equals(deviceRecord.serverInfo) : deviceRecord.serverInfo != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes only key and serverInfo, matching equals.
        int result = key != null ? key.hashCode() : 0;
        result = 31 * result + (serverInfo != null ? serverInfo.hashCode() : 0);
        return result;
    }
}
