/*
 * Loads numbered agent entries, each a port and a license, from a properties file into
 * AgentSettings objects, and writes them back as application setting overrides. load needs
 * agents.count plus agent.N.port and agent.N.license for N from 1 to that count. It fails with a
 * RuntimeException on any missing key. save hands each entry to AgentSettings.save, which picks
 * the override key names.
 */
package com.torlelin.imagestudio;

import com.torlelin.imagestudio.model.AppConfiguration;
import com.torlelin.imagestudio.model.ProjectManager;

import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

public class AgentConfig  {
/**
 * Filled by load in file order, so each entry's index is also its position in this list.
 */
public ArrayList<AgentSettings> agents = new ArrayList<AgentSettings>();

public static void putSetting(String key, String value)  {
	AppConfiguration.getInstance().setOverride(key, value);
}

public static AgentConfig load(String fileName) throws IOException
{
	Properties prop = new Properties();
	FileReader reader = new FileReader(fileName);
	prop.load(reader);
	reader.close();
	
	if (!prop.containsKey("agents.count"))
	{
		throw new RuntimeException("no agents.count property was found");
		
	}

	// A non-numeric count throws NumberFormatException; zero or a negative count gives an empty
	// agent list.
	int agentsCount = Integer.valueOf(prop.getProperty("agents.count"));
	AgentConfig ac = new AgentConfig();
	for(int i = 0; i < agentsCount; i++)
	{
		AgentSettings agentSettings = new AgentSettings();
		String portValue = prop.getProperty("agent." + (i+1) + ".port");
		if(portValue == null)
			throw new RuntimeException("agent." + (i+1) + ".port is not set");
		
		agentSettings.port = Integer.parseInt(portValue);
		
		String licenseValue = prop.getProperty("agent." + (i+1) + ".license");
		if(licenseValue == null)
			throw new RuntimeException("agent." + (i+1) + ".license is not set");
		
		agentSettings.license = licenseValue;
		// The index is zero-based while the property keys are one-based, so agent.1.* becomes
		// index 0.
		agentSettings.index = i;
		ac.agents.add(agentSettings);
	}
	
	// Reached only after every agent has parsed; any exception above skips this call.
	ProjectManager.getInstance().removeStalePortSettings();
	
	return ac;
}

public void save()
{
	for (AgentSettings agent : agents)
	{
		agent.save();
	}
}

}
