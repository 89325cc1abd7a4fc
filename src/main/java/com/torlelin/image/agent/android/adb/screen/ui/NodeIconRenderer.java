/*
 * Tree cell renderer that picks an icon for each dump node from its type. It keeps the default
 * rendering and icon, then inspects nodes whose user object is a DumpTreeNode. Nodes without a
 * "class" key are handled by web tag name; nodes with one are matched against fixed lists of
 * widget class names. Anything unmatched keeps the default icon.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.dumptree.DumpTreeNode;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

class NodeIconRenderer extends DefaultTreeCellRenderer {
    /**
     * Fallback icon for non-DumpTreeNode rows and for nodes that match none of the rules below.
     */
    final ImageIcon defaultIcon;
    final ImageIcon viewIcon;
    final ImageIcon textIcon;
    final ImageIcon buttonIcon;
    final ImageIcon editIcon;
    final ImageIcon imageIcon;
    final ImageIcon webIcon;
    final ImageIcon switchIcon;
    final ImageIcon sliderIcon;
    final ImageIcon tableIcon;
    final ImageIcon linkIcon;
    final PropertiesDialog dialog;

    NodeIconRenderer(final PropertiesDialog dialog, final ImageIcon defaultIcon, final ImageIcon viewIcon, final ImageIcon textIcon, final ImageIcon buttonIcon, final ImageIcon editIcon, final ImageIcon imageIcon, final ImageIcon webIcon, final ImageIcon switchIcon, final ImageIcon sliderIcon, final ImageIcon tableIcon, final ImageIcon linkIcon) {
        this.dialog = dialog;
        this.defaultIcon = defaultIcon;
        this.viewIcon = viewIcon;
        this.textIcon = textIcon;
        this.buttonIcon = buttonIcon;
        this.editIcon = editIcon;
        this.imageIcon = imageIcon;
        this.webIcon = webIcon;
        this.switchIcon = switchIcon;
        this.sliderIcon = sliderIcon;
        this.tableIcon = tableIcon;
        this.linkIcon = linkIcon;
    }

    @Override
    public Component getTreeCellRendererComponent(final JTree tree, final Object value, final boolean selected, final boolean expanded, final boolean leaf, final int row, final boolean hasFocus) {
        // The superclass sets the text, colors and selection look; only the icon is replaced
        // afterward, on the same component that is returned.
        final Component treeCellRendererComponent = super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
        final DefaultMutableTreeNode defaultMutableTreeNode = (DefaultMutableTreeNode)value;
        // The renderer component is shared by all rows, so the icon is reset first; without this,
        // a row that matches no rule would keep the icon of the row painted before it.
        this.setIcon(this.defaultIcon);
        if (defaultMutableTreeNode != null && defaultMutableTreeNode.getUserObject() instanceof DumpTreeNode) {
            final DumpTreeNode elementNode = (DumpTreeNode)defaultMutableTreeNode.getUserObject();
            // A node with no "class" key gets a specific icon only when it is a web node whose
            // nodeName is img, a or input; every other node of this kind keeps the default.
            if (!elementNode.getProperties().containsKey("class")) {
                if (elementNode.isWeb()) {
                    final String nodeName = elementNode.getPropertyValue("nodeName");
                    if (nodeName != null) {
                        // The tag is lowercased before matching, so a nodeName of "A" or "a" both
                        // get the link icon.
                        switch (nodeName.toLowerCase()) {
                            case "img": {
                                this.setIcon(this.imageIcon);
                                break;
                            }
                            case "a": {
                                this.setIcon(this.linkIcon);
                                break;
                            }
                            case "input": {
                                // Input elements share the button icon; this is the only rule for
                                // web tags that reuses another type's icon.
                                this.setIcon(this.buttonIcon);
                                break;
                            }
                        }
                    }
                }
            }
            else {
                final String className = elementNode.getPropertyValue("class");
                // A "class" key with a null value falls through to the default icon.
                if (className != null) {
                    // Class names are compared exactly and case-sensitively, and the first branch
                    // that matches wins; "View" matches only the bare name, not
                    // "android.view.View".
                    if (className.equals("View")) {
                        this.setIcon(this.viewIcon);
                    }
                    else if (className.equals("android.widget.TextView") || ((className.startsWith("UI") || className.startsWith("_UI")) && className.endsWith("Label")) || className.equals("TextBlock")) {
                        this.setIcon(this.textIcon);
                    }
                    else if (className.equals("android.widget.Button") || className.equals("UIButton") || className.equals("UIAButton") || className.equals("UINavigationButtonView") || className.equals("UINavigationItemButtonView") || className.equals("Button")) {
                        this.setIcon(this.buttonIcon);
                    }
                    else if (className.equals("android.widget.EditText") || className.equals("UITextField") || className.equals("UIATextField") || className.equals("UISearchBarTextField") || className.equals("UITextEditor") || className.equals("TextBox")) {
                        this.setIcon(this.editIcon);
                    }
                    else if (className.equals("android.widget.ImageView") || className.equals("UIAImage") || className.equals("UIImageView") || className.equals("Image")) {
                        this.setIcon(this.imageIcon);
                    }
                    else if (className.equals("android.webkit.WebView") || className.equals("UIWebBrowserView") || className.equals("UIAWebView") || className.equals("org.chromium.content.browser.JellyBeanContentView") || className.equals("WebBrowser") || className.equals("WebView")) {
                        this.setIcon(this.webIcon);
                    }
                    else if (className.equals("android.widget.Switch") || className.equals("UISwitch") || className.equals("UIASwitch") || className.equals("ToggleSwitch")) {
                        this.setIcon(this.switchIcon);
                    }
                    else if (className.equals("android.widget.SeekBar") || className.equals("UISlider") || className.equals("UIASlider") || className.equals("UIProgressView") || className.equals("android.widget.ProgressBar")) {
                        this.setIcon(this.sliderIcon);
                    }
                    else if (className.equals("UITableView") || className.equals("UIPickerView") || className.equals("UIDateView")) {
                        this.setIcon(this.tableIcon);
                    }
                }
            }
        }
        return treeCellRendererComponent;
    }
}
