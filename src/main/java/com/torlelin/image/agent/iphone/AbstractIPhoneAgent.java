/*
 * Base class for iOS device agents. It turns host touch events into device coordinates, swapping
 * the axes when the subclass reports landscape, and then calls overridable hooks whose default
 * bodies only call markActivity. It also holds one optional Socket, with helpers that treat a
 * missing socket as closed and skip socket settings when there is none. Screenshots come from the
 * subclass's getScreenImage, and transform hands back the port it is given.
 */
package com.torlelin.image.agent.iphone;

import com.torlelin.device.IosAppInfoEndpoint;
import com.torlelin.device.ios.UsbmuxTransformer;
import com.torlelin.device.ios.usbmux.Port;
import com.torlelin.device.screen.DeviceFrame;
import com.torlelin.device.screen.Frame2;
import com.torlelin.image.agent.InputHandler;
import com.torlelin.image.agent.commands.multitouch.generic.events.GestureEvent;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public abstract class AbstractIPhoneAgent extends InputHandler implements
		UsbmuxTransformer {

	/**
	 * Messages from this class are logged under the InputHandler category, not under this class.
	 */
	private static Logger _log = Logger.getLogger(InputHandler.class);

	public abstract void close();

	public abstract boolean isLandscape();

	/**
	 * Default hooks only record activity, so subclasses that send real commands call super first
	 * to keep activity tracking.
	 */
	public void handleMultiTouch(List<GestureEvent> events) {
		markActivity();
	}

	public void onTouchBegin(int x, int y) {
		markActivity();
	}

	public void onTouchEnd(int x, int y) {
		markActivity();
	}

	public void onTouchMove(int x, int y) {
		markActivity();
	}

	/**
	 * Calls super, rotates the point into device space, forwards it to onTouchBegin, and always
	 * reports the event as consumed.
	 */
	@Override
	public boolean onTouchDown(int x, int y, boolean onCapture) {
		super.onTouchDown(x, y, onCapture);
		Point logicalP = toDevicePoint(new Point(x, y));
		onTouchBegin(logicalP.x, logicalP.y);
		return true;
	}

	@Override
	public boolean onTouchUp(int x, int y, boolean onCapture) {
		super.onTouchUp(x, y, onCapture);
		Point logicalP = toDevicePoint(new Point(x, y));
		onTouchEnd(logicalP.x, logicalP.y);
		return true;
	}

	@Override
	public boolean onTouchMove(int x, int y, boolean onScreen) {
		super.onTouchMove(x, y, onScreen);
		Point logicalP = toDevicePoint(new Point(x, y));
		onTouchMove(logicalP.x, logicalP.y);
		return true;
	}

	/**
	 * In landscape the axes swap and Y is mirrored against getScreenHeight: with height 960, host
	 * (100, 200) becomes device (760, 100). In portrait an unchanged copy is returned, so the
	 * caller's Point is never modified.
	 */
	public Point toDevicePoint(Point base) {
		Point ret = new Point(base);

		if (isLandscape()) {
			int origX = ret.x;
			int origY = ret.y;
			ret.y = origX;
			ret.x = getScreenHeight() - origY;
		}

		return ret;
	}

	/**
	 * Inverse of toDevicePoint: with height 960, device (760, 100) maps back to (100, 200).
	 */
	public Point toLogicalPoint(Point base) {
		Point ret = new Point(base);

		if (isLandscape()) {
			int origX = ret.x;
			int origY = ret.y;

			ret.x = origY;
			ret.y = getScreenHeight() - origX;
		}

		return ret;
	}

	protected abstract int getScreenHeight();

	public abstract Dimension getPreferredSize();

	// Socket stuff
	private Socket socket;

	/**
	 * A socket that was never set or was cleared by closeSocket counts as closed.
	 */
	public boolean closed() {
		return isSocketClosed();
	}

	protected void setSocket(Socket newSocket) {
		socket = newSocket;
	}

	protected boolean isSocketNull() {
		return socket == null;
	}

	protected boolean isSocketClosed() {
		return isSocketNull() || socket.isClosed();
	}

	protected boolean isSocketConnected() {
		return !isSocketNull() && socket.isConnected();
	}

	/**
	 * There is no null check here, so calling this or getInputStream before setSocket throws
	 * NullPointerException.
	 */
	protected OutputStream getOutputStream() throws IOException {
		return socket.getOutputStream();
	}

	protected InputStream getInputStream() throws IOException {
		return socket.getInputStream();
	}

	/**
	 * A null reason gives the generic message. The socket is closed quietly and then dropped, so
	 * afterwards isSocketNull and closed() both return true.
	 */
	public void closeSocket(String reason, boolean sendRelease) {
		final String message = reason == null ? "Closing socket with a device"
				: "Closing socket with a device: " + reason;
		_log.warn(message);
		IOUtils.closeQuietly(socket);
		setSocket(null);
	}

	/**
	 * This setter and the two below do nothing while no socket is set.
	 */
	protected void setReceiveBufferSize(int receiveBufferSize)
			throws SocketException {
		if (!isSocketNull()) {
			socket.setReceiveBufferSize(receiveBufferSize);
		}
	}

	protected void setSoTimeout(int timeout) throws SocketException {
		if (!isSocketNull()) {
			socket.setSoTimeout(timeout);
		}
	}

	protected void enableNoDelay() throws SocketException {
		if (!isSocketNull()) {
			socket.setTcpNoDelay(true);
		}
	}

	/**
	 * Calls super for its side effects, then logs a warning and always returns null.
	 */
	@Override
	public String describeKey(KeyEvent e) {
		super.describeKey(e);
		_log.warn("Method preKeyTyped() is not implemented in this class");
		return null;
	}

	public void onClick(int x, int y) {
		markActivity();

	}

	public void pressHome() {
		markActivity();

	}

	public void releaseHome() {
		markActivity();
	}

	public void pressLock() {
		markActivity();
	}

	public void releaseLock() {
		markActivity();

	}

	public void sendKey(int i) {
		markActivity();

	}

	public void sendText(String text) {
		markActivity();
	}

	/**
	 * Ports pass through unchanged.
	 */
	@Override
	public Port transform(Port from) {
		return from;
	}

	@Override
	public Frame2 getScreenshot(boolean jpegEncode) {
		return getScreenImage(jpegEncode);
	}

	public abstract DeviceFrame getScreenImage(boolean jpegEncode);

	public abstract int getPriority();

	public abstract String getAppInfo(IosAppInfoEndpoint bundleId);
}
