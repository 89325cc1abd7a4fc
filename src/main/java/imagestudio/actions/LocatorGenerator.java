package imagestudio.actions;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.dump.DumpNode;
import com.torlelin.image.locator.DumpSelector;

/**
 * The locator of a recorded event: the dump the node belongs to, with the node selected.
 */
public class LocatorGenerator {

	/**
	 * Null when there is no node. With wholeDump the selector holds the node's whole dump (from its
	 * top ancestor), else only the node's own subtree.
	 */
	public static DumpSelector generate(AbstractDevice device, DumpNode node, boolean wholeDump) {
		if (node == null) {
			return null;
		}
		DumpNode root = node;
		// Without wholeDump the root is the node itself. With it, the root is the topmost
		// ancestor, which may be the node.
		while (wholeDump && root.getParent() != null) {
			root = root.getParent();
		}
		DumpSelector selector = new DumpSelector(root);
		selector.setSelected(node);
		return selector;
	}
}
