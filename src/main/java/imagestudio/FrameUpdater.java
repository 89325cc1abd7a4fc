package imagestudio;

import java.awt.Component;

/**
 * Progress of a dump on a device window: the window's progress dialog, and a repaint of the window
 * when the task ends.
 */
public class FrameUpdater extends DialogParent {
	private final Component frame;

	public FrameUpdater(Component frame) {
		super(frame);
		this.frame = frame;
	}

	@Override
	public synchronized void dispose() {
		super.dispose();
		// Repainted after the dialog goes so the window no longer shows it.
		frame.repaint();
	}
}
