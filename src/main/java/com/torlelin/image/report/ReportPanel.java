package com.torlelin.image.report;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Content of the report dialog: the tool bar above the scrolled step table.
 */
@SuppressWarnings("serial")
public class ReportPanel extends JPanel {

	private final StepTable table = new StepTable();
	private final ReportToolBar toolBar = new ReportToolBar();
	/**
	 * Wrapping the table in a JScrollPane also shows its column header.
	 */
	private final JScrollPane scrollPane = new JScrollPane(table);

	public ReportPanel() {
		// The tool bar sits at the top; the table takes the rest of the space.
		super(new BorderLayout());
		add(toolBar, BorderLayout.NORTH);
		add(scrollPane, BorderLayout.CENTER);
	}

	public StepTable getTable() {
		return table;
	}

	public ReportToolBar getToolBar() {
		return toolBar;
	}

	public JScrollPane getScrollPane() {
		return scrollPane;
	}
}
