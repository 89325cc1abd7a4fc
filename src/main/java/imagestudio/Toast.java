package imagestudio;

import com.torlelin.image.ToastLength;

import java.awt.Color;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * A short message shown at the bottom of the active window, closed after its length.
 */
public class Toast {
	private final String message;
	private final ToastLength length;

	private Toast(String message, ToastLength length) {
		this.message = message;
		this.length = length;
	}

	public static Toast create(String message, ToastLength length) {
		return new Toast(message, length);
	}

	public void display() {
		SwingUtilities.invokeLater(() -> {
			Window owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
			JWindow window = new JWindow(owner);
			JLabel label = new JLabel(message);
			label.setOpaque(true);
			label.setBackground(new Color(50, 50, 50));
			label.setForeground(Color.WHITE);
			label.setBorder(BorderFactory.createEmptyBorder(8, 14, 8, 14));
			window.add(label);
			window.pack();
			// The toast is centered on the active window, or on the screen when no window is
			// showing, 40 pixels above the bottom edge. A 200-wide toast over a window at x 0 with
			// width 1000 goes at x 400.
			Rectangle r = owner != null && owner.isShowing() ? owner.getBounds()
					: window.getGraphicsConfiguration().getBounds();
			window.setLocation(r.x + (r.width - window.getWidth()) / 2, r.y + r.height - window.getHeight() - 40);
			window.setVisible(true);
			// A one-shot timer closes the window after the length, in milliseconds.
			Timer timer = new Timer((int) length.getLength(), e -> window.dispose());
			timer.setRepeats(false);
			timer.start();
		});
	}
}
