package com.torlelin.device.screen;

// The key used to identify a DeviceScreen when registering listeners
final class ScreenKey {
	final DeviceScreen owner;
	/**
	 * Taken once in the constructor, so later changes to the device's toString leave the key
	 * unchanged. The constructor throws if the device has already been collected.
	 */
	String id; // The device's toString as it was when this key was created

	ScreenKey(DeviceScreen owner) {
		this.owner = owner;
		this.id = this.owner.getDevice().toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Equality uses DeviceScreen's own equals and hashCode together with the id.
		result = prime * result + getOwner().hashCode();
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) { return true; }
		if (obj == null) { return false; }
		if (getClass() != obj.getClass()) { return false; }
		ScreenKey other = (ScreenKey) obj;
		if (!getOwner().equals(other.getOwner())) { return false; }
		if (id == null) {
			if (other.id != null) { return false; }
		} else if (!id.equals(other.id)) { return false; }
		return true;
	}

	private DeviceScreen getOwner() {
		return owner;
	}
}
