/*
 * Callbacks for dump-node tree code: checks on a path string, an image cache provider, filling a
 * node's children list and labelling a node.
 */
package com.torlelin.device;

import com.torlelin.device.dump.DumpNode;
import com.torlelin.image.locator.PropertyKeyProvider;

import java.util.List;

public interface DumpBridge {
	public boolean containsPath(String path);
	public boolean isSafePath (String path);
	public PropertyKeyProvider getImageCache();
	public void setChildren(DumpNode node, List<DumpNode> lst);
	public String getLabel (DumpNode node);
}
