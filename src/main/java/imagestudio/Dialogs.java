package imagestudio;

import java.awt.Component;
import java.awt.KeyboardFocusManager;

import javax.swing.JOptionPane;

/**
 * Message boxes over the window the user works in.
 */
public class Dialogs {

	private static Component parent() {
		// The active window can be null; the message box then has no owner.
		return KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
	}

	public static void showInfo(String message) {
		showMessage(message, "Information");
	}

	public static void showMessage(String message) {
		showMessage(message, "Message");
	}

	public static void showMessage(String message, String title) {
		JOptionPane.showMessageDialog(parent(), message, title, JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * An instance method, unlike the rest, so it needs a Dialogs object.
	 */
	public void showError(String message, String title) {
		JOptionPane.showMessageDialog(parent(), message, title, JOptionPane.ERROR_MESSAGE);
	}

	/** Returns the chosen option: 0 for yes, 1 for no, 2 for cancel, -1 when closed. */
	public static int confirm(String message, String title, int optionType) {
		// optionType is one of JOptionPane's option types; YES_NO_OPTION has no cancel answer.
		return JOptionPane.showConfirmDialog(parent(), message, title, optionType);
	}
}
