/*
 * Modal dialog offered when the license check cannot connect, with three buttons. Quit forces the
 * application to exit. The proxy button turns off the proxy and reloads the license when that
 * changes the settings. Retry, or closing the window, just disposes the dialog so its caller can
 * resume.
 */
package com.torlelin.License;

import com.torlelin.licenseutil.LicenseManager3;
import com.torlelin.utils.Resources;
import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;

import imagestudio.BaseDialog;
import imagestudio.FileChooserFactory;
import imagestudio.ProxySettings;
import imagestudio.actions.QuitAction;
import imagestudio.app.controller.ApplicationController;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

public class NoConnectionDialog extends BaseDialog {

	JButton quitButton;
	JButton proxyButton;
	JLabel messageLabel;

	public NoConnectionDialog() {
		super(null, false);
		initComponents();
		buildLayout();
		bindListeners();
	}

	private void initComponents() {
		setTitle(Resources.getString("license.noConnection.title"));
		setModal(true);

		messageLabel = new JLabel(Resources.getString("license.noConnection.body"));
		quitButton = new JButton(Resources.getString("quit.Action.text"));
		proxyButton = new JButton(Resources.getString("license.proxyButton.text"));
		// retryButton is not declared in this class, so it comes from BaseDialog; only its label
		// is set here.
		retryButton.setText(Resources.getString("license.retryButton.text"));
	}

	private void buildLayout() {
		JPanel contentPane = (JPanel) getContentPane();
		contentPane.setBorder(dialogBorder);
		contentPane.setLayout(new BorderLayout());

		Component message = createMessagePanel();
		contentPane.add(message, BorderLayout.CENTER);


		// Proxy sits in the growing, left-aligned column 1 and retry in column 2. Column 3 is a
		// 4dlu gap and quit is in column 4, with both columns 36dlu wide.
		StringBuilder colSpecsBuilder =
				new StringBuilder("left:pref:g, 36dlu, 4dlu, 36dlu");
		StringBuilder rowSpecsBuilder =
				new StringBuilder("pref");

		FormLayout layout =
				new FormLayout(colSpecsBuilder.toString(),
						rowSpecsBuilder.toString());
		JPanel panel = new JPanel(layout);

		panel.setBorder(panelBorder);

		setMinimumSize(new Dimension(400, 150));
		panel.add(quitButton, 		CC.xy(4, 1));
		panel.add(retryButton, 		CC.xy(2, 1));
		panel.add(proxyButton, 		CC.xy(1, 1));

		contentPane.add(panel, BorderLayout.SOUTH);

		pack();
		setResizable(true);
		setLocationRelativeTo(ApplicationController.getInstance().getFrame());
	}


	private Component createMessagePanel() {
		StringBuilder colSpecsBuilder =
				new StringBuilder("default, 3*(default, $rgap), default:grow");
		StringBuilder rowSpecsBuilder =
				new StringBuilder("$pgap, 3*(default, $rgap), default, $rgap");

		FormLayout layout =
				new FormLayout(colSpecsBuilder.toString(),
						rowSpecsBuilder.toString());

		JPanel messagePanel = new JPanel(layout);
		messagePanel.setOpaque(false);

		JEditorPane editorPane = FileChooserFactory.createEditorPane();
		// Uses the same eight-column grid as the license message dialog, so the label lands in
		// growing column 8 on the first content row.
		messagePanel.add(messageLabel, CC.xy(8, 2));
		messagePanel.setBorder(BorderFactory.createLineBorder(Color.GRAY));
		messagePanel.setBackground(Color.WHITE);
		messagePanel.setOpaque(true);
		return messagePanel;
	}


	private void bindListeners() {
		// Closing the window disposes it, like retry, instead of quitting.
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		// Enter triggers retry.
		getRootPane().setDefaultButton(retryButton);

		final QuitAction quitAction = QuitAction.getInstance();
		quitButton.addActionListener(event -> {
			quitAction.setForceQuit(true);
			quitAction.perform(event);
		});

		proxyButton.addActionListener(event -> {
			ProxySettings proxySettings = ProxySettings.getInstance();
			// The proxy is disabled before apply, and the license reloads only if apply reports
			// that the settings changed.
			proxySettings.setProxyEnabled(false);
			proxySettings.apply(null);
			if(proxySettings.isChanged()) {
				LicenseManager3.getCurrentLicense().reloadLicense();
			}
		});
		retryButton.addActionListener(new DismissAction(this));
	}

}
