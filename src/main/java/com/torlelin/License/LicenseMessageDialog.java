/*
 * Shows license messages one at a time in a modal dialog and queues later ones behind the dialog
 * on screen. showLicense is the entry point: it strips an optional size prefix from the HTML,
 * builds a dialog, then either shows it or adds it to pendingDialogs. CloseButtonListener later
 * disposes the current dialog and shows the next one from the queue. A dialog built with
 * exitOnClose swaps that close path for a forced quit, both on its button and on window closing. A
 * separate static helper opens the cloud server properties dialog and registers the entered
 * server.
 */
package com.torlelin.License;

import com.torlelin.image.agent.cloud2.CloudServerConfigStore;
import com.torlelin.image.agent.cloud2.CloudServerManager;
import com.torlelin.imagestudio.ServerConfig;
import com.torlelin.utils.Resources;
import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;

import imagestudio.CloudServerPropertiesDialog;
import imagestudio.BaseDialog;
import imagestudio.FileChooserFactory;
import imagestudio.actions.QuitAction;
import imagestudio.app.controller.ApplicationController;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JPanel;

public class LicenseMessageDialog extends BaseDialog {

	/**
	 * The dialog on screen, or null when none is; CloseButtonListener reads and resets it.
	 */
	static LicenseMessageDialog currentDialog = null;
	static Queue<LicenseMessageDialog> pendingDialogs = new LinkedBlockingQueue<LicenseMessageDialog>();

	private static CloudServerPropertiesDialog cloudServerDialog = null;

	private JButton closeButton;
	private boolean exitOnClose;
	private String html;

	public static void showLicense(String html, boolean exitOnClose) {
		int w = -1;
		int h = -1;
		if (html != null) {
			// optional "width;height:" prefix sets a fixed dialog size
			Pattern p = Pattern.compile("^(\\d+)\\;(\\d+)\\:");
			Matcher m = p.matcher(html);
			if(m.find()) {
				try {
					w = Integer.parseInt(m.group(1));
					h = Integer.parseInt(m.group(2));
					html = html.substring(m.end(2) + 1);
				} catch(Exception ex) { }
			}
		}

		LicenseMessageDialog lmd = new LicenseMessageDialog(html, exitOnClose);
		if(w > 0 && h > 0) {
			lmd.setSize(w, h);
			lmd.setResizable(false);
		}

		// While an exit-on-close dialog is up, every new message is dropped. Otherwise a non-exit
		// message identical to the one on screen is dropped, and anything else waits in the queue.
		if(currentDialog != null) {
			if(currentDialog.exitOnClose) {
				return; // Already handling exiting due to license
			}

			if (!exitOnClose && html.equals(currentDialog.html)) {
				return; // same message is already showing
			}
			pendingDialogs.add(lmd);
		} else {
			// currentDialog is set before setVisible, which blocks for a modal dialog, so calls
			// made while it is open see it and queue.
			currentDialog = lmd;
			currentDialog.setVisible(true);
		}
	}

	public LicenseMessageDialog(String html, boolean exitOnClose) {
		super(null, false);
		this.html = html;
		this.exitOnClose = exitOnClose;
		initComponents();
		buildLayout();
		bindListeners();
	}

	private void initComponents() {
		setTitle(Resources.getString("license.Community.title"));
		setModal(true);

		closeButton = new JButton(exitOnClose ? Resources.getString("quit.Action.text") : Resources.getString("close.Action.text"));
	}

	private void buildLayout() {
		JPanel contentPane = (JPanel) getContentPane();
		contentPane.setBorder(dialogBorder);
		contentPane.setLayout(new BorderLayout());

		Component message = createMessagePanel();
		contentPane.add(message, BorderLayout.CENTER);

		StringBuilder colSpecsBuilder = new StringBuilder(
				"$glue, $button");
		StringBuilder rowSpecsBuilder = new StringBuilder(
				"pref");

		FormLayout layout = new FormLayout(colSpecsBuilder.toString(),
				rowSpecsBuilder.toString());
		JPanel panel = new JPanel(layout);

		panel.setBorder(panelBorder);

		setMinimumSize(new Dimension(400, 150));
		panel.add(closeButton, CC.xy(2, 1));

		contentPane.add(panel, BorderLayout.SOUTH);

		pack();
		setResizable(true);
		setLocationRelativeTo(ApplicationController.getInstance().getFrame());
	}

	/**
	 * The column spec expands to 8 columns, with column 8 growing, and the row spec to 9 rows with
	 * a gap at row 1. So CC.xy(8, 2) puts the editor in the growing column on the first content
	 * row.
	 */
	private Component createMessagePanel() {
		StringBuilder colSpecsBuilder = new StringBuilder(
				"default, 3*(default, $rgap), default:grow");
		StringBuilder rowSpecsBuilder = new StringBuilder(
				"$pgap, 3*(default, $rgap), default, $rgap");

		FormLayout layout = new FormLayout(colSpecsBuilder.toString(),
				rowSpecsBuilder.toString());

		JPanel messagePanel = new JPanel(layout);
		messagePanel.setOpaque(false);

		JEditorPane editorPane = FileChooserFactory.createEditorPane();
		editorPane.setText(html);
		messagePanel.add(editorPane, CC.xy(8, 2));
		messagePanel.setBorder(BorderFactory.createLineBorder(Color.GRAY));
		messagePanel.setBackground(Color.WHITE);
		messagePanel.setOpaque(true);

		return messagePanel;
	}

	private void bindListeners() {
		getRootPane().setDefaultButton(closeButton);

		if (exitOnClose) {
			addWindowListener(new DialogWindowCloseListener(this));
			closeButton.addActionListener(event -> {
				QuitAction.getInstance().setForceQuit(true);
				QuitAction.getInstance().perform(event);
			});
		} else {
			closeButton.addActionListener(new CloseButtonListener(this));
		}
	}

	/**
	 * Shows the cloud server properties dialog and applies the entered configuration
	 */
	public static void showCloudServerPropertiesDialog() {
		CloudServerConfigStore store = new CloudServerConfigStore();
		ServerConfig config = store.getConfiguration();
		if (config == null) {
			config = store.getAvailableConfiguration();
		}
		// cloudServerDialog is non-null only while the modal dialog is open, so a second call
		// during that time returns without opening another.
		if(cloudServerDialog != null) {
			return;
		}
		cloudServerDialog = new CloudServerPropertiesDialog(config, null, true);
		CloudServerPropertiesDialog dialog = cloudServerDialog;
		dialog.setVisible(true);
		cloudServerDialog = null;
		if(!dialog.isCancelled()) {
			ServerConfig newConfig = new ServerConfig();
			dialog.fillConfig(newConfig);
			try {
				CloudServerManager.getInstance().addServer(newConfig);
			} catch(Exception ex) {
			}
		}
	}
}
