/*
 * Describes one resource graph: the metric type, the time window, and the ordered package names
 * that become chart series. It also keeps a set of package names seen in incoming data.
 * ResourceChart reads the ordered list to build series and uses the interval, labels and series
 * colours. GraphUpdater adds each package it receives to the seen set.
 */
package com.torlelin.imagestudio;

import java.awt.Color;
import java.util.ArrayList;
import java.util.LinkedHashSet;

public class GraphSettings
{
	private Interval interval = Interval.min1;
	/**
	 * Order matters: index 0 becomes ResourceChart's first series, and each index picks its colour
	 * from getSeriesColor.
	 */
	private ArrayList<String> packageNames = new ArrayList<String>();
	private MetricType type = null;
	
	/**
	 * Keeps insertion order and holds no duplicates; filled by addPackage and not carried over by
	 * copy.
	 */
	private LinkedHashSet<String> packages = new LinkedHashSet<String>();
	public void addPackage(String packageName)
	{
		packages.add(packageName);
	}
	
	public String[] getPackages()
	{
		return packages.toArray(new String[0]);
	}

	public MetricType getType()
	{
		return type;
	}

	public void setType(MetricType type)
	{
		this.type = type;
	}

	public Interval getInterval()
	{
		return interval;
	}

	public void setInterval(Interval interval)
	{
		this.interval = interval;
	}

	public ArrayList<String> getPackageNames()
	{
		return packageNames;
	}

	public void setPackageNames(ArrayList<String> packageNames)
	{
		this.packageNames = packageNames;
	}
	

	
	public GraphSettings copy()
	{
		GraphSettings settings = new GraphSettings();
		
		settings.setInterval(this.getInterval());
		settings.setType(this.getType());
		// The list is cloned, so adding names to the copy leaves this object's list unchanged; the
		// packages set starts empty in the copy.
		settings.setPackageNames((ArrayList<String>) this.getPackageNames().clone());
		return settings;
	}
	
	@Override
	public Object clone() {
		return this.copy();
	}

	public long getIntervalMillis()
	{
		long intervalMillis = 0;
		// A null interval throws NullPointerException here. Example: min5 gives 60*5*1000 = 300000
		// ms.
		switch (this.interval)
		{
		case min1:
			intervalMillis = 60 * 1000;
			break;
		case min5:
			intervalMillis = 60 * 5 * 1000;
			break;
		case min15:
			intervalMillis = 60 * 15 * 1000;
			break;
		default:
			intervalMillis = 60 * 1000;
			break;
		}
		return intervalMillis;
	}

	public String getDomainLabel()
	{
		return "";
	}

	public String getRangeLabel()
	{
		// A null type, or any type not listed below, yields null.
		if(this.type != null)
		{
			if(this.type == MetricType.cpu)
				return "%";
			else if(this.type == MetricType.mem)
				return "MB";
			else if(this.type == MetricType.net)
				return "Kbps";
		}
		
		return null;
		
	}

	public static Color getSeriesColor(int index)
	{
		// Indices 0 to 4 have their own colours; any other index, including a negative one, reuses
		// index 0's colour, so a sixth series matches the first.
		switch (index)
		{
		case 0:
			return new Color(5, 141, 199);
		case 1:
			return new Color(199, 5, 11);
		case 2:
			return new Color(199, 193, 5);
		case 3:
			return new Color(199, 68, 5);
		case 4:
			return new Color(156, 83, 48);
		default:
			return new Color(5, 141, 199);
		}		
	}
}
