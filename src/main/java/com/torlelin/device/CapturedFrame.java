/*
 * Keeps one captured screen image with the gesture state, creation time and expiry time that came
 * with it. The first getImage call replaces the stored image with a CachedImage built from
 * ImageUtils.cloneImage of it, and later calls return that replacement. The creation time can be
 * changed after construction, while the expiry time and state are fixed.
 */
package com.torlelin.device;

import com.torlelin.imagecache.CachedImage;
import com.torlelin.image.ImageUtils;

import java.awt.image.BufferedImage;

class CapturedFrame {
   private CachedImage image;
   private long creationTime;
   private final long expiryTime;
   private final GestureState state;
   private boolean imageCloned;

   public CapturedFrame(CachedImage image, long creationTime, GestureState state, long expiryTime) {
      this.imageCloned = false;
      this.image = image;
      this.creationTime = creationTime;
      this.state = state;
      this.expiryTime = expiryTime;
   }

   /**
    * Cloning happens once, guarded by imageCloned, so every call after the first returns the same
    * replacement image without copying again.
    */
   public BufferedImage getImage() {
      if (!this.imageCloned) {
         this.image = new CachedImage(ImageUtils.cloneImage(this.image.getImage()));
         this.imageCloned = true;
      }

      return this.image.getImage();
   }

   public long getCreationTime() {
      return this.creationTime;
   }

   public GestureState getState() {
      return this.state;
   }

   public long getExpiryTime() {
      return this.expiryTime;
   }

   public void setCreationTime(long creationTime) {
      this.creationTime = creationTime;
   }
}
