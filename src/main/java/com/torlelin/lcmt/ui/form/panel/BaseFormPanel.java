/*
 * A vertical panel of labelled field editors that installs itself in a FormContainerPanel's
 * container. setFormSpec clears that container and adds this panel. Each onValuesChanged rebuilds
 * one labelled row per field, in the map's order.
 */
package com.torlelin.lcmt.ui.form.panel;

import com.torlelin.lcmt.completion.FieldPanel;
import com.torlelin.lcmt.form.FieldValue;
import com.torlelin.lcmt.form.FormField;
import com.torlelin.lcmt.formevents.FormEventListener;

import imagestudio.app.layout.LabeledRow;

import java.awt.BorderLayout;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

public class BaseFormPanel extends JPanel implements FormEventListener {
	public BaseFormPanel() {
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
	}

	@Override
	public void setFormSpec(final Object event) {
		FormContainerPanel containerPanel = (FormContainerPanel) event;
		// Everything the container held before is removed, so only this panel is left in it.
		containerPanel.getContainer().removeAll();
		containerPanel.getContainer().add(this, BorderLayout.CENTER);
		containerPanel.getContainer().revalidate();
	}

	@Override
	public void onFieldIndex(String indicationText, int fieldIndex) {}

	@Override
	public void onValuesChanged(LinkedHashMap<FormField, FieldValue> values) {
		removeAll();
		// null leaves the panel empty and disabled; an empty map leaves it empty but enabled.
		if (values != null) {
			for (Map.Entry<FormField, FieldValue> entry : values.entrySet()) 
				add(LabeledRow.of(entry.getKey().fieldName, FieldPanel.create(entry.getKey(), entry.getValue())));
		}
		setEnabled(values != null);
		revalidate();
	}

}
