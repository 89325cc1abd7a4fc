package com.torlelin.lcmt.connect.form;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URI;

import org.apache.log4j.Logger;

/**
 * Opens a panel's help link in the browser.
 */
class HelpLinkListener implements ActionListener {
    private static final Logger log = Logger.getLogger(HelpLinkListener.class);

    final OperationPanelView panel;
    final String url;

    HelpLinkListener(OperationPanelView panel, String url) {
        this.panel = panel;
        this.url = url;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            // A malformed url, or a platform without browse support, is only logged. Nothing is
            // shown to the user.
            Desktop.getDesktop().browse(new URI(url));
        } catch (Exception ex) {
            log.warn("Could not open help link " + url, ex);
        }
    }
}
