package imagestudio;

import com.torlelin.licenseutil.LicenseManager3;
import com.torlelin.licenseutil.LicenseProvider;

import imagestudio.actions.QuitAction;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Properties;
import java.util.TreeSet;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;

/**
 * The licence's status: the message, the licence's properties (when showDialog) and a button to
 * install another licence file. With showClose the dialog's button is Quit and closing it quits,
 * so the studio can't be used past it.
 */
public class LicenseStatusDialog extends BaseDialog {
	/**
	 * When true, every way of closing the dialog also quits the studio.
	 */
	private final boolean quitOnClose;

	public LicenseStatusDialog(Frame owner, boolean modal, Properties properties, String message,
			String secondaryMessage, boolean showDialog, boolean showClose) {
		super(owner, modal);
		this.quitOnClose = showClose;
		setTitle("License Status");
		JPanel content = new JPanel(new BorderLayout(0, 8));
		content.setBorder(dialogBorder);

		JPanel messages = new JPanel();
		messages.setLayout(new BoxLayout(messages, BoxLayout.Y_AXIS));
		JEditorPane messagePane = FileChooserFactory.createEditorPane();
		messagePane.setText(message);
		messages.add(messagePane);
		if (secondaryMessage != null && !secondaryMessage.isEmpty()) {
			messages.add(new JLabel(secondaryMessage));
		}
		content.add(messages, BorderLayout.NORTH);

		// The table appears only with showDialog and at least one property.
		if (showDialog && properties != null && !properties.isEmpty()) {
			DefaultTableModel model = new DefaultTableModel(new Object[] { "Property", "Value" }, 0);
			// The TreeSet sorts the keys; stringPropertyNames also includes defaults.
			for (String key : new TreeSet<String>(properties.stringPropertyNames())) {
				model.addRow(new Object[] { key, properties.getProperty(key) });
			}
			JTable table = new JTable(model);
			// Disabled so the values can't be selected or edited.
			table.setEnabled(false);
			JScrollPane scroll = new JScrollPane(table);
			scroll.setPreferredSize(new Dimension(420, 160));
			content.add(scroll, BorderLayout.CENTER);
		}

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.setBorder(panelBorder);
		JButton importButton = new JButton("Import License...");
		importButton.addActionListener(this::importLicense);
		buttons.add(importButton);
		JButton closeButton = new JButton(showClose ? "Quit" : "Close");
		closeButton.addActionListener(this::close);
		buttons.add(closeButton);
		content.add(buttons, BorderLayout.SOUTH);
		setContentPane(content);
		// Enter presses this button, which means Quit when showClose is set.
		getRootPane().setDefaultButton(closeButton);

		// The window's close box is routed through close() so it quits too in showClose mode.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				close(new ActionEvent(LicenseStatusDialog.this, ActionEvent.ACTION_PERFORMED, null));
			}
		});
		setMinimumSize(new Dimension(440, 180));
		pack();
		setLocationRelativeTo(owner);
	}

	private void close(ActionEvent e) {
		// Disposed before quitting; force-quit is set before perform.
		dispose();
		if (quitOnClose) {
			QuitAction.getInstance().setForceQuit(true);
			QuitAction.getInstance().perform(e);
		}
	}

	/** Hands the chosen licence file to the licence provider, which checks it on its next validation. */
	private void importLicense(ActionEvent e) {
		JFileChooser chooser = new JFileChooser();
		chooser.setFileFilter(new FileNameExtensionFilter("License files (*.lic)", "lic"));
		if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		File file = chooser.getSelectedFile();
		LicenseProvider license = LicenseManager3.getCurrentLicense();
		if (license == null) {
			new Dialogs().showError("No licence provider is running.", getTitle());
			return;
		}
		try {
			license.replaceLicense(file);
			// Disposing here skips close(), so an import never quits; the next validation decides
			// on the licence.
			dispose();
		} catch (Exception ex) {
			// On failure the dialog stays open so another file can be tried.
			new Dialogs().showError("Failed to import " + file + ": " + ex.getMessage(), getTitle());
		}
	}
}
