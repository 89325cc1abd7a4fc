/*
 * Marker AnalyzerCommand subclass that both type maps assign to switch-like classes.
 */
package com.torlelin.image.deviceactions.analyzer.elements;

public class ToggleElement extends BaseElement {

}
