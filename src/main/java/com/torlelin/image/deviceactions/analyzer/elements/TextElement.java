package com.torlelin.image.deviceactions.analyzer.elements;

/**
 * Element which accepts textual input, e.g. edit box
 * 
 *
 */
public class TextElement extends InputElement {

}
