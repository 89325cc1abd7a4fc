/*
 * Holds gesture data in public mutable fields: start, end, last-touch and release times, a
 * message, bounds, a location, a target Segment and a GestureSource. copy makes a shallow copy
 * through Object.clone, so the Rectangle, Point and other objects are shared with the original.
 * clear puts every field back to the zero or null values the constructor sets.
 */
package com.torlelin.device;

import java.awt.Point;
import java.awt.Rectangle;

class GestureState implements Cloneable {
   public long startTime;
   public String message;
   public long endTime;
   public Rectangle bounds;
   public long lastTouchTime;
   public Point location;
   public long releaseTime;
   public Segment target;
   public GestureSource source;

   GestureState() {
      this.startTime = 0L;
      this.message = null;
      this.endTime = 0L;
      this.bounds = null;
      this.lastTouchTime = 0L;
      this.location = null;
      this.releaseTime = 0L;
      this.target = null;
      this.source = null;
   }

   public GestureState copy() {
      try {
         // Returns null after printing the stack trace if clone fails; because the class
         // implements Cloneable, super.clone does not throw CloneNotSupportedException here.
         return (GestureState) super.clone();
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   public void clear() {
      this.startTime = 0L;
      this.message = null;
      this.endTime = 0L;
      this.bounds = null;
      this.lastTouchTime = 0L;
      this.location = null;
      this.releaseTime = 0L;
      this.target = null;
      this.source = null;
   }
}
