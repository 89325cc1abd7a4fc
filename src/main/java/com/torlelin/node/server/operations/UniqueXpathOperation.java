/*
 * Answers a request that names a cached dump, a node name and exact screen bounds, and returns an
 * XPath for the first node in that dump that matches all five. The message is parsed into
 * UniqueXpathProperties, the dump is looked up in DumpCache by id, findNode searches it, and
 * XPathFinder builds the path. A missing dump or a node that does not match yields null rather
 * than an error.
 */
package com.torlelin.node.server.operations;

import com.torlelin.device.dump.DumpNode;
import com.torlelin.device.dump.DumpProperty;
import com.torlelin.image.locator.DumpSelector;
import com.torlelin.image.locator.XPathFinder;
import com.torlelin.node.server.operations.data.UniqueXpathProperties;

import java.util.LinkedList;
import java.util.Queue;

public class UniqueXpathOperation extends BaseOperation{

	@Override
	public String operate(String message) {
		UniqueXpathProperties properties = parse(message, UniqueXpathProperties.class);
		CachedDump dump = DumpCache.getInstance().get(properties.getDumpId());
		if (dump == null) {
			return null;
		}
			
		DumpNode node = findNode(dump.getDump(), properties.getNodeName(), properties.getX(), properties.getY(), properties.getW(),
				properties.getH());
		if (node == null) {
			return null;
		}
		return XPathFinder.getInstance().generateXPath(node, false, true);
	}
	
	/**
	 * Breadth-first search from the root, so the matching node nearest the root wins when several
	 * share the same name and bounds; returns null for a null dump, a null root or a null
	 * nodeName.
	 */
	DumpNode findNode(DumpSelector dump, String nodeName, int x , int y , int w , int h){
		Queue<DumpNode> queue = new LinkedList<>();
		if(dump != null && dump.getRoot() != null){
			queue.add(dump.getRoot());
		}

		while(!queue.isEmpty()){
			DumpNode element = queue.poll();

			String clsName =null;
			// The "nodeName" property takes priority over the node's own getNodeName(), which is
			// used only when the property is absent or has a null value.
			DumpProperty classAttr =  element.getProperties().get("nodeName");
			if(classAttr != null) {
				clsName = classAttr.getValue();
			}
			if (clsName == null) {
				clsName = element.getNodeName();
			}
			// Each of x, y, width and height must be equal, with no tolerance; the request's
			// defaults of -1 can only match a node whose bounds are also -1.
			if(nodeName != null && nodeName.equals(clsName) && element.getScreenBounds().getX() == x && element.getScreenBounds().getY() == y && element.getScreenBounds().getWidth() == w &&  element.getScreenBounds().getHeight() == h) {
				return element;
			}
			if(element.getChildren() != null) {
				queue.addAll(element.getChildren());
			}
		}

		return null;
	}

}
