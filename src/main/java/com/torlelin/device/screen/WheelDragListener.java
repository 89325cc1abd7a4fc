/*
 * Turns mouse-wheel scrolling into a simulated left-button drag on a DevicePanel. The first notch
 * presses and each further notch drags further from the pointer. The drag ends with a release when
 * a real release arrives or when WheelDragThread finds the wheel idle. Ctrl+wheel and all other
 * events go to the panel unchanged; the panel is held weakly, so events are dropped once it is
 * collected.
 */
package com.torlelin.device.screen;

import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.lang.ref.WeakReference;

import org.apache.log4j.Logger;

public class WheelDragListener extends MouseAdapter {

    /**
     * Started in the constructor; it runs until stop is called or the panel is collected.
     */
    Thread dragThread = new WheelDragThread(this);
    static Logger log = Logger.getLogger(WheelDragListener.class.getName());
    private WeakReference<DevicePanel> targetRef = null;
    /**
     * Net wheel notches since the synthetic press, negated from getWheelRotation. 0 means no wheel
     * drag is in progress.
     */
    int wheelRemainder = 0;

    public WheelDragListener(DevicePanel devicePanel) {
        targetRef = new WeakReference<DevicePanel>(devicePanel);
        dragThread.start();
    }

    final DevicePanel getListener(){
        return targetRef.get();
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        // Just ignore
    }

    MouseEvent lastWheelEvent = null;
    /**
     * With no pending notches this does nothing. Otherwise it sends a release offset by (n+2)*42
     * pixels for n>0, or (n-2)*42 for n<0, and clears the count; n=3 releases 210 pixels below e.
     * The mouseReleased call re-enters here but returns at once because the count is already 0.
     */
    final void flushWheel(MouseEvent e) {
        if (wheelRemainder == 0) {
            return;
        }
        int adj = 42;
        wheelRemainder = wheelRemainder < 0 ? wheelRemainder-2
                : wheelRemainder + 2;
        int level = 1 * wheelRemainder * adj;
        wheelRemainder = 0;
        MouseEvent me = new MouseEvent(e.getComponent(),
                MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(),
                e.getModifiers() | InputEvent.BUTTON1_MASK, e.getX(), e.getY()
                + level, e.getXOnScreen(), e.getYOnScreen() + level, 1,
                false, MouseEvent.BUTTON1);
        mouseReleased(me);
        log.debug("mouse up - x:" + e.getX() + " , y:" + (e.getY() + level));
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        DevicePanel listener = getListener();
        if (listener != null)
            listener.sendMouseEvent(e);
    }

    @Override
    public void mousePressed(MouseEvent e) {
        DevicePanel listener = getListener();
        if (listener != null)
            listener.sendMouseEvent(e);
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        flushWheel(e);
        DevicePanel listener = getListener();
        if (listener != null)
            listener.sendMouseEvent(e);
    }

    @Override
    public void mouseWheelMoved(MouseWheelEvent e) {
        if (!e.isControlDown()) {
            lastWheelEvent = e;
            // A press at the pointer is sent only on the first notch of a gesture.
            if (wheelRemainder == 0) {
                MouseEvent me = new MouseEvent(e.getComponent(),
                        MouseEvent.MOUSE_PRESSED, e.getWhen(), e.getModifiers() | InputEvent.BUTTON1_MASK, e.getX(),
                        e.getY(), e.getXOnScreen(), e.getYOnScreen(), 1, false, MouseEvent.BUTTON1);
                mousePressed(me);
                log.debug("mouse down - x:" + e.getX() + " , y:" + e.getY());
            }

            // accumulate
            wheelRemainder -= e.getWheelRotation();

            // move mouse
            MouseEvent me = new MouseEvent(e.getComponent(),
                    MouseEvent.MOUSE_DRAGGED, e.getWhen() + 30,
                    e.getModifiers() | InputEvent.BUTTON1_MASK, e.getX(),
                    e.getY() + (wheelRemainder > 0 ? wheelRemainder + 1
                            : wheelRemainder - 1) * 42, e.getXOnScreen(),
                    e.getYOnScreen() + (wheelRemainder > 0 ? wheelRemainder + 1
                            : wheelRemainder - 1) * 42, 1,
                    false, MouseEvent.BUTTON1);
            // Each notch drags to the pointer's y plus (n+1)*42 for n>0, or (n-1)*42 for n<0; for
            // example, n=2 drags 126 pixels down.
            mouseDragged(me);
            log.debug("mouse drag - x:" + e.getX()
                    + " , y:"
                    + (e.getY() + ((wheelRemainder > 0) ? wheelRemainder + 1
                    : wheelRemainder - 1) * 42));
        } else {
            DevicePanel listener = getListener();
            if (listener != null)
                listener.sendMouseEvent(e);
        }

    }

    /**
     * Only sets the flag that WheelDragThread polls; the thread sees it within about one 50 ms
     * sleep.
     */
    public synchronized void stop() {
        stopped = true;
    }

    protected boolean stopped = false;

}
