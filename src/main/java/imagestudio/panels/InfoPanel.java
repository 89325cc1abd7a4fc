package imagestudio.panels;

import imagestudio.PointerListener;

import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The strip under a device screen that shows the pointer's position, the colour under it and the
 * size being dragged.
 */
public class InfoPanel extends JPanel implements PointerListener {
	/**
	 * A space rather than empty text keeps the label's height before the first pointer event.
	 */
	private final JLabel label = new JLabel(" ");

	public InfoPanel() {
		super(new FlowLayout(FlowLayout.LEFT));
		add(label);
	}

	@Override
	public void onPointer(int x, int y, Dimension dragged, int rgb, boolean pressed, Dimension sourceSize) {
		StringBuilder sb = new StringBuilder();
		sb.append("X: ").append(x).append("  Y: ").append(y);
		// The mask drops alpha: 0xFF336699 shows as #336699.
		sb.append("  RGB: ").append(String.format("#%06X", rgb & 0xFFFFFF));
		// The dragged size is shown only while the button is held.
		if (pressed && dragged != null) {
			sb.append("  Size: ").append(dragged.width).append(" x ").append(dragged.height);
		}
		if (sourceSize != null) {
			sb.append("  Screen: ").append(sourceSize.width).append(" x ").append(sourceSize.height);
		}
		label.setText(sb.toString());
	}

	/** Repaints after the screen image changed. */
	public void refreshImage() {
		repaint();
	}
}
