/*
 * Produces the ARGB pixels of one image region on demand. init stores compressed Y, Cr and Cb
 * planes plus a Decompressor, and must run before any load. loadData decompresses the planes, with
 * chroma at half width and height, and converts each 2x2 block to packed ARGB. Results move to and
 * from a cache file through readObject and writeToFile. handle reloads on any region event.
 */
package com.torlelin.device.ios;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.DataFormatException;

import com.torlelin.logging.AbstractLevelLogger;

class ValeriaRegionDecoder extends AbstractDataLoader<int[]> implements RegionListener {

	/**
	 * init copies this into priority, so changing it affects only regions initialized afterward.
	 */
	public static int initialPriority = Integer.MAX_VALUE;
	public ValeriaRegionDecoder() {
		super(true);
	}

	public void init(
			int width, int height,
			byte[] ypl, byte[] crpl, byte[] cbpl,
			Decompressor source) {

		this.width = width;
		this.height = height;
		this.yPlane = ypl;
		this.crPlane = crpl;
		this.cbPlane = cbpl;
		this.source = source;
		priority = initialPriority;
	}

	private int[] convertRegion(
			int width, int height,
			ByteCursor yb, ByteCursor crb, ByteCursor cbb) {
		int[] rgb = null;

		// convert to rgb a YCrCb where it converts at most 4 pixel at a time.
		synchronized(this) {
			// Out-of-memory errors are logged and rethrown; any other failure is logged with the
			// region number and yields null pixels.
			try {
				rgb = ValeriaRegionDecoder.yCrCbToRgb(width, height, yb, crb, cbb);
			} catch (OutOfMemoryError e) {
				log.error("Conversion YCrCb => RGB has failed due to lack of memory", e);
				throw e;
			} catch (Throwable e) {
				log.error("Conversion YCrCb => RGB has failed in region #" + getNum(), e);
			}
		}

		return rgb;
	}

	/**
	 * Expects even dimensions and a luma row stride equal to width: yi walks the top row of each
	 * pair and ya the row below. After each row pair, yi jumps to ya.
	 */
	private static int[] yCrCbToRgb(
			int width, int height,
			ByteCursor yb, ByteCursor crb, ByteCursor cbb) {
		int rgb[] = new int[width * height];
		int yi = yb.offset, ya = yi, ui = crb.offset, vi = cbb.offset;
		for (int i = 0; i < height; i += 2) {
			for (int j = 0; j < width; j += 2, ui++, vi++) {
				int u;
				// Centers the byte's unsigned value on zero: byte 0 gives -128 and byte 0x80 gives
				// 0.
				if(crb.array[ui]>=0) u=-128+crb.array[ui];
				else u=128+crb.array[ui];
				int v;
				if(cbb.array[vi]>=0) v=-128+cbb.array[vi];
				else v=128+cbb.array[vi];
				// Fixed-point factors scaled by 1024; for Y=100 and both chroma bytes 0x80 all
				// offsets are 0, so each pixel is 0xFF646464.
				int dr = ((1436 * v) >> 10);
				int dg = ((352 * u + 731 * v) >> 10);
				int db = ((1814 * u) >> 10);
				ya = yi + width;
				int y;

				y = unsignedByte(yb.array[yi]);
				rgb[yi - yb.offset] = packArgb(y, dr, dg, db);
				yi++;
				y = unsignedByte(yb.array[yi]);
				rgb[yi - yb.offset] = packArgb(y, dr, dg, db);
				yi++;
				y = unsignedByte(yb.array[ya]);
				rgb[ya - yb.offset] = packArgb(y, dr, dg, db);
				ya++;
				y = unsignedByte(yb.array[ya]);
				rgb[ya - yb.offset] = packArgb(y, dr, dg, db);
				ya++;
			}
			yi = ya;
		}
		return rgb;
	}

	private static int unsignedByte(byte b) {
		return b < 0 ? 256 + b : b;
	}

