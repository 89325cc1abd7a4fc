package imagestudio.app.ui.panels;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Components stacked from top to bottom.
 */
public class StackedPanel extends JPanel {

	public StackedPanel() {
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
	}

	public void addComponent(JComponent component) {
		// BoxLayout lines children up by alignmentX; mixed values would offset them, so all are
		// left.
		component.setAlignmentX(LEFT_ALIGNMENT);
		add(component);
		revalidate();
	}

	public void clearComponents() {
		removeAll();
		revalidate();
		repaint();
	}
}
