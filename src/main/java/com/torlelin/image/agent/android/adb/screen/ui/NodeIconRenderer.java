package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.dumptree.DumpTreeNode;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Tree renderer that picks an icon from a node's class property, or from the nodeName of web nodes
 * that lack one.
 */
class NodeIconRenderer extends DefaultTreeCellRenderer {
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
    public Component getTreeCellRendererComponent(final JTree tree, final Object o, final boolean b, final boolean b2, final boolean b3, final int n, final boolean b4) {
        final Component treeCellRendererComponent = super.getTreeCellRendererComponent(tree, o, b, b2, b3, n, b4);
        final DefaultMutableTreeNode defaultMutableTreeNode = (DefaultMutableTreeNode)o;
        // The default icon is set first so a reused renderer never keeps the previous row's icon.
        this.setIcon(this.defaultIcon);
        if (defaultMutableTreeNode != null && defaultMutableTreeNode.getUserObject() instanceof DumpTreeNode) {
            final DumpTreeNode elementNode = (DumpTreeNode)defaultMutableTreeNode.getUserObject();
            // Only nodes without a class property are checked by nodeName, and only if they are
            // web nodes.
            if (!elementNode.getProperties().containsKey("class")) {
                if (elementNode.isWeb()) {
                    final String propertyValue = elementNode.getPropertyValue("nodeName");
                    if (propertyValue != null) {
                        // Matching is case-insensitive, so "IMG" and "img" both give the image
                        // icon.
                        switch (propertyValue.toLowerCase()) {
                            case "img": {
                                this.setIcon(this.imageIcon);
                                break;
                            }
                            case "a": {
                                this.setIcon(this.linkIcon);
                                break;
                            }
                            case "input": {
                                this.setIcon(this.buttonIcon);
                                break;
                            }
                        }
                    }
                }
            }
            else {
                final String propertyValue2 = elementNode.getPropertyValue("class");
                if (propertyValue2 != null) {
                    if (propertyValue2.equals("View")) {
                        this.setIcon(this.viewIcon);
                    }
                    else if (propertyValue2.equals("android.widget.TextView") || ((propertyValue2.startsWith("UI") || propertyValue2.startsWith("_UI")) && propertyValue2.endsWith("Label")) || propertyValue2.equals("TextBlock")) {
                        this.setIcon(this.textIcon);
                    }
                    else if (propertyValue2.equals("android.widget.Button") || propertyValue2.equals("UIButton") || propertyValue2.equals("UIAButton") || propertyValue2.equals("UINavigationButtonView") || propertyValue2.equals("UINavigationItemButtonView") || propertyValue2.equals("Button")) {
                        this.setIcon(this.buttonIcon);
                    }
                    else if (propertyValue2.equals("android.widget.EditText") || propertyValue2.equals("UITextField") || propertyValue2.equals("UIATextField") || propertyValue2.equals("UISearchBarTextField") || propertyValue2.equals("UITextEditor") || propertyValue2.equals("TextBox")) {
                        this.setIcon(this.editIcon);
                    }
                    else if (propertyValue2.equals("android.widget.ImageView") || propertyValue2.equals("UIAImage") || propertyValue2.equals("UIImageView") || propertyValue2.equals("Image")) {
                        this.setIcon(this.imageIcon);
                    }
                    else if (propertyValue2.equals("android.webkit.WebView") || propertyValue2.equals("UIWebBrowserView") || propertyValue2.equals("UIAWebView") || propertyValue2.equals("org.chromium.content.browser.JellyBeanContentView") || propertyValue2.equals("WebBrowser") || propertyValue2.equals("WebView")) {
                        this.setIcon(this.webIcon);
                    }
                    else if (propertyValue2.equals("android.widget.Switch") || propertyValue2.equals("UISwitch") || propertyValue2.equals("UIASwitch") || propertyValue2.equals("ToggleSwitch")) {
                        this.setIcon(this.switchIcon);
                    }
                    else if (propertyValue2.equals("android.widget.SeekBar") || propertyValue2.equals("UISlider") || propertyValue2.equals("UIASlider") || propertyValue2.equals("UIProgressView") || propertyValue2.equals("android.widget.ProgressBar")) {
                        this.setIcon(this.sliderIcon);
                    }
                    else if (propertyValue2.equals("UITableView") || propertyValue2.equals("UIPickerView") || propertyValue2.equals("UIDateView")) {
                        this.setIcon(this.tableIcon);
                    }
                }
            }
        }
        return treeCellRendererComponent;
    }
}
