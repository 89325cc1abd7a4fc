package imagestudio.panels;

import com.torlelin.image.agent.android.adb.screen.ui.DeviceScreenPanel;
import com.torlelin.recorder.MouseRecorder;
import com.torlelin.recorder.RecordEventListener;
import com.torlelin.recorder.RecordedEvent;
import com.torlelin.recorder.Recorder;
import com.torlelin.recorder.ScreenRecorderThread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A device window's recording: while it runs, a MouseRecorder on the window's screen turns the
 * user's input into events for the listeners the recording was given.
 */
public class WindowRecorder implements Recorder {
	private final DeviceWindow window;
	private final List<RecordEventListener> listeners = new ArrayList<RecordEventListener>();
	private ScreenRecorderThread eventSink;
	private MouseRecorder recorder;

	public WindowRecorder(DeviceWindow window) {
		this.window = window;
	}

	/** The running recording's recorder, or null when the window isn't recording. */
	public MouseRecorder getRecorder() {
		return recorder;
	}

	@Override
	public void addListeners(RecordEventListener... listeners) {
		Collections.addAll(this.listeners, listeners);
	}

	/** Starts recording the input on the screen; instrumented recordings record web elements too. */
	@Override
	public void start(boolean instrumented, boolean bluetoothTest) {
		// Detaching first keeps a restart from leaving two recorders on the screen.
		detach();
		DeviceScreenPanel screen = window.getSurface();
		// The listeners are copied into an array here, so listeners added later don't reach this
		// recording.
		recorder = new MouseRecorder(listeners.toArray(new RecordEventListener[0]), eventSink, window.getTitle(), false,
				false, screen.getDeviceModel(), window.getDevice(), false, instrumented, screen);
		// Mouse, motion and wheel input are all recorded; detach removes the same three.
		screen.addMouseListener(recorder);
		screen.addMouseMotionListener(recorder);
		screen.addMouseWheelListener(recorder);
	}

	@Override
	public void handleEvent(RecordedEvent event) {
		// Events arriving while no recording runs are dropped.
		if (recorder != null) {
			recorder.notifyListeners(event);
		}
	}

	/** Ends the recording; the next one is given its listeners again. */
	@Override
	public void kill() {
		detach();
		// A later start needs new listeners and a new event sink.
		listeners.clear();
		eventSink = null;
	}

	@Override
	public void setEventSink(ScreenRecorderThread eventSink) {
		this.eventSink = eventSink;
	}

	private void detach() {
		if (recorder != null) {
			// Uses the window's current screen view, the one start attached the recorder to.
			DeviceScreenPanel screen = window.getSurface();
			screen.removeMouseListener(recorder);
			screen.removeMouseMotionListener(recorder);
			screen.removeMouseWheelListener(recorder);
			recorder = null;
		}
	}
}
