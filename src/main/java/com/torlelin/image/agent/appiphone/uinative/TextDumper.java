/*
 * Turns element lists and dump trees into text laid out like the screen, with cells separated by
 * tabs and rows by newlines. Entries are sorted by y, then x, then area. A new row starts when an
 * entry's top lies below the row's lowest bottom edge or below some member's bottom edge. Each row
 * is then sorted by x and joined. getOrderedText can first cut the elements down to text leaves.
 * When a contained-area search finds no text, it falls back to the smallest text element under the
 * area's center.
 */
package com.torlelin.image.agent.appiphone.uinative;

import com.torlelin.device.DumpWebElement;
import com.torlelin.device.dump.DumpNode;
import com.torlelin.image.agent.DumpElementWebElement;
import com.torlelin.image.agent.android.adb.screen.ui.WebDumpElement;
import com.torlelin.image.agent.android.adb.screen.ui.WebDumpLoader;
import com.torlelin.imagestudio.model.AppConfiguration;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.openqa.selenium.Dimension;
import org.openqa.selenium.Point;
import org.openqa.selenium.WebElement;

public class TextDumper {
	
	/**
	 * Wraps every loaded dump element so the text functions can read its text, location and size
	 * through the WebElement interface.
	 */
	public static List<WebElement> wrapElements(WebDumpLoader dl) {
		ArrayList <WebElement> res = new ArrayList<WebElement>();
		for (WebDumpElement elem:dl.getElements()) {
			res.add(new DumpElementWrapper(elem, dl));
		}
		return res;
	}
	
	/**
	 * rec and rec2 become the area and ignore rectangles of getTextInArea, which does no leaf
	 * filtering unless the configuration asks for it.
	 */
	public static String getTextFromDump(WebDumpLoader dl, Rectangle rec, boolean intersect, Rectangle rec2) {
		return getTextInArea(wrapElements(dl),rec,intersect,rec2);
	}
	
	/**
	 * Returns the text of the smallest element whose bounds contain the center of rec, or an empty
	 * string when none has text. For example, rec (0,0,100,40) is probed at point (50,20).
	 */
	public static String getTextAtCenter(List<WebElement> elements,Rectangle rec) {
		WebElement bestMatch = null;
		int minArea = Integer.MAX_VALUE;
		int x = rec.x + rec.width/2;
		int y = rec.y + rec.height/2;
		for (WebElement e: elements) {
			if (e instanceof DumpElementWebElement) {
				// Dump-backed elements whose search element reports enabled are passed over.
				if (((DumpElementWebElement) e).getSearchElement().isEnabled()) {
					continue;
				}
			}
			Rectangle erec = new Rectangle(e.getLocation().x, e.getLocation().y,  e.getSize().width, e.getSize().height);
			if (erec.contains(x, y)) {
				if (e.getText() != null && !e.getText().isEmpty()) {
					int ea = erec.width * erec.height;
					// The comparison is strict, so of two equal-area matches the first in the list
					// is kept.
					if (ea < minArea) {
						minArea = ea;
						bestMatch = e;
					}
				}
			}
		}
		if (bestMatch != null) {
			return bestMatch.getText();
		} else {
			return "";
		}
	}

	/**
	 * Walks depth-first in child order and keeps only childless nodes with a text property. A
	 * parent's own text is never collected.
	 */
	private static void collectLeaves(DumpNode n, ArrayList<DumpNode> res) {
		if (n.getChildren() == null || n.getChildren().size() == 0) {
			if (n.getProperties().get("text") != null) {
				res.add(n);
			}
		} else {
			for (DumpNode child : n.getChildren()) {
				collectLeaves(child, res);
			}
		}
	}
	
