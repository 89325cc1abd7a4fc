package com.torlelin.image.deviceactions.analyzer.elements;

import com.torlelin.image.deviceactions.analyzer.AnalyzerCommand;

/**
 * Base class of all elements
 *
 * 
 */
public abstract class BaseElement extends AnalyzerCommand {	
}
