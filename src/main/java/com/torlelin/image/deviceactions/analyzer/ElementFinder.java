/*
 * Picks the single device UI node under a given screen point from a flat array of dumped nodes.
 * The node must pass the visibility and hidden-flag checks and its bounds must contain the point.
 * Text-effects nodes, known-class nodes and image-view nodes are set aside, and on
 * WPScreenController devices so are nodes sized like one of four fixed rectangles. Unless such a
 * device still has several regular candidates, the first regular node is returned. Otherwise, or
 * when none are left, the set-aside nodes rejoin and a loop compares relative distance to each
 * node's center and relative area, using the private helpers.
 */
package com.torlelin.image.deviceactions.analyzer;

import com.torlelin.device.Device;
import com.torlelin.device.DumpWebElement;
import com.torlelin.device.dump.DumpNode;
import com.torlelin.image.agent.qtpaddin.MImageView;
import com.torlelin.image.agent.qtpaddin.TestableFactory;
import com.torlelin.image.agent.wp.WPScreenController;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class ElementFinder {

	static private ElementFinder instance = new ElementFinder();
    private static Logger _log = Logger.getLogger(ElementFinder.class);


    public static DumpNode findElementAt(DumpNode[] elements, Point point,Device device) {
		

			List<DumpNode> elementsAtPoint = new LinkedList<DumpNode>();
		
			for (DumpNode element : elements) {
				if(element.isVisible() && !element.isEnabled() && !"true".equalsIgnoreCase(element.getPropertyValue("hidden"))&& !"true".equalsIgnoreCase(element.getPropertyValue("parentHidden"))) {
					if(element.getScreenBounds().contains(point))
						elementsAtPoint.add(element);
				}
			}
			// No node contains the point, so null is returned and callers must handle it.
			if(elementsAtPoint.isEmpty())
				return null;
            // Reversed so nodes later in the input array come first; the first entry is what the
            // unscored return picks and where the scoring loop starts.
            Collections.reverse(elementsAtPoint);
			Set<DumpNode> largeDumpNodes = new HashSet<>();
            // Web-view nodes are never set aside here; a node under a UITextEffectsWindow
            // ancestor, of a known class, or a non-web node mapped to MImageView is, so a regular
            // node wins when one is left.
            for(DumpNode element :elementsAtPoint){
                boolean isTextedOrClass = !DeviceElementClassifier.isWebViewElement(element)
                        && (hasTextEffectsAncestor(element) || DeviceElementClassifier.hasKnownClass(element));
                if(isTextedOrClass){
                    largeDumpNodes.add(element);
                } else{
                    if(!(element instanceof DumpWebElement) && (TestableFactory.getMClass(element)== MImageView.class)){
                       largeDumpNodes.add(element);
                    }
                }
            }

			for(DumpNode dumpNode : largeDumpNodes)
				elementsAtPoint.remove(dumpNode);
		
			// equals compares position and size, so an 800x480 node at 0,0 matches one of these
			// rectangles but the same size at 10,0 does not.
			if(elementsAtPoint.size()>1 && device!=null && device instanceof WPScreenController){

                List<DumpNode> toAdd = new ArrayList<>();
				Rectangle[] screenRectanges = new Rectangle[]{new Rectangle(800,480),
						new Rectangle(480,800),
						new Rectangle(854,480),
						new Rectangle(480,854)
				};
				for (DumpNode dumpNode : elementsAtPoint)
                    for(Rectangle screenRect : screenRectanges)
					if(dumpNode.getScreenBounds().equals(screenRect)){
						toAdd.add(dumpNode);
						break;
                    }
				elementsAtPoint.removeAll(toAdd);
				largeDumpNodes.addAll(toAdd);
			} 

			// Same check again; when it fails, the first remaining regular node is returned
			// unscored, and when it holds or no regular node is left, control falls through to
			// scoring.
			if(elementsAtPoint.size()>1 && device!=null && device instanceof WPScreenController){

				List<DumpNode> toAdd = new ArrayList<DumpNode>();
				Rectangle[] screenRectanges = new Rectangle[]{new Rectangle(800,480),
						new Rectangle(480,800),
						new Rectangle(854,480),
						new Rectangle(480,854)
				};
				for (DumpNode dumpNode : elementsAtPoint)
                    for(Rectangle screenRect : screenRectanges)
					if(dumpNode.getScreenBounds().equals(screenRect)){
						toAdd.add(dumpNode);
						break;
                    }
				elementsAtPoint.removeAll(toAdd);
				largeDumpNodes.addAll(toAdd);
			} else if(!elementsAtPoint.isEmpty())
				return elementsAtPoint.get(0);

		// The union is never empty, because every node removed above went into the set, so get(0)
		// is valid.
		elementsAtPoint.addAll(largeDumpNodes);
		DumpNode mostCentered = elementsAtPoint.get(0);
		double distance = distanceToCenter(mostCentered, point);
		int area = elementArea(mostCentered);
		for (DumpNode element : elementsAtPoint) {
			if(mostCentered == element){
				continue;
			}
			double elementDistance = distanceToCenter(element, point);
			// Both deltas divide a difference by the pair's mean, e.g. distances 10 and 12 give
			// 2/11 ≈ 0.18, areas 100 and 150 give 50/125 = 0.4; the area mean uses integer
			// division.
			double delta = (elementDistance - distance) / ((elementDistance + distance) / 2);
			int elementArea = elementArea(element);
			double deltaArea = ((double)(elementArea - area) / ((elementArea + area) / 2));
			double changeFactor = 0.2;
			double deltaAreaFactor = 1;

			// An exact tie keeps the current node unless only the newcomer is a DumpWebElement.
			if (0 == deltaArea && 0 == delta) {
				if (element instanceof DumpWebElement
						&& !(mostCentered instanceof DumpWebElement)) {
					mostCentered = element;
				}
				continue;
			}

			// Close in distance (within ±0.2) and area (within ±1): switch only when the current
			// choice has no text property, so a node with text is kept.
			if (delta < changeFactor && delta > -changeFactor && deltaArea < deltaAreaFactor && deltaArea > -deltaAreaFactor) {

				if (mostCentered.getPropertyValue("text") == null) {
					distance = elementDistance;
					area = elementArea;
					mostCentered = element;
				}				
				continue;
			} else {
				// A newcomer over about three times the current area (400 against 100 gives
				// 300/250 = 1.2) is skipped; one under a third of it is taken.
				if (deltaArea > deltaAreaFactor) {
					continue;
				}
				if (deltaArea < -deltaAreaFactor) {
					distance = elementDistance;
					area = elementArea;
					mostCentered = element;
					continue;
				}
			}
			// Similar area but distance outside ±0.2: the clearly nearer node wins, a farther one
			// is skipped.
			if (delta > changeFactor) {
				continue;
			} else if (delta < -changeFactor) {
				distance = elementDistance;
				area = elementArea;
				mostCentered = element;
			}

		}
		return mostCentered;
	}
	
	/**
	 * Checks the node itself, then each parent up the chain, matching toString case-insensitively;
	 * recursion stops at a null parent.
	 */
	private static boolean hasTextEffectsAncestor(DumpNode element) {
		if (element == null)
			return false;
		if (element.toString().equalsIgnoreCase("UITextEffectsWindow"))
			return true;
		if (element.getParent() == null)
			return false;
		return hasTextEffectsAncestor(element.getParent());
	}

	private static int elementArea(DumpNode element) {		
		return element.getScreenBounds().height * element.getScreenBounds().width;
	}

	/**
	 * Centers use integer halves, so bounds at x 0 with width 5 give center x 2.
	 */
	private static double distanceToCenter(DumpNode element, Point point) {
		Point location = new Point(element.getScreenBounds().x + element.getScreenBounds().width / 2, element.getScreenBounds().y
				+ element.getScreenBounds().height / 2);
		return Point.distance(location.x, location.y, point.x, point.y);
	}
}
