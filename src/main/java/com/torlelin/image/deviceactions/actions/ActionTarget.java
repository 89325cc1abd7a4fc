/*
 * Describes what an action aims at on screen: its point, located element, identification string,
 * bounds, dump node and web element details.
 */
package com.torlelin.image.deviceactions.actions;

import com.torlelin.device.DumpWebElement;
import com.torlelin.device.dump.DumpNode;
import com.torlelin.recorder.locator.ElementLocator;

import java.awt.Point;
import java.awt.Rectangle;

public interface ActionTarget {

  public Point getPoint();

  public ElementLocator getElement();

  public String getIdentification();

  public Rectangle getBounds();

  public DumpNode getDump();

  public DumpWebElement getWebElementInfo();

}
