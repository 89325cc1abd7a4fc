package imagestudio.app.controller;

import com.torlelin.utils.Reporter;

import imagestudio.MainFrame;
import imagestudio.StudioReportDelegate;

import java.awt.Component;

import javax.swing.SwingUtilities;

/**
 * Owns the studio's main window: the parent of every dialog. The window is created by create(),
 * which the start calls once the licence check has passed; until then getFrame() is null.
 */
public class ApplicationController {
	private static final ApplicationController instance = new ApplicationController();
	private MainFrame frame;

	public static ApplicationController getInstance() {
		return instance;
	}

	/** Creates and shows the main window on the event thread; from then on the reports for the user are shown to the user. */
	public synchronized MainFrame create() throws Exception {
		if (frame == null) {
			// Wraps the current delegate once; the null check stops a second create() from
			// wrapping it again.
			Reporter.setDelegate(new StudioReportDelegate(Reporter.getDelegate()));
			// A lambda cannot assign a local, so the array carries the frame out.
			MainFrame[] made = new MainFrame[1];
			Runnable r = () -> {
				made[0] = new MainFrame();
				made[0].setVisible(true);
			};
			// invokeAndWait throws when called on the event thread itself.
			if (SwingUtilities.isEventDispatchThread()) {
				r.run();
			} else {
				SwingUtilities.invokeAndWait(r);
			}
			frame = made[0];
		}
		return frame;
	}

	public MainFrame getFrame() {
		return frame;
	}

	/** The main window's content, for callers that need a component inside it. */
	public Component getView() {
		return frame == null ? null : frame.getMainPanel();
	}
}
