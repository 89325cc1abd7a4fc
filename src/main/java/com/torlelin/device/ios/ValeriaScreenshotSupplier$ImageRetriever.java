/*
 * Runs on its own thread. It first polls the screen client for metadata giving the socket port,
 * quality and real screen size, and publishes the image bundled with it, if any. It then
 * repeatedly connects to that port, learns the agent version once and sends a screen-data request.
 * Each connection's stream goes to a decoder worker, which runs alongside a memory monitor, both
 * given this retriever. copyChunk and publishImage are exposed to the package; published frames
 * are scaled to the real screen size and passed to the supplier's listener. The stopped flag, set
 * by setStop, ends both loops and listener notification, and run always finishes with setStop.
 */
package com.torlelin.device.ios;

import com.torlelin.cloudagent.api.IosSlicedImage;
import com.torlelin.device.DeviceInfo;
import com.torlelin.image.ImageUtils;
import com.torlelin.image.PropertiedImage;
import com.torlelin.image.agent.AgentMessageType;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.utils.VersionUtils;
import com.google.gson.Gson;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.util.Formatter;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

/**
 * Retrieves screen images over a socket and publishes them to the screen
 * listener of the supplier.
 *
 */
class ValeriaScreenshotSupplier$ImageRetriever implements Runnable {
	/**
	 * Last published frame; written by publishImage and read by notifyListener.
	 */
	AtomicReference<BufferedImage> latestImage;
	/**
	 * Set by setStop; checked by the metadata loop, the reconnect loop and before each listener
	 * notification.
	 */
	private AtomicBoolean stopped;
	/**
	 * Port and quality are filled by fetchMetadata and read when connecting and when building the
	 * request.
	 */
	private AtomicInteger port;
	private AtomicInteger quality;
	/**
	 * Its capacity is sent in every request; it is reset and given a listener only on the older
	 * chunked path.
	 */
	ChunkBuffer<ScreenshotKey, ValeriaRegionDecoder> imageBuffer;

	private DeviceInfo deviceInfo;

	private WorkerGroup worker;
	private Dimension screenSize;

	/**
	 * Sent as the 8-byte id of each screen-data request.
	 */
	long requestId;

	ValeriaScreenshotSupplier supplier;

	public boolean isRunning() {
		return !this.stopped.get();
	}

	/**
	 * Ends with setStop on every path, including early return and errors, so isRunning turns false
	 * once run exits.
	 */
	@Override
	public void run() {
		
		
		try {
			if (!fetchMetadata(10)) {
				com.torlelin.device.ios.ValeriaScreenshotSupplier.logger.error("Could not find out the port# listened by process valeria in cloud-agent " + supplier.
						host);
				return;
			}
			streamScreens();
		} catch (Throwable err) {
			com.torlelin.device.ios.ValeriaScreenshotSupplier.logger.error("An error occurred in runLoop().", err);
		} finally {
			setStop();
		}
	}
	
	
	/**
	 * Compression named by a device project property; used only when the agent's version is below
	 * 9.6.
	 */
	private Decompressor compressionMethod() {
		return Decompressor.fromName(this.supplier.device.describeModel(ProjectProperty.IOS_FAST_MAC_SCREENSHOT_COMPRESSION_METHOD));
	}

