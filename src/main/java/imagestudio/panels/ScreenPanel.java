package imagestudio.panels;

import com.torlelin.recorder.MouseRecorder;

/**
 * A device screen that records the mouse actions done on it.
 */
public interface ScreenPanel {

	/**
	 * The recorder of the screen's current recording.
	 */
	MouseRecorder getRecorder();
}