	public static String getDumpText(DumpNode n) {
		ArrayList<DumpNode> leaves = new ArrayList<DumpNode>();
		collectLeaves(n, leaves);
		DumpNode[] list = leaves.toArray(new DumpNode[]{});
		Arrays.sort(list, new DumpPositionComparator());
		StringBuffer res = new StringBuffer();
		int minY = -1;
		int maxY = -1;
		ArrayList<ArrayList<DumpNode>> rows = new ArrayList<ArrayList<DumpNode>>();
		ArrayList<DumpNode> currentRow = new ArrayList<DumpNode>();
		// The first row is added empty before the loop, so input without text leaves one empty row
		// and the output is a single newline.
		rows.add(currentRow);
		// group nodes into rows by vertical overlap
		for (DumpNode e : list) {
			
			if (minY != -1) {
				boolean separate = false;
				for (DumpNode rowEntry : currentRow) {
					// A member whose bottom edge is at or above the new top (bottom < y+1) forces
					// a new row even when maxY still overlaps. For example, with members y0 h20
					// and y0 h50 and a next node at y25, maxY 50 overlaps but the first member
					// ends at 20, so a new row starts.
					if (rowEntry.getScreenBounds().y + rowEntry.getScreenBounds().height < (e.getScreenBounds().y + 1)) {
						separate = true;
						break;
					}
				}
				if (maxY < e.getScreenBounds().y || separate) {
					currentRow = new ArrayList<DumpNode>();
					rows.add(currentRow);
					minY = e.getScreenBounds().y;
					maxY = e.getScreenBounds().y + e.getScreenBounds().height;
				} else {
					int t = e.getScreenBounds().y + e.getScreenBounds().height;
					// The node joins the row and may push the row's lowest bottom edge down.
					if (t > maxY)maxY = t;
				}
				
				currentRow.add(e);
			} else {
				minY = e.getScreenBounds().y;
				maxY = e.getScreenBounds().y + e.getScreenBounds().height;
				currentRow.add(e);
			}
		}
		for (ArrayList<DumpNode> row : rows) {
			// Rows are built in y order, so each row is re-sorted by x to read left to right. The
			// stable sort keeps the y order for equal x.
			Collections.sort(row, new DumpXComparator());
		}
		for (ArrayList<DumpNode> row : rows) {
			for (DumpNode elem : row) {
				// Every cell, including the last in a row, is followed by a tab.
				res.append(DumpWebElement.stripIframeSuffix(elem.getProperties().get("text"), elem));
				res.append("\t");
			}
			res.append("\n");
		}
		
		return res.toString();
	}
	
	/**
	 * Extracts text from an area of elements
	 * 
	 * @param elements
	 *            - list of elements to consider
	 * @param rec
	 *            - if set, only elements in this area are considered
	 * @param intersect
	 *            - if set, elements intersecting the area are considered
	 *            instead of only contained ones
	 * @param ignore
	 *            - if set, intersecting elements that contain this area are ignored
	 * @return - a string which is composed of all the text in this are
	 */
	public static String getTextInArea(List<WebElement> elements,
			Rectangle rec, boolean intersect, Rectangle ignore) {
		return getOrderedText(elements, rec, intersect, ignore, false);
	}

