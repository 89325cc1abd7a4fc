/*
 * Places an image on the system clipboard. copyImage wraps copyImageWithOwner and logs any failure
 * instead of throwing. copyImageWithOwner wraps the image in an ImageTransferable and substitutes
 * a ClipboardLossLogger when no owner is given. main copies the image file named by its first
 * argument.
 */
package com.torlelin.utils;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;

import javax.swing.ImageIcon;

import org.apache.log4j.Logger;

public enum ClipboardUtils {
    INSTANCE;

    static Logger log = Logger.getLogger(ClipboardUtils.class);

    /**
     * Catching Throwable means failures such as HeadlessException, when no display is available,
     * only produce a warning.
     */
    public static void copyImage(final Image image) {
        try {
            copyImageWithOwner(image, null);
        } catch (Throwable e) {
            log.warn("Cannot copy image to clipboard", e);
        }
    }

    public static void copyImageWithOwner(final Image image, ClipboardOwner owner) {
        ImageTransferable imageSelection = new ImageTransferable(image);
        Clipboard systemClipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        if (owner == null) {
            owner = new ClipboardLossLogger();

        }
        systemClipboard.setContents(imageSelection, owner);
    }


    public static void main(String[] args) {
        if (args == null || args.length <= 0) {
            return;
        }
        final Image image = new ImageIcon(args[0]).getImage();
        ClipboardUtils.copyImage(image);
    }
}
