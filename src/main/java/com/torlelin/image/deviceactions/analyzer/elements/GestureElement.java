package com.torlelin.image.deviceactions.analyzer.elements;

/**
 * Element which accepts moving gestures
 * 
 *
 */
public class GestureElement extends InputElement {

}
