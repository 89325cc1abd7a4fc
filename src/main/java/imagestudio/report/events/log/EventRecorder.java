package imagestudio.report.events.log;

import com.torlelin.imagestudio.loglevel.LogLevel;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * The studio's event log: each event (time, level, message, screenshot file) is written to the log
 * and listed in the main window's event list.
 */
public class EventRecorder {
	private static final Logger _log = Logger.getLogger(EventRecorder.class);
	/**
	 * One model shared by every view, so all lists from createView show the same events.
	 */
	private static final DefaultListModel<String> events = new DefaultListModel<String>();

	public static void record(String message, String screenshot, LogLevel level) {
		// A new SimpleDateFormat on each call, since instances are not thread-safe and record may
		// run on any thread.
		String line = new SimpleDateFormat("HH:mm:ss").format(new Date()) + " [" + level + "] " + message
				+ (screenshot == null ? "" : " (" + screenshot + ")");
		_log.info(line);
		// The log is written at once, but the model changes only on the event thread, because the
		// lists listen to it.
		SwingUtilities.invokeLater(() -> events.addElement(line));
	}

	/** A list showing the events. */
	public static JList<String> createView() {
		return new JList<String>(events);
	}
}
