/*
 * Keeps a dump tree root and one selected node, paints node outlines over a scaled screen image
 * and picks the node under a mouse point. selectAt and setSelected replace the selection and
 * notify each listener in registration order, while refresh re-marks the tree and fires
 * onRefreshed. saveDump writes the tree under a nodes element that load reads back, and selectAt
 * can also write the picked node to element.xml.
 */
package com.torlelin.image.locator;

import com.torlelin.device.DumpWebElement;
import com.torlelin.device.UIElementDumpNode;
import com.torlelin.device.dump.DumpNode;
import com.torlelin.device.dump.DumpProperty;
import com.torlelin.dumptree.DumpTreeNode;
import com.torlelin.image.agent.android.adb.screen.ui.WebDumpLoader;
import com.torlelin.imagestudio.ErrorLogger;
import com.torlelin.imagestudio.model.AppConfiguration;
import com.torlelin.imagestudio.model.FileUtils;
import com.torlelin.imagestudio.model.ProjectManager;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DumpSelector {

	protected DumpNode selected = null;
	protected DumpNode root = null;
	/**
	 * Keyed by caller id in insertion order; a second addListener with the same id replaces the
	 * listener but keeps its position.
	 */
	private LinkedHashMap<String, SelectionListener> listeners = new LinkedHashMap<String, SelectionListener>();
	/**
	 * Counts refresh calls; selecting does not change it.
	 */
	private int selectCount = 0;

	public DumpSelector(DumpNode root) {
		super();
		this.root = root;
	}

	public DumpNode getRoot() {
		return root;
	}

	public void setRoot(DumpNode root) {
		this.root = root;
	}

	public DumpNode getSelected() {
		return selected;
	}

	public void setSelected(DumpNode selected) {
		if (this.selected != null) {
			this.selected = null;
		}

		this.selected = selected;

		// Listeners are called even when the new selection is null.
		for (SelectionListener listener : listeners.values()) {
			listener.onSelected(this.selected);
		}
	}

	public void paint(Graphics g, double scale, Rectangle clip, int dx, int dy) {
			
			if (root == null) { return; }

			// The whole tree is drawn first and the selected node again on its own, so its green
			// outline lands on top of other outlines.
			paintNode(root, g, scale, clip, dx, dy, true);

			if (selected != null) {
				paintNode(selected, g, scale, clip, dx, dy, false);
			}
	}

	private void paintNode(DumpNode node,Graphics g,double scale,Rectangle clip, int dx, int dy, boolean recurse) {
		Graphics2D g2 = (Graphics2D)g;
		node.init();
		
		// Returning here also skips the children, so nothing below an invisible node is painted.
		if (!node.isVisible()) {
			return;
		}

		// Scrollable nodes get no outline, but their children are still visited.
		if (!node.isScrollable()) {
			Graphics2D copy = (Graphics2D)g2.create();

			// The selected node is green with a 2px stroke; otherwise web nodes are blue,
			// clickable native nodes orange and the rest red.
			if (selected == node) {
				copy.setStroke(new BasicStroke(2));
				copy.setColor(Color.green);
			} else {
				if (node.isWeb()) {
					copy.setColor(Color.blue);
				} else {					
					if (node.isClickable()) {
						copy.setColor(Color.orange);
					} else {
						copy.setColor(Color.red);
					}
				}
			}
			if ( node.getScreenBounds()!=null && !node.isEnabled() ){
				Rectangle boundInParent = node.getScreenBounds() == null? null : DumpSelector.intersect(clip, node.getScreenBounds());
				// Bounds are clipped to clip, then scaled and shifted: x=100 at scale 0.5 with
				// dx=10 gives a left edge at 60.
				copy.drawRect(dx + (int)(boundInParent.x * scale),dy + (int)(boundInParent.y * scale),
						(int)(boundInParent.width * scale),(int)(boundInParent.height * scale));
			}
			copy.dispose();
		}

		if (recurse) {
			for (DumpNode child : node.getChildren()) {
				paintNode(child, g2,scale,clip,dx,dy, true);
			}
		}
	}

	/** Clips c2 to the bounds of c1. */
	private static Rectangle intersect(Rectangle c1, Rectangle c2) {
		Rectangle c;

		// When c2 lies fully inside c1, c2 itself is returned rather than a new rectangle.
		if (c1.contains(c2)) {
			c = c2;
		} else {
			c = (Rectangle) c1.createIntersection(c2);
		}

		return c;

	}

	/** Attaches an overlay to a dump, and marks the nodes that are on screen. */
		public static void attachOverlay(WebDumpLoader wdl, Rectangle b, DumpNode node) {
			if (node != null)
				node.expand();

			DumpWebElement dwe = new DumpWebElement(node, wdl, null);

			UIElementDumpNode.markOnScreen(node, b);
			UIElementDumpNode.markOnScreen(dwe, b);
			UIElementDumpNode.markTopFrom(node, dwe);
		}
	public void refresh(WebDumpLoader wdl, Rectangle b) {
		// Marks are recomputed from root against the new bounds before listeners receive
		// onRefreshed.
		DumpSelector.attachOverlay(wdl,b,root);
		selectCount++;
		for (SelectionListener listener : listeners.values()) {
			listener.onRefreshed(root);
		}
	}
	
	public void addListener(String id,SelectionListener listener) {
		listeners.put(id,listener);
	}
	
	public void removeListener(SelectionListener listener) {
		if ( listener!=null ) {
			// Removes every entry holding an equal listener, whatever its id; a null listener is
			// ignored.
			listeners.entrySet().removeIf(e -> listener.equals(e.getValue()));
		}
	}

	public void saveDump(File file) {
		Document doc;
		try {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException pce) {
			throw new RuntimeException(pce);
		}
		// This nodes element is the one load looks up to rebuild the tree.
		Element nodes = doc.createElement("nodes");
		doc.appendChild(nodes);
		root.writeXml(nodes, doc);

		Transformer tr = null;
		Source source = null;
		OutputStreamWriter writer = null;
		FileOutputStream fos = null;
		Result result = null;
		try
		{
			fos = new FileOutputStream(file);
			// The writer's charset matches the ENCODING property, so the XML declaration agrees
			// with the bytes written.
			writer = new OutputStreamWriter(fos, "utf-8");
		}catch(IOException ioe)
		{
			throw new RuntimeException(ioe);
		}
		TransformerFactory trnfactory = TransformerFactory.newInstance();
		try {
			tr = trnfactory.newTransformer();
		} catch (TransformerConfigurationException tce) {
			try {
				writer.close();
			}
			catch(IOException ex) { }
			throw new RuntimeException(tce);
		}
		source = new DOMSource(doc);
		result = new StreamResult(writer);
		tr.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		tr.setOutputProperty(OutputKeys.INDENT, "yes");
		try
		{
			tr.transform(source, result);
		} catch(TransformerException te)
		{
			throw new RuntimeException(te);
		}

		try {
			writer.close();
			fos.close();
		} catch (Exception ex) {
			ErrorLogger.getInstance().logError(ex);
		}
	}
	
	public void selectAt(int mouseX, int mouseY, double scale) {
		// The old selection is cleared first, so a point over no candidate leaves nothing
		// selected.
		if (selected!= null ){
			selected = null;
		}
		// Mouse coordinates are divided by scale to reach dump coordinates: (300, 150) at scale
		// 1.5 becomes (200, 100).
		Point lastMousePoint  = new Point((int)(mouseX/scale),(int)(mouseY/scale));
		
		ArrayList<DumpNode> nodesAtPoint = new ArrayList<DumpNode>();
		collectAt(root, lastMousePoint, nodesAtPoint);
		int minSize = Integer.MAX_VALUE;
		// In the first pass, the smallest-area node that is not hidden, scrollable or hidden by a
		// parent wins; >= lets the later of equal-area nodes in the pre-order list win.
		for (DumpNode node: nodesAtPoint){
			if ("true".equalsIgnoreCase(node.getPropertyValue("hidden"))  
				|| node.isScrollable()
				|| isHiddenByParent(node)){
				continue;
			}

			// collectAt adds only nodes with non-null bounds, so getScreenBounds is never null
			// here; the long product avoids int overflow and minSize is clamped to
			// Integer.MAX_VALUE.
			long size = node.getScreenBounds().width * (long)node.getScreenBounds().height;
			if (minSize >= size){
				selected = node;
				minSize = size > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) size;
			}
		}
		// This fallback pass runs when every candidate was hidden: it ignores hidden flags but
		// still skips scrollable nodes, and strict > keeps the earliest of equal-area nodes.
		if ( selected == null ){
			for (DumpNode node: nodesAtPoint){
				if ( !node.isScrollable() ) {
					long size = node.getScreenBounds().width * (long)node.getScreenBounds().height;
					if (minSize > size){
						selected = node;
						minSize = size > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) size;
					}
				}
			}
		}
		for (SelectionListener listener : listeners.values()) {
			listener.onSelected(selected);
		}
		// When the app property dump.selected.element is "true", a DumpTreeNode selection is
		// written to element.xml under the config file location; errors only print a stack trace.
		if ( "true".equals(AppConfiguration.getInstance().getProperty("dump.selected.element"))){
			File elemFile = new File(AppConfiguration.getConfigFile(),"element.xml");
			if ( selected instanceof DumpTreeNode ){
				try {
					saveElement(selected, elemFile);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private boolean isHiddenByParent(DumpNode node) {
		// True only when the project does not set objectspy.select.ignoreparents to "true" and the
		// node's parentHidden property is "true" in any case.
		return !"true".equals(ProjectManager.getInstance().getCurrentProject().getProperty("objectspy.select.ignoreparents") )
				&& "true".equalsIgnoreCase(node.getPropertyValue("parentHidden"));
	}

	private static void collectAt(DumpNode node,Point p,ArrayList<DumpNode> res) {
		// The starting node itself is never tested, and recursion continues into every child
		// whether or not that child contains the point or is visible.
		for (DumpNode child : node.getChildren()) {
			if (child.getScreenBounds() != null  && child.getScreenBounds().contains(p) && child.isVisible()) {
				res.add(child);
			}
			
			collectAt(child,p,res);
		}

	}

	
	public static DumpSelector load(File file) {
		try {
			// The file is read twice: once as a DOM for the node structure and once as raw text
			// passed to the DumpTreeNode constructor.
			Document doc = FileUtils.parseXmlFile(file.getAbsolutePath(), false);
			DumpTreeNode root = new DumpTreeNode(null,FileUtils.read(new FileInputStream(file)));
			NodeList nodes = doc.getElementsByTagName("nodes"); 
			// Returns null when there is no nodes element; any exception is logged and also yields
			// null.
			if ( nodes.getLength() <= 0 ){
				return null;
			}
			root.loadFromXml((Element) nodes.item(0));
			return new DumpSelector(root);

		} catch (Exception e) {
			ErrorLogger.getInstance().logError(e);

			return null;
		}
	}

	public int getSelectCount() {
		return selectCount;
	}
	
	private void saveElement(DumpNode e, File file) throws ParserConfigurationException{
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder  = docFactory.newDocumentBuilder();
		Document doc = docBuilder.newDocument();
		Element root = doc.createElement("element");
		doc.appendChild(root);
        // Each property becomes an attribute of the element, followed by xpath (prefixed with
        // "xpath=") and a fresh random uuid.
        LinkedHashMap<String, DumpProperty> props = e.getProperties();
        if (props != null) {
            for (String propertyKey : props.keySet()) {
            	DumpProperty nodeProperty = props.get(propertyKey);
            	root.setAttribute(propertyKey, nodeProperty.getValue());
            }
        }
        String xPath = XPathFinder.getInstance().generateXPath(e, false, true);
        root.setAttribute("xpath", "xpath="+xPath);
        root.setAttribute("uuid", UUID.randomUUID().toString());
		
		Transformer tr = null;
		Source source = null;
		OutputStreamWriter writer = null;
		FileOutputStream fos = null;
		Result result = null;	
		try
		{						
			fos = new FileOutputStream(file);
			writer = new OutputStreamWriter(fos, "utf-8");
		}catch(IOException ioe)
		{
			throw new RuntimeException(ioe);
		}
		TransformerFactory trnfactory = TransformerFactory.newInstance();
		try {
			tr = trnfactory.newTransformer();
		} catch (TransformerConfigurationException tce) {
			try {
				writer.close();
			}
			catch(IOException ex) { }
			throw new RuntimeException(tce);
		}
		source = new DOMSource(doc);	
		result = new StreamResult(writer);
		tr.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		tr.setOutputProperty(OutputKeys.INDENT, "yes");
		try
		{
			tr.transform(source, result);
		} catch(TransformerException te)
		{
			throw new RuntimeException(te);
		}
		
		try {
			writer.close();
			fos.close();
		} catch (Exception ex) {
			ErrorLogger.getInstance().logError(ex);
		}
	}
		
}
