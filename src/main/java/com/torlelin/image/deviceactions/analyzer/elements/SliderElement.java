package com.torlelin.image.deviceactions.analyzer.elements;

/**
 * Element which accepts sliding e.g. slider, seekbar 
 * 
 * 
 *
 */
public class SliderElement extends BaseElement {

}
