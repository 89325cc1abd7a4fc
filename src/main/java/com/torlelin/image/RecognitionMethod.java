/*
 * Recognition modes that a search can request, such as waitForElementToAppear's searchType.
 */
package com.torlelin.image;

public enum RecognitionMethod {
	ELEMENT, COMPOSE, OCR, NATIVE, COMPLEX, WEB

}
