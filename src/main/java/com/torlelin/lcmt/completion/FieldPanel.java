/*
 * Builds one form row for a field configuration: a name label, a red asterisk when the field is
 * required, an editor chosen by field type and sized by the configured height and width, and an
 * optional grey note under the editor. Editors are wired to listeners that report user changes to
 * the same configuration through background tasks. JTextField-based editors also get completion
 * through TagInputFilter, and every text editor gets a TextFieldVerifier. A null starting value is
 * treated as empty.
 */
package com.torlelin.lcmt.completion;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.LayoutManager;
import java.awt.Window;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.text.JTextComponent;

import org.apache.log4j.Logger;

import com.torlelin.lcmt.form.FieldSize;
import com.torlelin.lcmt.form.FieldType;
import com.torlelin.lcmt.form.FieldValue;
import com.torlelin.lcmt.form.FormField;

public class FieldPanel extends JPanel {
	static final Logger log = Logger.getLogger(FieldPanel.class);
	/**
	 * The widget built for the field type; for both list types it is the enclosing scroll pane
	 * rather than the list.
	 */
	public JComponent editor;

	public static FieldPanel create(FormField config, FieldValue value) {
		return new FieldPanel(config, value, createLayout());
	}

	public static FieldPanel create(FormField config, FieldValue value,
			LayoutManager layout) {
		return new FieldPanel(config, value, layout);
	}

