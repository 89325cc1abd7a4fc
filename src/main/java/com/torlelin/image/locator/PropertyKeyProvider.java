/*
 * Chooses, for each node, which properties DumpTreeCopier writes onto the copy.
 */
package com.torlelin.image.locator;

import java.util.List;

import com.torlelin.device.dump.DumpNode;

public interface PropertyKeyProvider {
    List<PropertyKey> getPropertyKeys(DumpNode node);

}