	/**
	 * Each pass opens a socket, learns the agent version if still unknown, sends one screen-data
	 * request and starts a decoder and a memory monitor on the stream, then closes the connection.
	 * Passes repeat while the retriever runs.
	 */
	private void streamScreens() {
		int failures = 0;
		final int maxDroneRetriesInTransition = this.supplier.device.transform(ProjectProperty.IOS_FAST_MAC_SCREENSHOT_RETRIES_IN_TRANSITION);
		final int initialDroneRetriesInTransition = this.supplier.device.transform(ProjectProperty.IOS_FAST_MAC_SCREENSHOT_TRANSITION_THRESHOLD);
		final int maxFreeMem = this.supplier.device.transform(ProjectProperty.IOS_FAST_MAC_SCREENSHOT_FREE_MEM_IF_LEFT_LESS);
		final byte windowSize = (byte) this.supplier.device.transform(ProjectProperty.IOS_FAST_MAC_SCREENSHOT_WINDOW_SIZE);
		final byte[] absorbFrameTimeout = ValeriaScreenshotSupplier.intToBytes(this.supplier.device.transform(ProjectProperty.IOS_FAST_MAC_SCREENSHOT_ABSORB_FRAME_TIMEOUT));
		// Chunk size in pixels, sent to the agent in the request.
		final int chunkWidth = 96;
		final int chunkHeight = 96;
		
		AckQueue ackMessageManager = null;
		Boolean newValeriaVersion = null;
		com.torlelin.device.ios.ValeriaScreenshotSupplier.logger.debug("Starting retrieving image chunks from " + supplier.host + ":" + port.get() + "; quality="
				+ quality.get());
		// A static field, so this setting applies to every ValeriaRegionDecoder.
		ValeriaRegionDecoder.initialPriority = this.supplier.device.transform(ProjectProperty.IOS_FAST_MAC_SCREENSHOT_STAGE);
        
        do {
            Socket soc = null;
            try {
                soc = supplier.socketFactory.createSocket(supplier.host, port.get());

                DataInputStream dis = new DataInputStream(soc.getInputStream());
                DataOutputStream dos = new DataOutputStream(soc.getOutputStream());

                ackMessageManager = new AckQueue(100, dos);
                
                boolean askForAck = true;
                
                // request version
                if(newValeriaVersion==null) {
                	// The version is asked only until one connection gets past this step; an
                	// unexpected reply jumps to the loop test, and the next pass asks again.
                	dos.writeByte(AgentMessageType.MSG_REQUEST_VERSION.getCode());
                	dos.flush();
                	byte respType = dis.readByte();
                	if(respType != AgentMessageType.MSG_RESPONSE_VERSION.getCode()) {
                		com.torlelin.device.ios.ValeriaScreenshotSupplier.logger.error("Unknown response "+respType);
                		continue;
                	}
                	// Reply layout after the type byte: an 8-byte value, a 4-byte length in native
                	// byte order, then that many bytes of commit id decoded with the platform
                	// charset.
                	ValeriaScreenshotSupplier.readLong(dis); // value not used
                	int arLen = ValeriaScreenshotSupplier.readInt(dis);
                	byte[] bytes = readBytes(dis, arLen);
                	String commitId = new String(bytes);
                	newValeriaVersion = VersionUtils.isAtLeast(commitId, "9.6");
                }
                
                // Agents at 9.6 or later always get uncached JPEG; older ones use the configured
                // method.
                Decompressor decompressor = newValeriaVersion ? Decompressor.fromMethod(CompressionMethod.JPEG_DONT_CACHE) : compressionMethod();
                com.torlelin.device.ios.ValeriaScreenshotSupplier.logger.debug("compression method="+decompressor);
                
                failures = 0;
                	
                long t1 = System.currentTimeMillis();
                	
                // Request layout: type byte, 8-byte request id and 4-byte buffer capacity (most
                // significant byte first), ack flag, quality and compression ordinal as single
                // bytes, chunk width and height as 4 bytes each, two retry counts as single bytes,
                // 4-byte absorb timeout, frame timeout as a big-endian int, and the window size
                // byte.
                dos.writeByte(AgentMessageType.MSG_REQUEST_SCREEN_DATA.getCode());
                dos.write(ValeriaScreenshotSupplier.longToBytes(requestId));
                dos.write(ValeriaScreenshotSupplier.intToBytes(imageBuffer.getCapacity()));
                	
                dos.writeByte(askForAck ? 1 : 0);
                dos.writeByte(quality.get());
                dos.writeByte(decompressor.getMethod().ordinal());
                dos.write(ValeriaScreenshotSupplier.intToBytes(chunkWidth));
                dos.write(ValeriaScreenshotSupplier.intToBytes(chunkHeight));

                // writeByte keeps only the low 8 bits of each count, so a value of 300 would be
                // sent as 44.
                dos.writeByte(maxDroneRetriesInTransition);
                dos.writeByte(initialDroneRetriesInTransition);
                		
                dos.write(absorbFrameTimeout);
                dos.writeInt((int) this.supplier.frameTimeout.get());
                dos.write(windowSize);
                dos.flush();
                	
                // The returned time, read after logging, becomes the decoder's start time.
                t1 = this.logElapsed(t1,"Initial phase: %d ms");
                	
                this.worker = new WorkerGroup();
                if(newValeriaVersion) {
                	this.worker.add(new DirectFrameDecoder(this, t1, dis,ackMessageManager,decompressor));
                }
                else {
                	// Older chunked protocol: the buffer is reset while no listener is attached,
                	// then given a listener tied to this connection's AckQueue.
                	this.imageBuffer.setListener(null);
					this.imageBuffer.reset();
					this.imageBuffer.setListener(new AckingBufferListener(this,ackMessageManager));
                	this.worker.add(new ChunkedFrameDecoder(this,t1,dis,ackMessageManager,decompressor));
                }
                    
                    
                this.worker.add(new MemoryMonitor(this, maxFreeMem));
				this.worker.start();
                dos.close();
                dis.close();
                soc.close();
				
            } catch (IOException e) {
                // failures is reset to 0 once the version step passes, so a failure after that
                // point counts as 1; only attempts that keep failing before that step can reach 10
                // and end the method.
                failures++;
                if (failures >= 10) {
                	com.torlelin.device.ios.ValeriaScreenshotSupplier.logger.error("All " + failures + " attempts to connect to " + supplier.host + ":" + port.get() + " have failed.", e);
                    return;

                } else {
                	com.torlelin.device.ios.ValeriaScreenshotSupplier.logger.info("An I/O exception occurred during attempt#" + failures + " to connect to socket " + supplier.host
                        + ":" + port.get(), e);
                }
            } finally {
                // Runs on every pass, including continue and errors, so the ack queue is stopped
                // and the socket closed.
                if (ackMessageManager != null) {
                    ackMessageManager.stop();
                }
                if (soc != null) {
                    try {
                        soc.close();
                    } catch (IOException ignored) {
                        // already closing
                    }
                }
            }

        } while (isRunning());
		
	}
	