	private FieldPanel(final FormField config, FieldValue value,
			LayoutManager layout) {
		super(layout);

		if (value == null) {
			value = FieldValue.empty();
		}

		CellConstraints cc = new CellConstraints();
		setBorder(BorderFactory.createEmptyBorder(10, 0, 5, 5));
		setBackground(Color.WHITE);

		// Lines of text for multi-line editors: MEDIUM gives 3, LARGE 8, EXTRA_LARGE 10, and any
		// other height 1.
		int rowHeight = 1;
		switch (config.height) {
		case MEDIUM:
			rowHeight = 3;
			break;
		case LARGE:
			rowHeight = 8;
			break;
		case EXTRA_LARGE:
			rowHeight = 10;
			break;
		default:
			rowHeight = 1;
			break;
		}

		final int rowCount = rowHeight;

		// A checkbox shows its name in its own text, so it gets no separate label.
		if (config.type != FieldType.CHECKBOX)
			add(new JLabel(config.fieldName), cc.xy(1, 1));
		if (config.isRequired) {
			JLabel label = new JLabel("*");
			label.setForeground(Color.RED);
			add(label, cc.xy(2, 1));
		}

		JTextComponent comp = null;

		switch (config.type) {
		case SEPERATOR:
			editor = new JSeparator(SwingConstants.HORIZONTAL);
			break;
		case TAGS:
			editor = new TagPanel(config, value);
			break;
		case STRING:
			// Only SMALL height gives a one-line field, using the hint variant when a hint is set.
			// Other heights give a text area at least rowCount lines tall that borrows a text
			// field's border.
			if (config.height == FieldSize.SMALL) {
				if (config.hint == null) {
					editor = comp = new JTextField();
				} else {
					editor = comp = new HintTextField(this, config.hint);
				}
			} else {
				editor = comp = new RowLimitedTextArea(this, rowCount);
				editor.setBorder(new JTextField().getBorder());
				comp.setEditable(config.isEnabled);
			}
			break;
		case PASSWORD:
			if (config.hint == null) {
				editor = comp = new JPasswordField();
			} else {
				editor = comp = new HintPasswordField(this, config.hint);
			}
			break;
		case MULTI_SELECTION:
			final PreselectedMultiList list = new PreselectedMultiList(
					config.options, value);
			list.addListSelectionListener(new MultiSelectionListener(this,
					config));
			list.setVisibleRowCount(8);
			editor = new JScrollPane(list);
			editor.setBorder(new JTextField().getBorder());
			editor.setEnabled(config.isEnabled);
			break;
		case SINGLE_SELECTION:
			// Heights at or after LARGE in the enum's order show a scrolling list; smaller heights
			// use a combo box.
			if (config.height.compareTo(FieldSize.LARGE) >= 0) {
				PreselectedIndexList indexList = new PreselectedIndexList(
						config.options, value);
				editor = indexList;
				indexList.addListSelectionListener(new SingleSelectionListener(
						this, config));
				indexList.setVisibleRowCount(8);
				// The editor is replaced by the scroll pane that wraps the list, so the list is
				// reached only through it.
				editor = new JScrollPane(indexList);
				editor.setBorder(new JTextField().getBorder());
				editor.setEnabled(config.isEnabled);
			} else {
				PreselectedComboBox combo = new PreselectedComboBox(
						config.options, value, config.hint);
				editor = combo;
				combo.addItemListener(new ComboItemListener(this, config, combo));
				editor.setEnabled(config.isEnabled);
			}
			break;
		case NUMBER:
			DecimalFormat df = (DecimalFormat) NumberFormat
					.getNumberInstance(Locale.getDefault());
			df.setGroupingUsed(false);

			editor = comp = new JFormattedTextField();
			break;
		case ATTACHMENTS:
			// The field id is passed only when it is a String; otherwise the panel gets null.
			FileDropPanel attachments = new FileDropPanel(value, config.hint,
					config.fieldId instanceof String ? (String) config.fieldId
							: null);
			editor = attachments;
			attachments.addListener(new AttachmentListener(this, config,
					attachments));
			break;
		case CHECKBOX:
			JCheckBox box = new JCheckBox(config.fieldName);
			box.addItemListener(new CheckboxStateListener(this, config));
			box.setEnabled(config.isEnabled);

			// A null boolean leaves the box unselected.
			if (value.boolValue != null)
				box.setSelected(value.boolValue);
			box.setToolTipText(config.hint);

			editor = box;
			break;
		}

		// comp is set only by the STRING, PASSWORD and NUMBER branches. Those editors get the
		// enabled state and the starting text, with null text shown as "".
		if (comp != null) {
			comp.setEnabled(config.isEnabled);
			comp.setText(value.string == null ? "" : value.string);

			JTextComponent tfield = comp;
			// JPasswordField and JFormattedTextField extend JTextField and pass this check, while
			// a JTextArea does not, so multi-line fields get no completion.
			if (tfield instanceof JTextField) {
				new TagInputFilter((JTextField) comp, config,
						new AcceptAllPredicate(this),
						new AutocompleteSelectionHandler(this));
			}

			comp.setInputVerifier(new TextFieldVerifier(this, config));
		}

		// The editor spans w columns starting at column 4; for example, MEDIUM covers columns 4
		// and 5.
		int w = 1;
		switch (config.width) {
		case SMALL:
			w = 1;
			break;
		case MEDIUM:
			w = 2;
			break;
		case LARGE:
			w = 3;
			break;
		case EXTRA_LARGE:
			w = 4;
			break;
		}

		// Non-opaque so that the panel's white background shows through the editor.
		editor.setOpaque(false);
		add(editor, cc.xyw(4, 1, w));

		// The default value is shown only as a grey 11 pt note on row 2 across columns 4 to 7, not
		// as editor content.
		if (config.defaultValue != null) {
			JLabel label = new JLabel(config.defaultValue);
			label.setForeground(Color.GRAY);
			Font font = label.getFont();
			label.setFont(font.deriveFont(11f));
			add(label, cc.xyw(4, 2, 4));
		}
	}

	private static FormLayout createLayout() {
		// Columns: right-aligned label, centred marker, spacer, four editor columns of which only
		// the 100dlu one grows, a spacer, and a final 30px column. Row 1 holds the label and
		// editor, row 2 the note.
		FormLayout layout = new FormLayout(
				"right:80dlu,"
						+ "    center:10px,"
						+ "     10px,"
						+ "   fill:50dlu,"
						+ "      fill:100dlu:grow," + "    fill:150dlu,"
						+ "     fill:50dlu," + "     10px,"
						+ "   center:30px", "top:pref:grow,"
						+ "        pref:grow");
		return layout;
	}

	/**
	 * Walks up the parent chain to the first Window; a component with no window ancestor yields
	 * the option pane's shared root frame.
	 */
	public static Window findWindow(Component component) {
		if (component == null) {
			return JOptionPane.getRootFrame();
		}
		if (component instanceof Window) {
			return (Window) component;
		}
		return findWindow(component.getParent());
	}
}
