package com.torlelin.lcmt.completion;

import com.torlelin.lcmt.form.FieldAction;
import com.torlelin.lcmt.form.FieldValue;
import com.torlelin.lcmt.form.FormField;

import imagestudio.Dialogs;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.log4j.Logger;

/**
 * A tag container, consisting of a text box for accepting text input, and a list
 * of tag chips.
 * This panel also wraps a wrap layout, which is responsible for the actual accumulation
 * of tag components within it.
 */
public class TagPanel extends JPanel {
	private static final Logger log = Logger.getLogger(TagPanel.class);
	
	private final JTextField textField;
	private final FormField model;
	final Map<String, TagChip> tagComponents = new HashMap<>();
	
	/**
	 * 
	 * @param model a reference to the {@link FormField} model on which actions are performed when
	 * values are added or removed.
	 * @param value the current value for the field. Initially, selected values are shown, and then
	 * the editable text box is added after them.
	 */
	public TagPanel(FormField model, FieldValue value) {
		this.model = model;
		setLayout(new WrapLayout(FlowLayout.LEFT));
		textField = new JTextField();
		textField.setPreferredSize(new Dimension(150, textField.getPreferredSize().height));
		textField.setEnabled(model.isEnabled);
		// The text field is added first and stays the last child; tags are inserted in front of
		// it.
		add( textField);
		if (value.selectedKeys != null) {
			for (Object key : value.selectedKeys) {
				try {
					// A null key throws here; it is logged, and the rest of the keys are still
					// added.
					addTag(key.toString());
				} catch (Exception e) {
					log.warn("Cannot add tag: " + key, e);
				}
			}
		}
		new TagInputFilter(textField, model, new UnaddedTagPredicate(this), new TagAddHandler(this));

	}
	
	public synchronized void addTag(String t) {
		if (t.isEmpty()) {
			return;
		}
		if (tagComponents.containsKey(t)) {
			new Dialogs().showMessage("Tag already exists: " + t, "Aborted");
		} else {
			// The model is told before the chip is created, so a model exception leaves no chip
			// behind.
			model.valueChanged(FieldAction.ADD, FieldValue.ofString(t), textField);
				 
			tagComponents.put(t, new TagChip(this, t));
			// Inserting at count minus one keeps the text field at the end.
			add(tagComponents.get(t), getComponentCount() - 1);
			revalidate();
		}
	}

	/**
	 * Removing an unknown tag is only logged; the model is not told.
	 */
	public synchronized void removeTag(String t) {
		if (!tagComponents.containsKey(t)) {
			log.error("Tag does not exist: " + t);
		} else {
			model.valueChanged(FieldAction.REMOVE, FieldValue.ofString(t), textField);
			remove(tagComponents.remove(t));
			revalidate();
		}
		
	}}