	/**
	 * Writes one decoded chunk at (cx, cy) of newImage. Pixels are read row-major with a row
	 * stride of width, so the region must supply width*height values. Returns false, leaving the
	 * image untouched, when the region throws or yields null.
	 */
	final boolean copyChunk(BufferedImage newImage, int height, int width,
			ValeriaRegionDecoder region, int cx, int cy) {
		
		int[] pixels = null;
		try {
			pixels = region.get();
		} catch (Exception e) {
			com.torlelin.device.ios.ValeriaScreenshotSupplier.logger.error("An error occurred when trying to get  raster of chunk#" + region.getNum(),e);
		}
		
		if(pixels==null) {
			return false;
		}
		newImage.setRGB(cx, cy, width, height, pixels, 0, width);

		return true;
	}

	/**
	 * No previous image, or one of another size, gives a blank ARGB canvas. Otherwise the previous
	 * frame's pixels are copied into a new raster, so the canvas starts from them without sharing
	 * them with existingImage.
	 */
	private PropertiedImage createCanvas(FrameHeader header, BufferedImage existingImage) {
		if (existingImage == null || existingImage.getWidth() != header.width
				|| existingImage.getHeight() != header.height) {
			return new PropertiedImage(header.width, header.height, BufferedImage.TYPE_INT_ARGB,
					ValeriaScreenshotSupplier.renderingHints);
		}

		ColorModel cm = existingImage.getColorModel();
		boolean isAlphaPremultiplied = cm.isAlphaPremultiplied();
		WritableRaster raster = existingImage.copyData(null);
		return new PropertiedImage(cm, raster, isAlphaPremultiplied, ValeriaScreenshotSupplier.renderingHints);
		
	}

