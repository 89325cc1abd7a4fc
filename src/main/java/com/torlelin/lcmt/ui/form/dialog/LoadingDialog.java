/*
 * A busy indicator that shows a form in a dialog owned by the application frame. setFormSpec
 * builds the dialog with one button per form action, raises a Loading overlay and opens it.
 * onValuesChanged then puts a scrollable column of field panels in the centre, and setContent
 * hides the overlay again. onFieldIndex raises the overlay with a given message, and terminate
 * disposes the dialog. GlassPane reads the opacity and message, and the button listeners call back
 * into this object.
 */
package com.torlelin.lcmt.ui.form.dialog;

import com.torlelin.lcmt.completion.FieldPanel;
import com.torlelin.lcmt.form.FieldValue;
import com.torlelin.lcmt.form.FormAction;
import com.torlelin.lcmt.form.FormField;

import imagestudio.app.controller.ApplicationController;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.Container;
import java.awt.FlowLayout;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class LoadingDialog extends BusyIndicator {
	private JDialog dialog;
	private JComponent content;
	/**
	 * Read by GlassPane on each paint; 0.75 lets a quarter of the content show through the tint.
	 */
	volatile float opacity = 0.75f;
	/**
	 * Set when the overlay is raised and cleared when new content replaces it.
	 */
	private AtomicBoolean busy = new AtomicBoolean(false);
	String message = "Loading...";
	
	private JDialog buildDialog(JComponent initialContent, FormSpec formSpec) {
		// A dialog that is still showing is reused as it is, so a new form spec meanwhile keeps
		// the old title and buttons.
		if (dialog == null || !dialog.isShowing()) {
			dialog = new JDialog(ApplicationController.getInstance().getFrame());
			dialog.setTitle(formSpec.getFormTitle());
			Container content = dialog.getContentPane();
			content.setLayout(new BorderLayout());
			JPanel buttons = createButtonPanel();
			content.setBackground(Color.WHITE);
			
			for (FormAction operation : formSpec.getFormOperations()) {
				JButton button = new JButton(operation.title);
				button.addActionListener(new ButtonClickListener(this, operation));
				buttons.add(button);
			}
			
			// setContent uses the dialog field, which already holds the new dialog at this point.
			if (initialContent != null)
				setContent(initialContent);
			content.add(buttons, BorderLayout.SOUTH);
			dialog.setPreferredSize(formSpec.getFormSize());
			dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			GlassPane glass = new GlassPane(this, new BorderLayout());
			// The glass pane starts hidden until onFieldIndex shows it.
			dialog.setGlassPane(glass);
		}
		return dialog;
	}

	// Shows the glass pane with the given message over the dialog.
	@Override
	public void onFieldIndex(String indicationText, int fieldIndex) {
		message  = indicationText;
		// Throws NullPointerException if called before setFormSpec has created the dialog.
		dialog.getGlassPane().setVisible(true);
		busy.set(true);
	}

	private void setContent(JComponent content) {
		busy.set(false);
		dialog.getGlassPane().setVisible(false);
		// The previous content is removed first, so repeated value updates do not stack panels.
		if (this.content != null)
			dialog.remove(this.content);
		this.content = content;
		dialog.add(content, BorderLayout.CENTER);
		dialog.getContentPane().revalidate();
	}
	
	/**
	 * Also used by ListFormPanel; right-to-left orientation puts the first button added at the far
	 * right.
	 */
	public static JPanel createButtonPanel() {
		final JPanel buttons = new JPanel();
		final FlowLayout flowLayout = new FlowLayout(FlowLayout.RIGHT);
		buttons.setLayout(flowLayout);
		buttons.setBackground(new Color(246, 246, 246));
		buttons.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
		buttons.setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
		return buttons;
	}

	@Override
	public void onValuesChanged(LinkedHashMap<FormField, FieldValue> values) {
		onFieldIndex("Loading...", -1);
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		for (Map.Entry<FormField, FieldValue> entry : values.entrySet())
			panel.add(FieldPanel.create(entry.getKey(), entry.getValue()));
		JScrollPane scrollPane =  new JScrollPane(panel);
		// Scrolls 16 pixels per step rather than the scroll bar's default of 1.
		scrollPane.getVerticalScrollBar().setUnitIncrement(16);
		scrollPane.setViewportView(panel);
		setContent(scrollPane);
	}

	@Override
	public void setFormSpec(final Object event) {
		dialog = buildDialog(null, (FormSpec) event);
		onFieldIndex("Loading...", -1);
		// pack applies the preferred size from the form spec before the dialog is centred on the
		// frame.
		dialog.pack();
		dialog.setLocationRelativeTo(ApplicationController.getInstance().getFrame());
		dialog.setVisible(true);
	}

	@Override
	public void terminate() {
		// Throws if called before setFormSpec has built the dialog.
		dialog.dispose();
	}

}
