/*
 * Callbacks that DumpSelector fires on selection changes and tree refreshes.
 */
package com.torlelin.image.locator;

import com.torlelin.device.dump.DumpNode;

public interface SelectionListener {
   public void onSelected(DumpNode selection);
   public void onRefreshed(DumpNode root);
}
