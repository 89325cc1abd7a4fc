package imagestudio;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.image.ToastLength;

import java.awt.Component;
import java.awt.Window;

import javax.swing.JLabel;
import javax.swing.JWindow;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class ToastTest {

	/**
	 * Returns the showing JWindow whose content pane directly holds a JLabel with exactly this
	 * text, or null while none does.
	 */
	private static JWindow showing(String text) {
		for (Window w : Window.getWindows()) {
			if (w instanceof JWindow && w.isShowing()) {
				for (Component c : ((JWindow) w).getContentPane().getComponents()) {
					if (c instanceof JLabel && text.equals(((JLabel) c).getText())) {
						return (JWindow) w;
					}
				}
			}
		}
		return null;
	}

	@Test
	@Timeout(20)
	void aToastShowsItsMessageAndClosesAfterItsLength() throws Exception {
		// Timing starts before display, so only a lower bound is checked. The 20 s timeout ends
		// both loops if the toast never shows or never closes.
		long start = System.currentTimeMillis();
		Toast.create("Pasting from clipboard to device...", ToastLength.LENGTH_SHORT).display();
		JWindow toast = null;
		while (toast == null) {
			Thread.sleep(50);
			toast = showing("Pasting from clipboard to device...");
		}
		while (toast.isShowing()) {
			Thread.sleep(50);
		}
		long shown = System.currentTimeMillis() - start;
		assertTrue(shown >= ToastLength.LENGTH_SHORT.getLength(), "closed after " + shown + " ms");
	}
}
