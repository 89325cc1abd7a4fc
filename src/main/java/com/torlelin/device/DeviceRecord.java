/*
 * An indexed record that ties a label, a dump tree and a device to a creation time; the index can
 * be set only once.
 */
package com.torlelin.device;

import com.torlelin.data.Indexed;
import com.torlelin.data.Indexer;
import com.torlelin.device.dump.DumpNode;

public class DeviceRecord implements Indexed {
	public final String label;
	public final DumpNode dump;
	public final long createdAt;
	public final Device device;

	private int index = Indexer.IllegalIndex;

	public DeviceRecord(final String label, final DumpNode dump, final long time, final Device device)
	{
		this.label = label;
		this.dump = dump;
		// A time of zero or less, such as 0, falls back to the current clock.
		if (time > 0) {
			this.createdAt= time;
		} else {
			this.createdAt = System.currentTimeMillis();
		}
		this.device = device;
	}

	@Override
	public int getIndex() {
		return index;
	}

	@Override
	public void setIndex(int index) {
		// Only the first call with a real index sticks; later calls are ignored.
		if (this.index == Indexer.IllegalIndex) {
			this.index = index;
		}
	}
}