	/**
	 * Clears the buffer and marks the retriever as stopped. The workers are
	 * stopped only by the first call.
	 */
	public void setStop() {
		this.imageBuffer.clear();

		if (this.stopped.getAndSet(true)) {
			return;
		}

		if (this.worker != null) {
			this.worker.stopAll(null);
		}
		com.torlelin.device.ios.ValeriaScreenshotSupplier.logger.info("Closing image reader for " + deviceInfo);
	}

	/**
	 * Returns the size to scale to, or null when no scaling is needed or the real size is unknown.
	 * Both sizes are compared in portrait form and the result is turned back to the image's
	 * orientation. Example: screen 1170x2532 and a landscape frame 1266x585 give ratios 2.0 and
	 * 2.0, so the result is 2532x1170.
	 */
	private Dimension computeScaledSize(BufferedImage image) {
		if (this.screenSize == null) {
			com.torlelin.device.ios.ValeriaScreenshotSupplier.logger.warn(
					"We do not know the real dimensions of the screen, therefore, we will not scale the received image.");
			return null;
		}

		final boolean isPortrait = image.getWidth() <= image.getHeight();
		final int receivedWidth = isPortrait ? image.getWidth() : image.getHeight();
		final int receivedHigh = isPortrait ? image.getHeight() : image.getWidth();
		if (receivedWidth == this.screenSize.width && receivedHigh == this.screenSize.height) {
			return null;
		}

		final double tolerance = (double) 1 / 10000;
		double expectedWidthRatio = this.screenSize.getWidth() / receivedWidth;
		double expectedHeightRatio = this.screenSize.getHeight() / receivedHigh;
		// A ratio mismatch beyond 0.0001 is only logged; the screen size is still returned.
		if (Math.abs(expectedWidthRatio - expectedHeightRatio) > tolerance) {
			com.torlelin.device.ios.ValeriaScreenshotSupplier.logger.error("The difference between ratios expected vs received is too far: "
					+ this.screenSize.getWidth() + "/" + receivedWidth + "=" + expectedWidthRatio + " vs "
					+ this.screenSize.getHeight() + "/" + receivedHigh + "=" + expectedHeightRatio);
		}
		return isPortrait ? this.screenSize : new Dimension(this.screenSize.height, this.screenSize.width);
	}

	/**
	 * If resizing fails, the unscaled frame is published instead.
	 */
	final void publishImage(BufferedImage image) {
		Dimension expectedDimension = computeScaledSize(image);
		if (expectedDimension != null) {
			try {
				image = ImageUtils.resize(image, expectedDimension.width,
						expectedDimension.height);
			} catch (Exception e) {
				com.torlelin.device.ios.ValeriaScreenshotSupplier.logger.error(
						"Failed to scale image from " + image.getWidth() + "x" + image.getHeight() + " to "
								+ expectedDimension.width + "x" + expectedDimension.height,
						e);
			}
		}
		this.latestImage.set(image);
		notifyListener();
	}

	/**
	 * Synchronized so listener calls never overlap; it sends whatever frame latestImage holds at
	 * that moment, which may be newer than the one just set.
	 */
	final synchronized void notifyListener() {
		if (this.supplier.screenListener != null && isRunning()) {
			this.supplier.screenListener.newScreen(this.latestImage.get());
		}
	}
	
	/**
	 * Logs the milliseconds since t1 through the %d in msg and returns a fresh timestamp read
	 * after logging. With a negative t1 or a null msg it logs nothing and returns the current
	 * time.
	 */
	private long logElapsed(final long t1, final String msg) {
		final long t2 = System.currentTimeMillis();
		if(t1<0 || msg==null) {
			return t2;
		}
		StringBuilder b = new StringBuilder();
		Formatter formatter = new Formatter(b, Locale.US);
		formatter.format(msg, (t2 - t1));
		com.torlelin.device.ios.ValeriaScreenshotSupplier.logger.debug(b.toString());
		formatter.close();
		return System.currentTimeMillis();
	}

