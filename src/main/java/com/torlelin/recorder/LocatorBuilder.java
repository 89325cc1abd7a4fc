/*
 * Builds an XPath selector that picks out one dump node within an XML rendering of the whole dump
 * tree. buildLocator tries identifier attributes in priority order and returns at the first XPath
 * that matches exactly one element, narrowing a multi-match by the node's class where possible.
 * Failing that, it uses a 1-based positional XPath found for the first ambiguous attribute.
 * createUniqueName separately derives element names the project does not yet use.
 */
package com.torlelin.recorder;

import com.torlelin.device.DumpWebElement;
import com.torlelin.device.dump.DumpNode;
import com.torlelin.device.dump.DumpProperty;
import com.torlelin.dumptree.DumpWriter;
import com.torlelin.imagestudio.model.ImageProject;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class LocatorBuilder {
	
	private static Logger _log = Logger.getLogger(LocatorBuilder.class);

	/**
	 * Priority order for buildLocator: earlier attributes are tried first, so placeholder wins
	 * over text, and class is the last resort.
	 */
	private static String[] identifierAttributes = new String[] {
		"placeholder", "hint", "contentDescription", "accessibilityIdentifier", "text", "id", "accessibilityLabel", "class"
	};

	/** The value as an element name, with 1, 2... appended while the project has an element of that name. */
	public static String createUniqueName(ImageProject project, String value) {
		String name = value.trim();
		// Each suffix is appended to the trimmed original rather than to the previous try, so
		// taken names give Login, Login1, Login2; a null project returns the trimmed value
		// unchanged.
		for (int i = 1; project != null && project.hasTag(name, false); i++)
			name = value.trim() + i;
		return name;
	}

	public static ElementSelector buildLocator(DumpNode node, DumpNode root) {

		String xpath = null;
		ElementSelector retVal = null;
		String indexedXpath = null;
		
		Document doc = DumpWriter.toXmlDocument(root, false);

		for(String attribute : identifierAttributes){
			if(node.getProperties().containsKey(attribute)){
				
				String value = DumpWebElement.stripIframeSuffix(node.getProperties().get(attribute), node);
				// Attributes that are absent, or whose value is null or empty after
				// stripIframeSuffix, are skipped; with no match the loop also moves on to the next
				// attribute.
				if(value != null && !value.isEmpty()){
					String validatedAttribute = attribute;
					
					XPathFactory xPathfactory = XPathFactory.newInstance();
					XPath xp = xPathfactory.newXPath();
					
					xpath = "//*[@" + validatedAttribute + "=" + "'" + value + "']";
					XPathExpression expr = null;
					try{
						expr = xp.compile(xpath);
						Object result = expr.evaluate(doc, XPathConstants.NODESET);
						
						NodeList nodes = (NodeList)result;
						if(nodes.getLength() == 0){
							_log.error("Xpath wasn't found '" + xpath + "'");
							continue;
						} else if(nodes.getLength() == 1){
							retVal = new ElementSelector();
							retVal.xpath = xpath;
							// Clickable nodes get a flagged selector carrying only the XPath;
							// non-clickable ones also keep the attribute name and value.
							if(node.isClickable()){
								retVal.flagged = true;
							} else {
								retVal.flagged = false;
								retVal.key = validatedAttribute;
								retVal.value = value;
							}
							return retVal;
						} else {
							
							if ((!"class".equals(attribute)) && (node.getPropertyValue("class") != null))
							{
								String xpath2 = "//*[@" + validatedAttribute + "=" + "'" + value + "'" + " and @class=" + "'" + node.getPropertyValue("class") + "'" + "]";
								try{
									expr = xp.compile(xpath2);
									result = expr.evaluate(doc, XPathConstants.NODESET);
									NodeList nodes2 = (NodeList)result;
									if(nodes2.getLength() == 1){
										retVal = new ElementSelector();
										retVal.xpath = xpath2;
										if(node.isClickable()){
											retVal.flagged = true;
										} else {
											retVal.flagged = false;
											retVal.key = validatedAttribute;
											retVal.value = value;
										}
										return retVal;
									}
								} catch(Exception e){}
							}
							
							if (indexedXpath == null) {
								for (int i = 0; i < nodes.getLength(); i++) {
									Object data = nodes.item(i).getUserData("experitest");
									if (node.equals(data)) {
										indexedXpath = "(" + xpath + ")[" + (i + 1) + "]";
										break;
									}
								}
							}
							_log.error("Element could not be identified in the document '" + xpath + "'");
						}
					} catch(XPathExpressionException e){
						_log.error("Exception while compiling xpath '" + xpath + "'", e);
					}
				}
			}
		}
		// Reached only when no attribute gave a unique match; positional selectors are always
		// flagged.
		if(indexedXpath != null){
			retVal = new ElementSelector();
			retVal.flagged = true;
			retVal.xpath = indexedXpath;
			return retVal;
		}
		
		// With no selector found, a node without a class throws, while a node with one yields
		// null.
		String className = node.getPropertyValue("class");
		if(className == null || className.isEmpty()){
			_log.error("No class field was found " + node.toString());
			throw new RuntimeException("Element doesn't have a class");
		}
		return null;
	}
}
