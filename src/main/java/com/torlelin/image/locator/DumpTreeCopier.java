/*
 * Deep-copies the whole dump tree that contains a given node, setting each copy's properties from
 * a PropertyKeyProvider. It exposes the copy of that node plus maps between originals and copies.
 */
package com.torlelin.image.locator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.torlelin.device.dump.DumpNode;
import com.torlelin.device.dump.DumpPropertyBuilder;

public class DumpTreeCopier {
    /**
     * Keys are node hashCode values, so two nodes with equal hash codes share one entry and the
     * later one replaces the earlier.
     */
    private Map<Integer, DumpNode> copiesByOriginal = new HashMap<Integer, DumpNode>();
    private Map<Integer, DumpNode> originalsByCopy = new HashMap<Integer, DumpNode>();
    private DumpNode copiedNode;
	private PropertyKeyProvider propertyKeyProvider;

    public DumpTreeCopier(DumpNode node, PropertyKeyProvider propertyKeyProvider) {
        DumpNode root = node;
        this.propertyKeyProvider = propertyKeyProvider;

        // Copying starts at the top ancestor, so the returned node sits inside a complete copied
        // tree.
        while (root.getParent() != null) {
            root = root.getParent();
        }
        copyNode(root, null);
        copiedNode = copiesByOriginal.get(node.hashCode());
    }

    public DumpNode getCopiedNode() {
        return copiedNode;
    }

    public Map<Integer, DumpNode> getOriginalToCopy() {
        return getCopyMap(true);
    }
    
    /**
     * true gives original-to-copy and false gives copy-to-original; both are the live internal
     * maps.
     */
    public Map<Integer, DumpNode> getCopyMap(boolean originalToCopy)  {
        return originalToCopy ? copiesByOriginal : originalsByCopy;
    }    
    
    private DumpNode copyNode(DumpNode node, DumpNode parent) {
        // Every node in the tree must be a DumpTreeNode, or this cast fails.
        DumpNode c = ((com.torlelin.dumptree.DumpTreeNode) node).copy();
        copiesByOriginal.put(node.hashCode(), c);
        originalsByCopy.put(c.hashCode(), node);
        // DumpTreeNode's addChild sets the parent and its setParent adds a child
        c.addChild(parent);
        List<PropertyKey> propertyKeys = propertyKeyProvider.getPropertyKeys(node);
        for (PropertyKey key : propertyKeys) {
            String keyName = key._name;
            String keyValue = node.getPropertyValue(keyName);
            // Each provided key overwrites a same-named property on the copy; when keepValue is
            // false, a null value is stored.
            c.getProperties().put(key._name, new DumpPropertyBuilder().setType(keyName).
            		setValue(key.keepValue? keyValue:null).build());
        }

        for (DumpNode child : node.getChildren()) {
            c.setParent(copyNode(child, c));
        }

        return c;
    }

}
