/*
 * A sample listener whose onSample ignores every DeviceMonitorSample it is given.
 */
package com.torlelin.device;

import com.torlelin.monitor.DeviceMonitorSample;
import com.torlelin.monitor.SampleListener;

final class MonitorSampleListener implements SampleListener
{

	@Override
	public void onSample(DeviceMonitorSample sample)
	{
	}

}