	/**
	 * Works like getDumpText but on WebElements, with area filtering and an optional reduction to
	 * text leaves first.
	 */
	public static String getOrderedText(List<WebElement> elements,
			Rectangle rec, boolean intersect, Rectangle ignore, boolean onlyLeafs) {

		ArrayList<ElementData> elems = new ArrayList<ElementData>();
		ArrayList<CandidateElement> candidates = new ArrayList<CandidateElement>();
		for (WebElement elem : elements) {
			CandidateElement ce = new CandidateElement();
			ce.element = elem;
			candidates.add(ce);
		}
		// Leaf filtering also turns on when the loaded leafs.only property is "true". Prefixing ""
		// turns a missing property into "null", so the check does not throw.
		String order = AppConfiguration.getInstance().loadProperties(true).getProperty("leafs.only");
		List<WebElement> leafs = null;
		if (onlyLeafs || "true".equals("" + order)) {
			leafs = getLeafElements(candidates);
		} else {
			leafs = new ArrayList<WebElement>();
			for (WebElement ce : elements) {
				leafs.add(ce);
			}
		}
		for (WebElement e : leafs) {
			ElementData ed = null;
			String elemText = e.getText();
			// Elements without text are dropped before any area test.
			if (elemText != null && !elemText.isEmpty()) {
				ed = new ElementData();
				ed.text = elemText;
				Point p = e.getLocation();
				Dimension d = e.getSize();
				ed.rec = new Rectangle(p.x, p.y, d.width, d.height);
			} else {
				continue;
			}
			if (rec != null) {
				// Intersect mode keeps boxes that overlap rec, except those that fully contain
				// ignore when it is set. Contain mode keeps only boxes wholly inside rec.
				if (intersect) {
					if (rec.intersects(ed.rec)) {
						if (ignore == null || !ed.rec.contains(ignore)) {
							elems.add(ed);
						}
					}
				} else {
					if (rec.contains(ed.rec)) {
						elems.add(ed);
					}
				}
			} else {
				elems.add(ed);
			}
		}
		ElementData[] list = elems.toArray(new ElementData[] {});
		Arrays.sort(list, new ElementDataPositionComparator());
		StringBuffer res = new StringBuffer();
		int minY = -1;
		int maxY = -1;
		ArrayList<ArrayList<ElementData>> rows = new ArrayList<ArrayList<ElementData>>();
		ArrayList<ElementData> currentRow = null;
		currentRow = new ArrayList<ElementData>();
		rows.add(currentRow);
		// group elements into rows by vertical overlap
		for (ElementData e : list) {
			if (minY != -1) {
				boolean separate = false;
				for (ElementData rowEntry : currentRow) {
					if (rowEntry.rec.y + rowEntry.rec.height < (e.rec.y + 1)) {
						separate = true;
						break;
					}
				}
				if (maxY < e.rec.y || separate) {
					currentRow = new ArrayList<ElementData>();
					rows.add(currentRow);
					minY = e.rec.y;
					maxY = e.rec.y + e.rec.height;
				} else {
					int t = e.rec.y + e.rec.height;
					if (t > maxY)
						maxY = t;
				}

				currentRow.add(e);
			} else {
				minY = e.rec.y;
				maxY = e.rec.y + e.rec.height;
				currentRow.add(e);
			}
		}
		for (ArrayList<ElementData> row : rows) {
			Collections.sort(row, new ElementDataXComparator());
		}

		// Every kept entry already has non-empty text, so hasText is true exactly when some
		// element passed the filters.
		boolean hasText = false;
		for (ArrayList<ElementData> row : rows) {
			for (ElementData elem : row) {
				res.append(elem.text);
				res.append("\t");
				if (elem.text != null && !elem.text.isEmpty()) {
					hasText = true;
				}
			}
			res.append("\n");
		}

		String r = res.toString();
		// Used only in contain mode with an area. A rec smaller than every text box keeps nothing,
		// so the center lookup runs over the full original list, not the leaves.
		if (!hasText && rec != null && !intersect) {
			return getTextAtCenter(elements, rec);
		}
		return r;
	}

	// Keeps the elements with text whose bounds contain no other element with text
	private static ArrayList<WebElement> getLeafElements(
			ArrayList<CandidateElement> candidates) {
		// Counts pair comparisons for the printed count only.
		int order = 0;
		ArrayList<WebElement> leafs = new ArrayList<WebElement>();
		for (CandidateElement a : candidates) {
			// Text and bounds are read once per candidate and cached on it, because the inner loop
			// revisits every candidate.
			if (a.text == null) {
				a.text = a.element.getText();
			}
			if (a.text == null || a.text.isEmpty()) {
				a.skipped = true;
				continue;
			}
			boolean contains = false;
			if (a.rec == null) {
				a.rec = new Rectangle(a.element.getLocation().x, a.element
						.getLocation().y, a.element.getSize().width,
						a.element.getSize().height);
			}
			// Only candidates not yet marked skipped are tested. Those without text, those already
			// kept and those already rejected as containers are no longer compared against.
			for (CandidateElement b : candidates) {
				if (b.skipped)
					continue;
				if (b.text == null) {
					b.text = b.element.getText();
				}
				if (b.text == null || b.text.isEmpty()) {
					b.skipped = true;
					continue;
				 }
				// CandidateElement does not override equals, so this skips only the same object.
				if (b.equals(a))
					continue;
				order++;
				if (b.rec == null) {
					b.rec = new Rectangle(b.element.getLocation().x, b.element
							.getLocation().y, b.element.getSize().width,
							b.element.getSize().height);
				}
				// contains is true for equal rectangles. Of two text elements with identical
				// bounds, the one checked first is rejected, and the later one is kept.
				if (a.rec.contains(b.rec)) {
					a.skipped = true;
					contains = true;
					break;
				}
			}
			// A kept leaf is marked skipped as well, so later candidates are not compared against
			// it.
			if (!contains) {
				leafs.add(a.element);
				a.skipped = true;
			}
		}
		System.out.println("Order: " + order);
		return leafs;
	}

}