	/**
	 * Reads exactly len bytes in pieces of at most 8192, so a large declared length is not
	 * allocated before its data arrives. A negative length or an early end of stream throws, and
	 * len 0 gives an empty array.
	 */
	private static byte[] readBytes(DataInputStream is, int len) throws IOException {
		if (len < 0) {
			throw new IOException("Invalid length " + len);
		}
		byte[] buf = new byte[Math.min(len, 8192)];
		ByteArrayOutputStream out = new ByteArrayOutputStream(buf.length);
		int remaining = len;
		while (remaining > 0) {
			int n = is.read(buf, 0, Math.min(buf.length, remaining));
			if (n < 0) {
				throw new EOFException();
			}
			out.write(buf, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	/**
	 * Tries up to the given number of times to fetch an IosSlicedImage from the
	 * IosScreenClient and takes the port and quality from its metadata.
	 * 
	 */
	private boolean fetchMetadata(int trails) {
		final Gson gson = new Gson();
		
		// Only I/O errors and null replies use up an attempt. Metadata without "isValeria" fails
		// at once, and success returns true even when the bundled image cannot be read; the loop
		// also quits once the retriever is stopped.
		int counter = 0;
		while (counter < trails && !this.stopped.get()) {
			IosSlicedImage slice = null;
			try {
				com.torlelin.device.ios.ValeriaScreenshotSupplier.logger.debug("Trying to retrieve sliced-image json-meta-data");
				slice = supplier.screenClient.getOneSlicedImage();
				if(slice!=null) {
					com.torlelin.device.ios.ValeriaScreenshotSupplier.logger.debug("Sliced-image json-meta-data="+slice.getJsonMetadata());
				}
			} catch (IOException ex) {
				com.torlelin.device.ios.ValeriaScreenshotSupplier.logger.error("screenClient.getOneSlicedImage() ended with an I/O error.",ex);
				counter++;
				continue;
			}
			
			if(slice==null) {
				com.torlelin.device.ios.ValeriaScreenshotSupplier.logger.error("screenClient.getOneSlicedImage() returned null.");
			}

			else { // slice!=null
				final String rawMetaData = slice.getJsonMetadata();
				if (!rawMetaData.contains("isValeria")) {
					com.torlelin.device.ios.ValeriaScreenshotSupplier.logger.error(
							"screenClient.getOneSlicedImage() returned metadata that was not produced by class ValeriaScreenShoter.");
					return false;
				}

				final ValeriaScreenshotSupplier$ImageRetriever$DataFromValeriaScreenShoter metaData = gson
						.fromJson(slice.getJsonMetadata(),ValeriaScreenshotSupplier$ImageRetriever$DataFromValeriaScreenShoter.class);
				com.torlelin.device.ios.ValeriaScreenshotSupplier.logger.debug("Sliced-image meta-data is as follows: "+metaData);

				this.port.set(metaData.port);
				this.quality.set(metaData.quality);

				setScreenSize(metaData.width, metaData.height);
				if (metaData.loadedWithImage) {
					BufferedImage image = null;
					try {
						image = ImageIO.read(new ByteArrayInputStream(slice.getSlicesData()));
						publishImage(image);
					} catch (IOException e) {
						com.torlelin.device.ios.ValeriaScreenshotSupplier.logger.error("Failed to read image from the byte array of IosSlicedImage",e);
					}

				}
				return true;
			}

			counter++;
		}

		com.torlelin.device.ios.ValeriaScreenshotSupplier.logger.error(
				"screenClient.getOneSlicedImage() failed to return metadata after " + counter + " attempts");
		return false;
	}

	/**
	 * Stores the size in portrait form, shorter side as width; non-positive values leave the
	 * previous size, so no scaling happens if none was ever set.
	 */
	private void setScreenSize(int width, int height) {
		if (width <= 0 || height <= 0) {
			return;
		}
		this.screenSize = width < height ? new Dimension(width, height) : new Dimension(height, width);
	}
}
