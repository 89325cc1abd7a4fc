package com.torlelin.image.deviceactions.analyzer.elements;

/**
 * All sort of elements which accept input
 * 
 *
 */
public class InputElement extends BaseElement {

}
