/*
 * Keeps one dialog per DialogType for each device serial number, in a single shared instance.
 * register attaches the registry to the device on that device's first dialog, so the device can
 * later call closeDialogs. It also hooks each JDialog to a DialogWindowListener, which drops the
 * entry when the window closes.
 */
package com.torlelin.imagestudio;

import com.torlelin.device.Device;

import java.util.HashMap;

import javax.swing.JDialog;

public class DialogRegistry implements DialogCloser
{
	private static DialogRegistry instance = new DialogRegistry();
	
	public static DialogRegistry getInstance()
	{
		return instance;
	}
	
	/**
	 * Maps serial number to per-type dialogs; package-visible so DialogWindowListener can remove
	 * closed entries.
	 */
	final HashMap<String, HashMap<DialogType, Object>> dialogs = new HashMap<String, HashMap<DialogType, Object>>();
	
	private DialogRegistry()
	{
	
	}
	
	public void register(Device device, DialogType type, Object dialog)
	{
		String serialNumber = device.getDeviceInfo().getSerialNumber();
		
		// The device listener is attached only when no map exists for this serial: on first
		// registration, or after closeDialogs has removed the map.
		if(!dialogs.containsKey(serialNumber))
		{
			dialogs.put(serialNumber, new HashMap<DialogType, Object>());
			device.attachListener(this);
		}
		
		// A second dialog of the same type replaces the first in the map without closing it.
		dialogs.get(serialNumber).put(type, dialog);
		
		if(dialog instanceof JDialog)
			((JDialog)dialog).addWindowListener(new DialogWindowListener(this));
	}
	
	public Object getDialog(String serialNumber, DialogType type)
	{
		if(dialogs.containsKey(serialNumber))
			return dialogs.get(serialNumber).get(type);
		else
			return null;
	}
	
	@Override
	public void closeDialogs(String serialNumber)
	{
		HashMap<DialogType,Object> map = dialogs.get(serialNumber);
		if(map != null)
		{
			for (Object o : map.values())
			{
				if(o instanceof JDialog)
					((JDialog)o).dispose();
			}
			// Removing the serial means a later register for the device creates a new map and
			// attaches the listener again.
			dialogs.remove(serialNumber);
		}
	}
	
	
	
}
