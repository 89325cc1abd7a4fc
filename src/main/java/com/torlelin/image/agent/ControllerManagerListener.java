/*
 * Empty interface implemented by ControllerManager; it declares no methods.
 */
package com.torlelin.image.agent;

public interface ControllerManagerListener
{

}
