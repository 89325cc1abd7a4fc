package imagestudio.app.forms.widgets;

import imagestudio.LinkButton;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A tool's operation panel: a header (title and help link), the form's fields, and the operation
 * buttons. Collapsed, only the header shows.
 */
public class OperationPanel extends JPanel {
	private final JLabel titleLabel = new JLabel();
	private final JPanel header = new JPanel(new BorderLayout());
	private final JPanel fields = new JPanel();
	private final JPanel operations = new JPanel(new FlowLayout(FlowLayout.RIGHT));
	private LinkButton helpLink;

	public OperationPanel() {
		super(new BorderLayout());
		fields.setLayout(new BoxLayout(fields, BoxLayout.Y_AXIS));
		fields.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
		titleLabel.setFont(titleLabel.getFont().deriveFont(java.awt.Font.BOLD));
		add(header, BorderLayout.NORTH);
		add(fields, BorderLayout.CENTER);
		add(operations, BorderLayout.SOUTH);
	}

	public void setTitle(String title) {
		titleLabel.setText(title);
	}

	/**
	 * Each call makes a new link, replacing the earlier one; null text gives "Help". It shows only
	 * after layoutHeader.
	 */
	public void addHelpLink(String text, Icon icon, ActionListener listener) {
		helpLink = new LinkButton();
		helpLink.setText(text == null ? "Help" : text);
		helpLink.setIcon(icon);
		helpLink.addActionListener(listener);
	}

	/**
	 * Lays the title and help link out in the header and drops the operations of an earlier form spec;
	 * call after setTitle / addHelpLink, before addOperation.
	 */
	public void layoutHeader() {
		// Cleared first, so calling again for a new form spec does not add the title or link
		// twice.
		header.removeAll();
		// clear() leaves buttons in place; only this drops a previous spec's operations.
		operations.removeAll();
		header.add(titleLabel, BorderLayout.WEST);
		if (helpLink != null) {
			header.add(helpLink, BorderLayout.EAST);
		}
		header.revalidate();
	}

	public void addField(JComponent row) {
		fields.add(row);
	}

	public void addOperation(JButton button) {
		operations.add(button);
	}

	public void clear() {
		fields.removeAll();
		fields.revalidate();
		fields.repaint();
	}

	public void expand(boolean expanded) {
		// The header stays visible either way.
		fields.setVisible(expanded);
		operations.setVisible(expanded);
		revalidate();
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Only the operation buttons follow; the fields keep their own state.
		for (java.awt.Component c : operations.getComponents()) {
			c.setEnabled(enabled);
		}
	}
}
