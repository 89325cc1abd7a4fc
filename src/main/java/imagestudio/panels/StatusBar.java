package imagestudio.panels;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.JLabel;

/**
 * A device window's status line: the states the window is in (such as "In Object Spy"), latest last.
 */
public class StatusBar extends JLabel {
	/**
	 * A status added twice appears once; statuses keep the order they were first added.
	 */
	private final Set<String> states = new LinkedHashSet<>();
	private String message = "";

	public void addStatus(String status) {
		states.add(status);
		update();
	}

	public void removeStatus(String status) {
		states.remove(status);
		update();
	}

	/** The window's message (such as the command running on the device), shown after the states. */
	public void setMessage(String message) {
		this.message = message == null ? "" : message;
		update();
	}

	private void update() {
		// The separator is added only when both sides have text: states "In Object Spy",
		// "Recording" and message "tap" give "In Object Spy | Recording | tap".
		setText(String.join(" | ", states) + (states.isEmpty() || message.isEmpty() ? "" : " | ") + message);
	}
}
