package com.torlelin.image.deviceactions.analyzer.elements;

/**
 * Element which accepts scrolling, e.g. scroll view
 * 
 *
 */
public class ScrollElement extends BaseElement {

}
