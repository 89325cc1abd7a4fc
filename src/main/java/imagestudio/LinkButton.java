package imagestudio;

import java.awt.Color;
import java.awt.Cursor;

import javax.swing.JButton;

/**
 * A button drawn as a hyperlink.
 */
public class LinkButton extends JButton {

	public LinkButton() {
		setBorderPainted(false);
		setContentAreaFilled(false);
		setFocusPainted(false);
		setForeground(new Color(0x1A5FB4));
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	}

	@Override
	public void setText(String text) {
		// Null and text already in HTML pass unchanged, which avoids nesting HTML; other text is
		// underlined.
		super.setText(text == null || text.startsWith("<html>") ? text : "<html><u>" + text + "</u></html>");
	}
}
