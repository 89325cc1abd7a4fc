/*
 * Removes a closed JDialog from DialogRegistry by scanning every device's map for the entry whose
 * value equals the closed window.
 */
package com.torlelin.imagestudio;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;

class DialogWindowListener extends WindowAdapter
{
	final DialogRegistry registry;

	DialogWindowListener(DialogRegistry registry)
	{
		this.registry = registry;
	}
	
	@Override
	public void windowClosed(WindowEvent e)
	{
		DialogType type = null;
		
		for (String serial : registry.dialogs.keySet())
		{
			HashMap<DialogType,Object> map = registry.dialogs.get(serial);
			for (DialogType key : map.keySet())
			{
				if(map.get(key).equals(e.getSource()))
				{
					type = key;
					break;
				}
			}
			
			// Only the first matching entry is removed. The serial's map stays even when it
			// becomes empty, so a later register does not attach the device listener again.
			if(type != null)
			{
				map.remove(type);
				break;
			}
		}
		
		
	}
}
