/*
 * Shows a device screen in a Swing ImagePanel and sends user input from it back to the device
 * through the DeviceScreen base class. onImageChanged resizes the panel to the scaled image, and
 * the panel's paint calls back into paintComponent here to draw it. onEnabled attaches a
 * WheelDragListener for mouse events and a KeyShortcutDispatcher for keys, and onDisabled removes
 * both, so the two calls must come in pairs.
 */
package com.torlelin.device.screen;

import com.torlelin.device.Device;

import imagestudio.FileChooserFactory;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.image.BufferedImage;

import org.apache.log4j.Logger;

public class DevicePanel extends DeviceScreen {

  static final Logger log = Logger.getLogger(DevicePanel.class);

  protected final ImagePanel panel = new ImagePanel(this);
  private WheelDragListener mouseHandler;
  private KeyEventDispatcher keyDispatcher;

  public DevicePanel(Device device) {
    super(device);
  }

  public ImagePanel getPanel() {
    return panel;
  }

  public void setPanelLocation(int panelX, int panelY) {
    panel.setLocation(panelX, panelY);
  }

  /* (non-Javadoc)
   * @see com.torlelin.device.screen.DeviceScreen#acceptsKeyEvents()
   */
  @Override
  protected boolean acceptsKeyEvents() {
    // Keys go to the device only while the panel's window is active and the panel itself holds
    // focus.
    return FileChooserFactory.findWindow(panel).isActive() && panel.isFocusOwner();
  }

  protected void onImageChanged(BufferedImage frame) {
    // The panel's size follows the scaled image, not the raw frame passed in.
    Dimension dim = new Dimension(getScaledImage().getWidth(), getScaledImage().getHeight());
    try {
      panel.setPreferredSize(dim);
      panel.setSize(dim);
    } catch (Exception e) {
      // A resize failure is logged and not rethrown, so an image update never fails here.
      log.error(e);
    }
  }

  protected void paintComponent(Graphics g) {
    g.drawImage(getScaledImage(), 0, 0, null);
  }

  /**
   * Registers the mouse and keyboard handlers
   */
  protected void onEnabled() {
    super.onEnabled();
    mouseHandler = new WheelDragListener(this);
    panel.addMouseListener(mouseHandler);
    panel.addMouseMotionListener(mouseHandler);
    panel.addMouseWheelListener(mouseHandler);

    keyDispatcher = new KeyShortcutDispatcher(this);
    // Registered with the global focus manager, so it sees key events from the whole application,
    // not just this panel.
    KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(keyDispatcher);

  }

  protected void onDisabled() {
    // Requires onEnabled to have run first, since stop is called on the handler it created.
    panel.removeMouseListener(mouseHandler);
    panel.removeMouseMotionListener(mouseHandler);
    panel.removeMouseWheelListener(mouseHandler);
    mouseHandler.stop();
    mouseHandler = null;

    KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(keyDispatcher);
    keyDispatcher = null;

    // The base class is told last, after the listeners are gone, the reverse of onEnabled, which
    // calls super first.
    super.onDisabled();
  }

}
