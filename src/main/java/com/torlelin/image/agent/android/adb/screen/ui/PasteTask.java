package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.device.BaseDevice2;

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
        // Fast paste sends the text in one call (an Android device's keyboard socket). Otherwise it is
        // sent through performGesture with index -2.
        if (fastPaste && parent.screen.device instanceof BaseDevice2) {
            ((BaseDevice2) parent.screen.device).getAutomationInjector().setTargetHost(text);
        } else {
            parent.screen.device.performGesture(text, null, -2, false, 0, 0);
        }
    }
}
