/*
 * Clipboard owner whose only reaction to losing the clipboard is a debug line on the
 * ClipboardUtils logger.
 */
package com.torlelin.utils;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.Transferable;

final class ClipboardLossLogger implements ClipboardOwner {
    @Override
    public void lostOwnership(Clipboard clip, Transferable transferable) {
        ClipboardUtils.log.debug("Lost Clipboard Ownership");
    }
}
