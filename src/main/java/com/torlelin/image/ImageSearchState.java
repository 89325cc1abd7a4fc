/*
 * Results that search threads write for one lookup, with a found flag for each source.
 */
package com.torlelin.image;

import com.torlelin.device.screen.Frame2;
import com.torlelin.image.ocr.OcrMatch;

public class ImageSearchState {
	public Frame2 screen=				null;
	public int xOffset=					0;
	public int yOffset=					0;
	public boolean ocrFound= 			false;
	public boolean directFound=			false;
	public boolean linkedFound=			false;
	public boolean fallbackFound=		false;
	public int ocrCount=				-1;
	public int ocrFirst= -1 , ocrLast= -1;
	public int ocrPriority=				-1;
	public OcrMatch ocr= 				null;
	public ImageRegion directRegion=  	null;
	public ImageRegion linkedRegion=	null;
	public ImageRegion fallbackRegion=	null;
	public String text=					null;

	/**
	 * The first set flag wins, in the order direct, OCR, linked, fallback, even when its region is
	 * null. The OCR region is rebuilt on each call from screen and the offsets.
	 */
	public ImageRegion getRegion() {
		if (directFound)
			return directRegion;
		if (ocrFound)
			return ocr == null ? null : ocr.buildMatch(screen, xOffset, yOffset);
		if (linkedFound)
			return linkedRegion;
		if (fallbackFound)
			return fallbackRegion;
		return null;
	}
}
