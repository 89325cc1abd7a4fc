/*
 * Turns mouse events on a device view into device input, converting each point to device screen
 * coordinates through the screen surface. Presses, drags and releases go straight to
 * InputActionBuilder; a shift-press is only stored, and the following shift-click sends a swipe
 * timed from it. Wheel ticks without Control are emulated as a drag: the first tick presses, each
 * tick drags further, and flushScroll releases it. flushScroll is called by the next real release
 * or by the ScrollIdleThread, which shares scrollOffset and wheelEvent with this listener.
 */
package com.torlelin.image.deviceactions.listeners;

import com.torlelin.device.AbstractDevice;
import com.torlelin.image.deviceactions.InputActionBuilder;

import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.lang.ref.WeakReference;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public class DeviceMouseListener extends MouseAdapter {

    MouseEvent wheelEvent = null;
    /**
     * Kept for mouseClicked, which subtracts its time from the click time.
     */
    MouseEvent shiftEvent = null;


    //ends the scroll idle thread
    protected volatile boolean stopped = false;
    private Thread scrollThread;
    private static Logger log = Logger.getLogger(DeviceMouseListener.class.getName());
    /**
     * Weak, so neither the listener nor its thread keeps the device alive; once the device is
     * collected getDevice returns null, which also ends the idle thread.
     */
    private WeakReference<AbstractDevice> deviceRef = null;
    /**
     * Accumulated wheel ticks of the current emulated drag; zero means no drag is in progress.
     */
    int scrollOffset = 0;

    public DeviceMouseListener(AbstractDevice device) {
    	this.deviceRef = new WeakReference<>(device);
    	// ScrollIdleThread starts itself in its constructor, so polling begins as soon as the
    	// listener exists.
    	scrollThread = new ScrollIdleThread(this, "end.scroll");
    }

    @Override
    public void mouseMoved(MouseEvent e) {

    }

    /**
     * Releases one extra step past the last drag point: offset 3 becomes 5, giving 5*42 = 210
     * pixels, while the last drag was at (3+1)*42 = 168. scrollOffset is zeroed before
     * mouseReleased, so its own flushScroll call does nothing.
     */
    final void flushScroll(MouseEvent e) {
        if (scrollOffset != 0) {
            if (scrollOffset < 0)
                scrollOffset -= 2;
            else
                scrollOffset += 2;
            int distance = scrollOffset * 42;
            scrollOffset = 0;
            mouseReleased(new MouseEvent(e.getComponent(), MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(),
                    e.getModifiers() | InputEvent.BUTTON1_MASK, e.getX(), e.getY() + distance,
                    e.getXOnScreen(), e.getYOnScreen() + distance, 1, false, MouseEvent.BUTTON1));
            log.debug("mouse up - x:" + e.getX() + " , y:" + (e.getY() + distance));
        }
    }

    @Override
    public void mouseDragged(MouseEvent e) {
    	if (e.isShiftDown())
    		return;
    	
    	if (!isDeviceReady(e)) return;

        new InputActionBuilder(getDevice(), e).setPoint(
                getDevice().getScreenState().getSurface().toScreenPoint(e.getPoint())).execute();
    }

    @Override
    public void mousePressed(MouseEvent e) 
    {
    	if (e.isShiftDown())
    	{
    		shiftEvent = e;
    		return;
    	}
    	
        if (!isDeviceReady(e))
            return;

        new InputActionBuilder(getDevice(), e).setPoint(
                getDevice().getScreenState().getSurface().toScreenPoint(e.getPoint())).execute();
    }

    @Override
    public void mouseReleased(MouseEvent e) 
    {
    	if (e.isShiftDown())
    		return;
        // Any pending wheel drag is released before this release is sent.
        flushScroll(e);
        
        if (!isDeviceReady(e)) return;

        new InputActionBuilder(getDevice(), e).setPoint(
                getDevice().getScreenState().getSurface().toScreenPoint(e.getPoint())).execute();
    }
    
    @Override
    public void mouseClicked(MouseEvent e)
    {
    	if (e.isShiftDown())
    	{
    		// Only a left shift-click sends a swipe; the duration passed is the time since the
    		// stored shift-press.
    		if (isDeviceReady(e) && SwingUtilities.isLeftMouseButton(e))
    		{
    			Point pnt = getDevice().getScreenState().getSurface().toScreenPoint(e.getPoint());
    			getDevice().performSwipe(null, -1, (int)pnt.getX(), (int)pnt.getY(), e.getClickCount(), false, (int)(e.getWhen() - shiftEvent.getWhen()));
    		}
    	}
    }

    @Override
    public void mouseWheelMoved(MouseWheelEvent e) {

        if (!isDeviceReady(e)) {
            return;
        }
        // Control+wheel goes through as a wheel event; plain ticks become a drag.
        if (!e.isControlDown()) {
            wheelEvent = e;
            if (scrollOffset == 0) {
                mousePressed(new MouseEvent(e.getComponent(), MouseEvent.MOUSE_PRESSED, e.getWhen(),
                        e.getModifiers() | InputEvent.BUTTON1_MASK, e.getX(), e.getY(),
                        e.getXOnScreen(), e.getYOnScreen(), 1, false, MouseEvent.BUTTON1));
                log.debug("mouse down - x:" + e.getX() + " , y:" + e.getY());
            }
            // Rotation away from the user is negative, raising scrollOffset and moving the drag
            // point down; offset 2 puts it (2+1)*42 = 126 pixels below the pointer, offset -2 puts
            // it 126 above.
            scrollOffset -= e.getWheelRotation();
            int posY = 0;
            if (scrollOffset > 0)
                posY = (scrollOffset + 1) * 42;
            else
                posY = (scrollOffset - 1) * 42;
            mouseDragged(new MouseEvent(e.getComponent(), MouseEvent.MOUSE_DRAGGED, e.getWhen() + 30 ,
                    e.getModifiers() | InputEvent.BUTTON1_MASK, e.getX(), e.getY() + posY,
                    e.getXOnScreen(), e.getYOnScreen() + posY, 1, false, MouseEvent.BUTTON1));
            log.debug("mouse drag - x:" + e.getX() + " , y:" + (e.getY() + posY));
        } else {
            new InputActionBuilder(this.getDevice(), e).setPoint(
                    this.getDevice().getScreenState().getSurface().toScreenPoint(e.getPoint())).execute();
        }
    }

    /**
     * Input is sent only when device, screen state and surface exist and the surface's locked and
     * connected checks both return false.
     */
    private boolean isDeviceReady(InputEvent e) {
        boolean res = false;
        AbstractDevice device = getDevice();
        if (device != null && device.getScreenState() != null && device.getScreenState().getSurface() != null) {
            if (!device.getScreenState().getSurface().isLocked() && !device.getScreenState().getSurface().isConnected()) {
            res = true;
        }
        }
        return res;
    }

    final AbstractDevice getDevice() {
        return deviceRef.get();

    }
    
    public synchronized void stop() {
        stopped = true;
    }
}
