/*
 * Serializes a DumpNode tree into either a DOM Document or a JSONObject by walking it depth-first.
 * For each node, bounds go out first under names picked by StudioConfig.automationMode, then every
 * property with a non-null value and type, then the text property again as content, then the
 * children in order. resolveValue prepares each value, passing web nodes through
 * DumpWebElement.stripIframeSuffix and lower-casing when asked. Each XML element carries its
 * DumpNode as user data so a node can be found from the Document.
 */
package com.torlelin.dumptree;

import com.torlelin.application.StudioConfig;
import com.torlelin.device.DumpWebElement;
import com.torlelin.device.dump.DumpProperty;

import java.awt.Rectangle;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DumpWriter {

	private static Logger _log = Logger.getLogger(DumpWriter.class);

	/**
	 * Converts the dump node tree to an XML document; every element carries its
	 * dump node as user data.
	 * 
	 * @param node      root of the dump tree
	 * @param lowerCase whether property values are lower-cased
	 * @return Document object containing the XML representation of the dump tree
	 * @throws ParserConfigurationException if no document builder can be created
	 */
	@SneakyThrows
	public static Document toXmlDocument(com.torlelin.device.dump.DumpNode node, boolean lowerCase) {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = null;
		try {
			db = dbf.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			// Rethrown unchanged; with @SneakyThrows the checked exception leaves the method
			// without a throws clause.
			throw e;
		}
		Document doc = db.newDocument();
		// The root element takes getNodeName, while children are named from a name property first.
		Element rootNodeElement = doc.createElement(node.getNodeName());
		// Links the element back to its node; a null handler means no callback on DOM clone,
		// import or rename.
		rootNodeElement.setUserData("experitest", node, null);
		doc.appendChild(rootNodeElement);
		appendXml(node, rootNodeElement, doc, lowerCase);
		return doc;
	}

	private static String resolveValue(DumpProperty dp, com.torlelin.device.dump.DumpNode node, boolean lowerCase) {
		// A null value returns null, which both callers skip.
		if (dp.getValue() == null) {
			return null;
		}
		String value = dp.getValue();
		if (node.isWeb()) {
			value = DumpWebElement.stripIframeSuffix(dp, node);
		}
		if (lowerCase) {
			// Applied after iframe stripping, so the stripped text is what gets lower-cased.
			value = value.toLowerCase();
		}
		return value;
	}

	private static void appendXml(com.torlelin.device.dump.DumpNode node, Element xmlElement, Document document,
			boolean lowerCase) {
		Rectangle bounds = node.getScreenBounds();
		if (bounds != null) {
			// Example: bounds (10, 20, 30, 40) give x=10 y=20 width=30 height=40, or dev_x, dev_y,
			// dev_width, dev_height in automation mode.
			xmlElement.setAttribute(StudioConfig.automationMode ? "dev_x" : "x", Integer.toString(bounds.x));
			xmlElement.setAttribute(StudioConfig.automationMode ? "dev_y" : "y", Integer.toString(bounds.y));
			xmlElement.setAttribute(StudioConfig.automationMode ? "dev_width" : "width",
					Integer.toString(bounds.width));
			xmlElement.setAttribute(StudioConfig.automationMode ? "dev_height" : "height",
					Integer.toString(bounds.height));
		}

		// Set after the bounds, so a property of the same type replaces a bounds attribute. A
		// setAttribute failure, such as an illegal attribute name, is logged and only that
		// property is dropped.
		for (DumpProperty dumpProperty : node.getProperties().values()) {
			String value = resolveValue(dumpProperty, node, lowerCase);
			try {
				if ((value != null) && (dumpProperty.getType() != null)) {
					xmlElement.setAttribute(dumpProperty.getType(), value);
				}
			} catch (Exception e) {
				_log.error("Unable to set value for " + dumpProperty.getType() + "=" + value, e);
			}
		}
		if (node.getProperties().containsKey("text")) {
			String text = resolveValue(node.getProperties().get("text"), node, lowerCase);
			try {
				// Done before child elements are appended; setTextContent replaces all existing
				// children, so doing it later would remove them.
				xmlElement.setTextContent(text);
			} catch (Exception e) {
				_log.error("Unable to set content for " + text, e);
			}
		}
		if (node.getChildren().size() > 0) {
			for (com.torlelin.device.dump.DumpNode child : node.getChildren()) {

				// The name comes from html_tag in automation mode or nodeName otherwise, then
				// getNodeName when that gives null; web children are lower-cased and a name
				// createElement rejects becomes node.
				String nodeName = DumpWebElement.stripIframeSuffix(
						child.getProperties().get(StudioConfig.automationMode ? "html_tag" : "nodeName"), child);

				if (nodeName == null) {
					nodeName = child.getNodeName();
				}
				if (child.isWeb()) {
					nodeName = nodeName.toLowerCase();
				}
				Element element;
				try {
					element = document.createElement(nodeName);
				} catch (Exception e) {
					_log.warn("illegal node name: " + nodeName + " will use 'node' as node name", e);
					element = document.createElement("node");

				}

				element.setUserData("experitest", child, null);
				xmlElement.appendChild(element);
				appendXml(child, element, document, lowerCase);
			}

		}
	}

	public static JSONObject toJson(com.torlelin.device.dump.DumpNode node, boolean lowerCase) {
		String nodeName = node.getNodeName();
		JSONObject rootNodeElement = new JSONObject();
		// The root name comes from getNodeName, like the XML root.
		rootNodeElement.put("nodeName", nodeName);
		appendJson(node, rootNodeElement, lowerCase);
		return rootNodeElement;
	}

	private static void appendJson(com.torlelin.device.dump.DumpNode node, JSONObject jsonObject, boolean lowerCase) {
		Rectangle bounds = node.getScreenBounds();
		if (bounds != null) {
			jsonObject.put(StudioConfig.automationMode ? "dev_x" : "x", bounds.x);
			jsonObject.put(StudioConfig.automationMode ? "dev_y" : "y", bounds.y);
			jsonObject.put(StudioConfig.automationMode ? "dev_width" : "width", bounds.width);
			jsonObject.put(StudioConfig.automationMode ? "dev_height" : "height", bounds.height);
		}

		for (DumpProperty dumpProperty : node.getProperties().values()) {
			String value = resolveValue(dumpProperty, node, lowerCase);
			try {
				if ((value != null) && (dumpProperty.getType() != null)) {
					jsonObject.put(dumpProperty.getType(), value);
				}
			} catch (Exception e) {
				_log.error("Unable to set value for " + dumpProperty.getType() + "=" + value, e);
			}
		}
		if (node.getProperties().containsKey("text")) {
			String text = resolveValue(node.getProperties().get("text"), node, lowerCase);
			try {
				// Text is stored again under textContext, besides its own property key.
				jsonObject.put("textContext", text);
			} catch (Exception e) {
				_log.error("Unable to set content for " + text, e);
			}
		}
		// WEB for web nodes, else INSTRUMENTED when isClickable is false and NONINSTRUMENTED when
		// it is true.
		String dumpElementType = "";
		if (node.isWeb()) {
			dumpElementType = "WEB";
		} else {
			if (!node.isClickable()) {
				dumpElementType = "INSTRUMENTED";
			} else {
				dumpElementType = "NONINSTRUMENTED";
			}
		}
		jsonObject.put("dumpElementType", dumpElementType);
		if (node.getChildren().size() > 0) {
			ArrayList<JSONObject> children = new ArrayList<>();
			for (com.torlelin.device.dump.DumpNode child : node.getChildren()) {

				String nodeName = DumpWebElement.stripIframeSuffix(
						child.getProperties().get(StudioConfig.automationMode ? "html_tag" : "nodeName"), child);

				if (nodeName == null) {
					nodeName = child.getNodeName();
				}
				if (child.isWeb()) {
					nodeName = nodeName.toLowerCase();
				}
				JSONObject childObject = new JSONObject();
				// nodeName is put before appendJson runs, so a property typed nodeName overwrites
				// it.
				childObject.put("nodeName", nodeName != null ? nodeName : "node");
				children.add(childObject);
				appendJson(child, childObject, lowerCase);
			}
			if (children.size() > 0) {
				jsonObject.put("children", children);
			}
		}
	}
}
