/*
 * Metadata sent by the screen client as JSON. In fetchMetadata, Gson fills these public fields by
 * key name, and toString renders them on one line for debug logs.
 */
package com.torlelin.device.ios;

class ValeriaScreenshotSupplier$ImageRetriever$DataFromValeriaScreenShoter {
	
	@Override
	public String toString() {
		StringBuilder res = new StringBuilder();
		res.append("port=").append(port)
		.append(", quality=").append(quality)
		.append(", isValeria=").append(isValeria)
		.append(", isAlive=").append(isAlive)
		.append(", loadedWithImage=").append(loadedWithImage)
		.append(", dimension=").append(width).append("x").append(height)
		;
		return res.toString();
	}
	
	public int port;
	public int quality;
	public boolean isValeria;
	public boolean isAlive;
	public boolean loadedWithImage;
	public int width;
	public int height;
}
