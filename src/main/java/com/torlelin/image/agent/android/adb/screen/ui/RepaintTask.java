/*
 * Runnable that repaints the device screen panel, for posting to the event queue.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

class RepaintTask implements Runnable {

    final DeviceScreenPanel screen;

    RepaintTask(DeviceScreenPanel screen) {
        this.screen = screen;
    }

    @Override
    public void run() {
        screen.repaint();
    }
}
