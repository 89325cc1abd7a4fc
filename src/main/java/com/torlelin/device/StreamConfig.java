package com.torlelin.device;

/**
* A configuration of screen stream.
*/
public class StreamConfig {
	
	/**
	 * Values are stored as given, with no range or consistency check; zero or negative numbers
	 * pass through unchanged.
	 */
	int quality;
	int width;
	int height;
	int rate;
	int depth;
	
	/**
	* Creates new configuration with given parameters
	* @param quality
	* @param width
	* @param height
	* @param rate 
	* @param depth
	*/
	public StreamConfig (int quality, int width, int height, int rate, int depth) {
		// The constructor only copies its arguments, and the fields are package-visible, so code
		// in this package can change them afterwards.
		this.quality = quality;
		this.width = width;
		this.height = height;
		this.rate = rate;
		this.depth = depth;
	}

	/**
	* @return current quality of the stream
	*/
	public int getQuality() {
		return quality;
	}

	/**
	* @return current width of the stream
	*/
	public int getWidth() {
		return width;
	}

	/**
	* @return current height of the stream
	*/
	public int getHeight() {
		return height;
	}

	/**
	* @return current rate of the stream
	*/
	public int getRate() {
		return rate;
	}

	/**
	* @return current color depth of the stream
	*/
	public int getDepth() {
		return depth;
	}
}
