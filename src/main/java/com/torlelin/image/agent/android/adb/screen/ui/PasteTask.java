package com.torlelin.image.agent.android.adb.screen.ui;

class PasteTask implements Runnable {

    final KeyEventDispatcherImpl parent;
    final boolean fastPaste;
    final String text;

    PasteTask(KeyEventDispatcherImpl parent, boolean fastPaste, String text) {
        this.parent = parent;
        this.fastPaste = fastPaste;
        this.text = text;
    }

    @Override
    public void run() {
        // Fast paste sends the text in one call. Otherwise it is sent through sendText with index
        // -2.
        if (fastPaste) {
            parent.screen.device.pasteText(text);
        } else {
            parent.screen.device.sendText(text, null, -2, false, 0, 0);
        }
    }
}
