/*
 * Holds one agent's port and license and stores them as application setting overrides, with key
 * names derived from its zero-based index.
 */
package com.torlelin.imagestudio;

import com.torlelin.imagestudio.model.AppConfiguration;

public class AgentSettings
{
	public int index = -1;
	public int port = -1;
	public String license = null;
	
	public void save()
	{
		// the first agent is stored under the keys without an index
		String postfix = "." + (index+1) + ".";
		if(index == 0)
			postfix = ".";
		
		AppConfiguration.getInstance().setOverride("agent" + postfix+ "port", String.valueOf(port));
		
		// The license key uses the raw index, not index+1: index 2 writes agent.3.port but
		// floating.defaults.2.
		postfix = "." + index;
		if(index == 0)
			postfix = "";
		
		
		AppConfiguration.getInstance().setOverride("floating.defaults" + postfix, license);
		
		
		// Index 0 also writes agent.1.port, the key load reads, besides the unindexed agent.port.
		if (index == 0)
			AppConfiguration.getInstance().setOverride("agent.1.port", String.valueOf(port));
		
	}
}
