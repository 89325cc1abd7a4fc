/*
 * Text pane that draws a prompt over itself while its hint flag is on. The constructor turns the
 * flag on, and a PromptDocumentListener and a FocusHandler then drive it. paintComponent paints
 * the normal content first; when the flag is on, it then draws the prompt in the hint font and
 * colour at the top-left inset.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.utils.Resources;

import imagestudio.BaseDialog;
import imagestudio.lnf.RenderingSettings;
import imagestudio.lnf.ThemeColors;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.BorderFactory;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.plaf.ComponentUI;

/**
 * Filter Text Field with prompt
 */
class PromptTextField extends BracketTextPane {

    private String prompt = Resources.getString("filterTextField.prompt");
    private final Font promptFont = UIManager.getFont("TextField.font");
    private final Color promptColor = ThemeColors.getInstance().getHintColor();
    private boolean hintVisible;
    final PropertiesDialog dialog;

    PromptTextField(PropertiesDialog dialog) {
        super();
        this.dialog = dialog;
        // The prompt is drawn at the insets, so this padding also positions the hint text.
        this.setBorder(new CompoundBorder(BaseDialog.defaultBorder, BorderFactory.createEmptyBorder(2, 4, 2, 2)));

        this.setHintVisible(true);

        this.addFocusListener(new FocusHandler(this));
        this.getDocument().addDocumentListener(new PromptDocumentListener(this));
    }

    @Override
    public boolean getScrollableTracksViewportWidth() {
        Component parent = this.getParent();
        ComponentUI ui = getUI();

        // The pane wraps to the viewport only while its preferred width fits its parent. A
        // preferred width of 300 in a 250-wide parent returns false, and the content then scrolls
        // sideways. With no parent it returns true.
        return parent == null || ui.getPreferredSize(this).width <= parent.getSize().width;
    }

    /**
     * is hint text visible
     *
     * @return hint text visible
     */
    boolean isHintVisible() {
        return hintVisible;
    }

    /**
     * turn the hint on/off
     *
     * @param isVisible hint visible
     */
    void setHintVisible(boolean isVisible) {
        this.hintVisible = isVisible;
        /*
         * Since repaint merges repaint-requests on the event queue, its safe
		 * to call it directly
		 */
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;

        if (isHintVisible()) {
            // The assert is checked only when assertions are enabled.
            assert !hasText(getText());
            super.paintComponent(g2);
            paintPrompt(g2);
        } else {
            super.paintComponent(g);
        }
    }

    private void paintPrompt(Graphics2D g2) {
        Font origFont = g2.getFont();
        Color origColor = g2.getColor();

        g2.setFont(promptFont);
        g2.setColor(promptColor);

        FontMetrics fm = g2.getFontMetrics(promptFont);
        int x = getInsets().left;
        // The baseline is one ascent below the top inset, so the top of the prompt sits at the
        // inset.
        int y = fm.getAscent() + getInsets().top;

        if (null != RenderingSettings.renderingHints) {
            g2.addRenderingHints(RenderingSettings.renderingHints);
        }

        g2.drawString(prompt, x, y);

        // The font and colour are restored because the same Graphics is used for later painting.
        g2.setFont(origFont);
        g2.setColor(origColor);
    }

    final boolean hasText(String text) {
        return (null != text && !text.isEmpty());
    }
}
