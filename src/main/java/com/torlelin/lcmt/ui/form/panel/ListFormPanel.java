/*
 * A form panel that keeps the field rows in an inner items panel at its centre and, if the
 * container supplies form actions, a button bar below them. Unlike BaseFormPanel it adds itself at
 * the container's own constraint without clearing what the container already holds. Each button
 * runs its action through an OperationListener.
 */
package com.torlelin.lcmt.ui.form.panel;

import com.torlelin.lcmt.completion.FieldPanel;
import com.torlelin.lcmt.form.FieldValue;
import com.torlelin.lcmt.form.FormAction;
import com.torlelin.lcmt.form.FormField;
import com.torlelin.lcmt.ui.form.dialog.LoadingDialog;

import imagestudio.app.layout.LabeledRow;

import java.awt.BorderLayout;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;

import org.apache.commons.lang3.ArrayUtils;

public class ListFormPanel extends BaseFormPanel {
	/**
	 * Holds only the field rows, so they can be rebuilt without touching the button bar.
	 */
	private JPanel itemsPanel = new JPanel();

	public ListFormPanel() {
		// Replaces the BoxLayout set by the superclass constructor.
		setLayout(new BorderLayout());
		itemsPanel.setLayout(new BoxLayout(itemsPanel, BoxLayout.Y_AXIS));
		add(itemsPanel, BorderLayout.CENTER);
	}

	@Override
	public void setFormSpec(final Object event) {
		FormContainerPanel containerPanel = (FormContainerPanel) event;
		if (ArrayUtils.isNotEmpty(containerPanel.getFormOperations())) {
			JPanel buttons = LoadingDialog.createButtonPanel();
			 for (FormAction operation : containerPanel.getFormOperations()) {
				JButton button = new JButton(operation.title);
				button.addActionListener(new OperationListener(this, operation));
				buttons.add(button);
			 }
			 add(buttons, BorderLayout.SOUTH);
		}
		containerPanel.getContainer().add(this, containerPanel.getConstraint());
		containerPanel.getContainer().revalidate();
	}

	@Override
	public void onFieldIndex(String indicationText, int fieldIndex) {}

	@Override
	public void onValuesChanged(LinkedHashMap<FormField, FieldValue> values) {
		// Only the rows are cleared, so the buttons stay; null disables just the items panel.
		itemsPanel.removeAll();
		if (values != null) {
			for (Map.Entry<FormField, FieldValue> entry : values.entrySet()) 
				itemsPanel.add(LabeledRow.of(entry.getKey().fieldName, FieldPanel.create(entry.getKey(), entry.getValue())));
		}
		itemsPanel.setEnabled(values != null);
		itemsPanel.revalidate();
	}
}
