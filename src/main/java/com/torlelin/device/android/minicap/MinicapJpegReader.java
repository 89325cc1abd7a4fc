/*
 * Reads a minicap list message into a JpegScreenshot. After a mode byte, readRegions consumes node
 * messages, each an upper row, a length and that many JPEG bytes, until the end marker. The first
 * node prepares the screenshot on a copy of the client's latest draw. If prepare answers APPLY,
 * each strip is drawn by a task on TaskExecutor, and readList waits for all of them before calling
 * finish. A trailing length byte and that many decimal digits give the long returned with the
 * screenshot.
 */
package com.torlelin.device.android.minicap;

import com.torlelin.device.android.ScreenDraw;
import com.torlelin.utils.concurrent.TaskExecutor;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.commons.lang3.tuple.Pair;

class MinicapJpegReader implements BufferReader {
	final JpegScreenshot screenshot;
	final MinicapClient context;
	/**
	 * Futures of the strip tasks submitted by readRegions, awaited in readList.
	 */
	private List<Future<?>> pending;

	MinicapJpegReader(JpegScreenshot screenshot, MinicapClient parent) {
		this.screenshot = screenshot;
		context = parent;
		pending = new LinkedList<>();
	}

	@Override
	public Pair<JpegScreenshot, Long> readDat(DataInputStream dis) throws IOException {
		final String msg = "MinicapJpegStaticReader.readDat() should never be called! (device#" + context.deviceId + ')';
		MinicapClient.log.fatal(msg);
		throw new IOException(msg);
	}

	@Override
	public Pair<JpegScreenshot, Long> readList(final DataInputStream dis) throws IOException {
		final int status = dis.read();
		screenshot.setMode(status);
		// A list that ends at once yields the screenshot without calling prepare, and finish then
		// does nothing because no graphics was opened.
		if (readRegions(dis, ApplyResult.NOT_STARTED_YET)) {
			for (Future<?> future : pending) {
				try {
					future.get();
				} catch (InterruptedException ex) {
					MinicapClient.log.errorLazy(() -> "Reading a part of a JPEG of device " + context.deviceId + " has been interrupted", ex);
				} catch (ExecutionException ex) {
					MinicapClient.log.errorLazy(() -> "Reading a part of a JPEG of device " + context.deviceId + " has caused an exception", ex);
				}
			}
			// canReuse is false if any strip failed to decode.
			screenshot.finish(screenshot.canReuse);
			final int size = dis.read();
			// For example, a size byte of 3 followed by "250" gives 250.
			final byte[] longBytes = new byte[size];
			dis.readFully(longBytes);
			return Pair.of(screenshot, Long.parseLong(new String(longBytes)));
		}
		// A malformed list returns no screenshot, and strip tasks already submitted are not
		// awaited.
		return Pair.of(null, 0L); // error iff image==null
	}

	/**
	 * Recurses once per node, carrying the prepare outcome forward so that prepare runs only for
	 * the first node.
	 */
	private boolean readRegions(final DataInputStream dis, ApplyResult applyResult) throws IOException {
		final int status = dis.read();
		if (status == MessageType.MSG_RESPONSE_LIST_END.getType())
			return true;
		else if (status != MessageType.MSG_RESPONSE_LIST_NODE_DATA.getType()) {
			MinicapClient.log.warnLazy(() ->
				"Unexpected response type " + MessageType.nameOf(status) + " while reading a part of a JPEG of device " + context.deviceId);
			return false; // we abort everything
		}
		final int upperRow = MinicapClient.readInt(dis);
		if (upperRow < 0) {
			MinicapClient.log.warnLazy(() -> "Illegal upper row#" + upperRow + " of a modified part of a JPEG of device " + context.deviceId);
			return false; // we abort everything
		}
		final int length = MinicapClient.readInt(dis);
		if (length <= 0) {
			MinicapClient.log.warnLazy(() -> "Illegal buffer length=" + length + " while reading a part of a JPEG of device " + context.deviceId);
			return false; // we abort everything
		}
		final byte[] buffer = new byte[length];
		dis.readFully(buffer);
		final Pair<byte[], Integer> pair = screenshot.addRegion(upperRow, buffer);
		if (applyResult == ApplyResult.NOT_STARTED_YET) {
			final ScreenDraw copyDraw = context.copyLatestDraw();
			applyResult = screenshot.prepare(copyDraw);
		}
		// After NO_NEED_TO_APPLY or ERROR, the remaining nodes are still read and stored, which
		// keeps the stream aligned, but they are not drawn.
		if (applyResult == ApplyResult.APPLY) {
			final Future<?> future = TaskExecutor.getInstance().submit("Update minicap screenshot of " + context.deviceId + " from row #" + upperRow,
				()-> screenshot.applyRegion(pair)
			);
			pending.add(future);
		}
		return readRegions(dis, applyResult);
	}
}
