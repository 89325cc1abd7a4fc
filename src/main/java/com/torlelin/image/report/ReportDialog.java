/*
 * Resizable dialog titled Report that holds a ReportPanel as its content pane and exposes it
 * through getContentPanel.
 */
package com.torlelin.image.report;

import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.JDialog;

@SuppressWarnings("serial")
public class ReportDialog extends JDialog {

    private final int minWidth = 180;
    private final int width = 440;
    private final int DEFAULT_HEIGHT = 500;
    ReportPanel contentPanel;

    public ReportPanel getContentPanel() {
        return contentPanel;
    }

    public ReportDialog(Frame frame) {
        super(frame, "Report");
        // Hiding rather than disposing keeps the dialog and its panel for reuse when it is shown
        // again.
        setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
        setSize(width, DEFAULT_HEIGHT);
        setResizable(true);
        this.contentPanel = new ReportPanel();
        setContentPane(this.contentPanel);
        // The minimum size is 440 wide by 180 high, so from its starting size of 440 by 500 the
        // dialog can shrink only in height.
        setMinimumSize(new Dimension(width, minWidth));
        this.addWindowListener(new CloseButtonWindowListener(this));
    }
}
