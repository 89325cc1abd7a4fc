/*
 * Feeds each incoming sample to a ResourceChart and records its package name in the GraphSettings
 * seen set.
 */
package com.torlelin.imagestudio;

import java.util.Date;

import org.apache.log4j.Logger;

public class GraphUpdater
{

	private static final Logger _log = Logger.getLogger(GraphUpdater.class);
	private ResourceChart graph;
	private GraphSettings settings;

	GraphUpdater(ResourceChart resourceChart,GraphSettings settings)
	{
		graph = resourceChart;
		this.settings = settings;
	}
	
	public void addData(final double value, final Date date, final String packageName)
	{
		try
		{
			// The package is recorded before the chart call, so it stays recorded even if addValue
			// fails; any exception is logged, not rethrown.
			settings.addPackage(packageName);
		
			graph.addValue(value, date, packageName);
			
		}
		catch (Exception e)
		{
			_log.error("There was an error while adding data " + value + " of package " + packageName, e);
		}
	}		
}
