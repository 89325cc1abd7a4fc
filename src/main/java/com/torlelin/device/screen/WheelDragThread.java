/*
 * Polls every 50 ms and ends the drag by calling flushWheel when notches are pending and the last
 * wheel event is over 600 ms old. It exits when the listener is stopped, its panel is collected,
 * or the thread is interrupted.
 */
package com.torlelin.device.screen;

public class WheelDragThread extends Thread {
    final WheelDragListener owner;

    public WheelDragThread(WheelDragListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        while (!owner.stopped && owner.getListener() != null) {
            try {
                sleep(50);
                // Locks the listener, the same monitor stop uses, while reading the pending count
                // and flushing.
                synchronized (owner) {
                    int remainder = owner.wheelRemainder;
                    if (remainder != 0 && owner.lastWheelEvent != null
                            && owner.lastWheelEvent.getWhen() + 600 < System
                            .currentTimeMillis()) {
                        owner.flushWheel(owner.lastWheelEvent);
                        owner.lastWheelEvent = null;
                    }
                }
            } catch (InterruptedException e) {
                break;
            } catch (Exception e) {
                WheelDragListener.log.trace("Error in mouse wheel drag listener", e);
            }
        }
    }

}