	/**
	 * Alpha is always 255; each channel is clamped to 0..255, with green using y minus dg.
	 */
	private static int packArgb(int y, int dr, int dg, int db) {
		return 255 << 24 | Math.max(0, Math.min(255, y + dr)) << 16 |
			Math.max(0, Math.min(255, y - dg)) << 8 |
			Math.max(0, Math.min(255, y + db));
	}

	@Override
	public long estimatedSize() {
		// Adds 2 + length/4 per non-null plane; planes of 1000, 250 and 250 bytes give 4 + 252 +
		// 64 + 64 = 384.
		int len = 4;
		len += arraySize(yPlane);
		len += arraySize(crPlane);
		len += arraySize(cbPlane);
		return len;
	}

	private static int arraySize(byte[] array) {
		return array == null ? 0 : 2 + array.length / 4;
	}

	public long getNum() { return num; }

	@Override
	public void handle(ByteEncodable encodable) {
		reload();
	}

	@Override
	protected Object readObject(String cachePath) throws IOException {
		return readFromFile(cachePath);
	}

	@Override
	protected Object loadData() throws IOException, DataFormatException {
		return decodeRegion();
	}

	protected int[] decodeRegion() throws IOException, DataFormatException {
		ByteCursor yb = source.decompress(yPlane, 0, yPlane.length, width, height);
		ByteCursor crb = source.decompress(crPlane, 0, crPlane.length, width >> 1, height >> 1);
		ByteCursor cbb = source.decompress(cbPlane, 0, cbPlane.length, width >> 1, height >> 1);

		return convertRegion(width, height, yb, crb, cbb);
	}

	protected int[] readFromFile(String cachePath) throws IOException {
		FileInputStream is = null;
		FileChannel fc = null;
		try {
			is = new FileInputStream(cachePath);
			fc = is.getChannel();
			// Reads the same layout writeToFile produces: a big-endian int count followed by that
			// many big-endian ints.
			int len = fc.map(FileChannel.MapMode.READ_ONLY, 0, Integer.SIZE / 8).asIntBuffer().get();
			ByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, Integer.SIZE / 8, len * 4);
			int[] rgb = new int[len];
			bb.asIntBuffer().get(rgb);
			return rgb;
		} finally {
			closeQuietly(fc);
			closeQuietly(is);
		}
	}

	@Override
	protected void writeToFile(File target, int[] data) throws IOException {
		// Null pixels, as left by a failed conversion, create no cache file.
		if (data == null) { return; }
		ByteBuffer bbl = ByteBuffer.allocate(Integer.SIZE / 8);
		bbl.putInt(data.length);
		// Rewinding is needed because putInt moved the position to 4, which would write nothing;
		// the int view's put leaves bbrgb at position 0.
		bbl.rewind();
		ByteBuffer bbrgb = ByteBuffer.allocateDirect(data.length * (Integer.SIZE / 8));
		bbrgb.asIntBuffer().put(data);
		FileOutputStream os = null;
		FileChannel fc = null;
		try {
			os = new FileOutputStream(target);
			fc = os.getChannel();
			long w = fc.write(new ByteBuffer[] {bbl, bbrgb});
			assert w == (1 + data.length) * (Integer.SIZE / 8);
		} finally {
			closeQuietly(fc);
			closeQuietly(os);
		}
	}

	private void closeQuietly(Closeable c) {
		if (c != null) {
			try { c.close(); } catch(Throwable t) {}
		}
	}

	private int width, height;
	private byte[] yPlane = null;
	private byte[] crPlane = null;
	private byte[] cbPlane = null;

	private Decompressor source = null;
	/**
	 * Numbers start at 1 and stay unique across threads because the counter is atomic.
	 */
	private final long num = counter.incrementAndGet();

	private static final AbstractLevelLogger log = AbstractLevelLogger.forClass(ValeriaRegionDecoder.class).withName("valeria");

	private static final AtomicLong counter = new AtomicLong(0);
}
