/*
 * Width, height and flags of one frame, filled in by ScreenFrameReader while it parses a response.
 */
package com.torlelin.device.ios;

class FrameHeader {
	public int width;
	public int height;
	public int flags;
	
	FrameHeader(ValeriaScreenshotSupplier$ImageRetriever retriever) {
		this.retriever = retriever;
	}
	
	private final ValeriaScreenshotSupplier$ImageRetriever retriever;
}
