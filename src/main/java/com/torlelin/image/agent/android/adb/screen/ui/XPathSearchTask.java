/*
 * Runs the dialog's current search and shows the outcome. The search text becomes an XPath
 * according to the filter type, is limited to top nodes unless hidden nodes are shown, and is
 * looked up in propertiesMap before ElementFinder is called. Hits are flagged in the dump tree and
 * the XPath field is colored black or red. Failures are cached under the same key, so repeating a
 * bad query rethrows the stored exception instead of searching again.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.application.StudioConfig;
import com.torlelin.device.dump.DumpNode;
import com.torlelin.dumptree.DumpTreeNode;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.locator.ElementFinder;
import com.torlelin.imagestudio.model.XPathUtils;

import java.awt.Color;
import java.util.Objects;

import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

class XPathSearchTask implements Runnable {
    final String xpath;
    /**
     * Number of characters, from the start of the XPath field, that setTextColor recolors.
     */
    final int length;
    final PropertiesDialog dialog;

    XPathSearchTask(final PropertiesDialog dialog, final String xpath, final int length) {
        this.dialog = dialog;
        this.xpath = xpath;
        this.length = length;
    }

    @Override
    public void run() {
        String xPathString = this.xpath;
        try {
            switch ((SearchFilterType)this.dialog.elementTypeCombo.getSelectedItem()) {
                case Regex: {
                    // Regex and Text searches match any element that has any attribute matching or
                    // containing the input; the input is first passed through
                    // generateConcatForXPath before being embedded.
                    xPathString = "//*[@*[cmd:matches(.," + XPathUtils.generateConcatForXPath(xPathString) + ")]]";
                    break;
                }
                case Text: {
                    xPathString = "//*[@*[contains(.," + XPathUtils.generateConcatForXPath(xPathString) + ")]]";
                    break;
                }
            }
            // Only non-wrapping filter types can reach here with empty text, which then searches
            // all elements.
            if (xPathString == null || xPathString.isEmpty()) {
                xPathString = "//*";
            }
            // Without Show Hidden, "//Button" becomes "//Button/self::*[@top='true']", keeping
            // only nodes whose top attribute is 'true'; a path ending in "/" is left alone.
            if (!this.dialog.showHidden.isSelected() && !xPathString.endsWith("/")) {
                xPathString += "/self::*[@top='true']";
            }
            // The cache key is the final XPath, so the same text under another filter type or Show
            // Hidden setting gets its own entry.
            final Object value = this.dialog.propertiesMap.get(xPathString);
            if (value == null) {
                this.dialog.searchResults = ElementFinder.getInstance().findArray(xPathString, this.dialog.dumpProvider.getRoot(), false, StudioConfig.automationMode == false);
                this.dialog.propertiesMap.put(xPathString, this.dialog.searchResults);
            }
            else if (value instanceof DumpNode[]) {
                this.dialog.searchResults = (DumpNode[])value;
            }
            else if (value instanceof Exception) {
                this.dialog.searchResults = null;
                // A cached exception is rethrown so that it follows the same handling as a fresh
                // failure, including being stored again.
                throw (Exception)value;
            }
            // Flags are reset across the whole tree before the result is applied, so hits from an
            // earlier search do not stay marked.
            DumpTreeNode.setFlaggedTree(this.dialog.dumpProvider.getRoot(), false);
            // A null array, or one whose first entry is null, counts as a failed search and is
            // shown in red; an empty array counts as success and is shown in black.
            if (this.dialog.searchResults == null || (this.dialog.searchResults.length > 0 && this.dialog.searchResults[0] == null)) {
                this.setTextColor(Color.RED);
                this.dialog.statusLabel.setText(" ");
            }
            else {
                DumpTreeNode.setFlaggedTree(this.dialog.dumpProvider.getRoot(), true);
                // Each hit is deselected, and when hidden nodes are not shown its subtree is
                // flagged separately from the rest of the tree.
                for (final DumpNode dumpNode : this.dialog.searchResults) {
                    dumpNode.setSelected(false);
                    if (!this.dialog.showHidden.isSelected()) {
                        DumpTreeNode.flagTree(dumpNode, false);
                    }
                }
                this.setTextColor(Color.BLACK);
                this.dialog.statusLabel.setText(" ");
            }
            // Passing null keeps the current result index, resetting it to 0 only when it no
            // longer fits the new results.
            this.dialog.updateResultNavigation(null);
        }
        catch (InternalException ex) {
            this.dialog.propertiesMap.put(xPathString, ex);
            // Only user-input errors turn the text red and may set a message; other internal
            // errors are traced to the log and leave the color as it was.
            if (Objects.equals(ex.getCauseId(), InternalException.USER_INPUT_ERROR)) {
                this.setTextColor(Color.RED);
                if (ex.getCause().getClass().getSimpleName().toLowerCase().contains("xpath")) {
                    // Use the first message found in the cause chain, up to 10 levels deep
                    String statusMessage = null;
                    Throwable current = ex.getCause();
                    // Takes the first non-null message in the cause chain, checking at most 10
                    // levels.
                    for (int i = 0; i < 10 && current != null; current = current.getCause(), ++i) {
                        statusMessage = current.getMessage();
                        if (statusMessage != null) {
                            break;
                        }
                    }
                    // The TransformerException class prefix is stripped so the status shows only
                    // the parser's message.
                    this.dialog.statusLabel.setText(statusMessage.replaceFirst("javax.xml.transform.TransformerException: ", ""));
                }
            }
            else {
                this.dialog._log.trace(ex);
            }
        }
        catch (Exception ex2) {
            this.dialog.propertiesMap.put(xPathString, ex2);
            this.dialog._log.trace(ex2);
        }
        // The spy view is repainted after a success and after any caught failure.
        this.dialog.repaintSpy();
    }

    private void setTextColor(final Color color) {
        // With replace set to true, the characters in [0, length) lose all other attributes and
        // keep only this foreground color.
        final AttributeSet set = StyleContext.getDefaultStyleContext().addAttribute(SimpleAttributeSet.EMPTY, StyleConstants.Foreground, color);
        this.dialog.xPathField.getStyledDocument().setCharacterAttributes(0, this.length, set, true);
    }
}
