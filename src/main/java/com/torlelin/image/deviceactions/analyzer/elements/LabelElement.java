package com.torlelin.image.deviceactions.analyzer.elements;

/**
 * Represents an element that is only a label
 * 
 *
 */
public class LabelElement extends BaseElement {

}
