package com.torlelin.imagestudio;

/**
 * Resource metric kinds that can be graphed.
 */
public enum MetricType { 
	cpu, mem, net }
