package imagestudio.panels;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.ControlWindow;
import com.torlelin.image.agent.android.adb.screen.ui.DeviceScreenPanel;
import com.torlelin.recorder.MouseRecorder;
import com.torlelin.recorder.RecordEventListener;
import com.torlelin.recorder.RecordedEvent;
import com.torlelin.recorder.ScreenRecorderThread;

import java.awt.Point;

import javax.swing.JComponent;

/**
 * A window or panel that shows one device's screen and takes its keys: the device's control window.
 * Window members (visibility, size, title...) come from the Swing window; the screen members go to
 * its screen view, and recording to its WindowRecorder.
 */
public interface DeviceWindow extends ControlWindow, ScreenPanel {

	AbstractDevice getDevice();

	/**
	 * A Swing window meets this through Window.isActive.
	 */
	boolean isActive();

	/**
	 * Null while the window isn't recording.
	 */
	default MouseRecorder getKeyRecorder() {
		return getWindowRecorder().getRecorder();
	}

	/** The window's screen view. */
	@Override
	DeviceScreenPanel getSurface();

	WindowRecorder getWindowRecorder();

	@Override
	default MouseRecorder getRecorder() {
		return getKeyRecorder();
	}

	@Override
	default JComponent getComponent() {
		return getSurface();
	}

	@Override
	default double measureDistance(Point firstPoint, Point lastPoint, boolean showCoordinates, boolean isVertical) {
		return getSurface().measureDistance(firstPoint, lastPoint, showCoordinates, isVertical);
	}

	/** Marks a tapped point on the screen (a circle of the given radius, at most max pixels). */
	@Override
	default void tapAt(Point tappedLoc, int radius, int max) {
		getSurface().flashHighlight(tappedLoc, radius, max);
	}

	@Override
	default Object getNativeWindow() {
		// The Swing window object itself stands for the native window.
		return this;
	}

	/** A Swing window has no native handle. */
	@Override
	default Object getHandle() {
		return null;
	}

	/** The device's session objects; windows that keep none ignore them. */
	@Override
	default void bindObjects(Object session, Object device) {
	}

	/** Windows without web view controls ignore it. */
	@Override
	default void setWindowEnabled(boolean b) {
	}

	/**
	 * All recording members delegate to the window's single WindowRecorder.
	 */
	@Override
	default void addListeners(RecordEventListener... listeners) {
		getWindowRecorder().addListeners(listeners);
	}

	@Override
	default void start(boolean instrumented, boolean bluetoothTest) {
		getWindowRecorder().start(instrumented, bluetoothTest);
	}

	@Override
	default void handleEvent(RecordedEvent event) {
		getWindowRecorder().handleEvent(event);
	}

	@Override
	default void kill() {
		getWindowRecorder().kill();
	}

	@Override
	default void setEventSink(ScreenRecorderThread eventSink) {
		getWindowRecorder().setEventSink(eventSink);
	}
}
