/*
 * Keeps a set of PortChangeListener objects and pushes each new orientation value to them. The
 * value -1 marks an unknown orientation: it is the initial state, setOrientation ignores it, and
 * no listener is notified with it.
 */
package com.torlelin.device.android;

import com.torlelin.device.PortChangeListener;

import java.util.concurrent.ConcurrentLinkedQueue;

class OrientationNotifier {
    private ConcurrentLinkedQueue<PortChangeListener> listeners = new ConcurrentLinkedQueue<PortChangeListener>();
    private int orientation;

    public OrientationNotifier() {
        this.orientation = -1;
    }

    public void addListener(PortChangeListener portChangeListener) {

        // Adding the same listener twice leaves one entry, so it is notified once.
        if (!listeners.contains(portChangeListener)) {
            listeners.add(portChangeListener);
        }
    }

    public void setOrientation(int orientation) {
        if (orientation == -1) {
            return;
        }
        this.orientation = orientation;
        notifyListeners();
    }

    private void notifyListeners() {

        // Read once so every listener in this pass gets the same value.
        int currentOrientation = orientation;
        if (currentOrientation == -1) {
            return;
        }

        for (PortChangeListener portChangeListener : listeners) {
            portChangeListener.onPortChanged(
                    currentOrientation);
        }
    }

}
