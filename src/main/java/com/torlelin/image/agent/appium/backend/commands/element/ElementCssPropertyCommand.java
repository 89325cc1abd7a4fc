/*
 * Reads the effective CSS value of an element's style property by running a generated JavaScript
 * snippet through hybridRunJavascript. runCommand looks up the cached element, builds the script
 * from its normalized XPath and the property name, and returns the "text" entry the script runner
 * reports.
 */
package com.torlelin.image.agent.appium.backend.commands.element;

import com.torlelin.image.agent.appium.cache.CacheEntry;
import com.torlelin.image.agent.appium.backend.locator.XPathConverter;
import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.text.WordUtils;

public class ElementCssPropertyCommand extends BaseCommand {

	/**
	 * Converts a hyphenated CSS name to the camelCase key style objects use: "background-color"
	 * splits into "background" and "color" and becomes "backgroundColor". Null is returned as is,
	 * and names starting with "-" or having no hyphen keep their form.
	 */
	private static String toCamelCase(String name) {
		if (name == null)
			return name;
		String capsCamel = name;
		if (!name.startsWith("-")) {
			String[] tokens = name.split("-");
			if (tokens.length > 1) {
				String capitalizedRest = Arrays.stream(tokens).skip(1)
						.map(token -> WordUtils.capitalize(token))
						.collect(Collectors.joining());
				capsCamel = tokens[0] + capitalizedRest;
			}
		}
		// Checked after conversion and case-insensitively, so "float", "FLOAT" and "styleFloat"
		// all become "cssFloat", the name style objects use for float.
		if ("float".equalsIgnoreCase(capsCamel) || "cssFloat".equalsIgnoreCase(capsCamel)
				|| "styleFloat".equalsIgnoreCase(capsCamel)) {
			return "cssFloat";
		}
		return capsCamel;
	}

	private static String buildStyleScript(String xpath, String propertyName) {
		// Both values are escaped for a JavaScript string literal because they go inside
		// double-quoted slots; a quote in an XPath like //a[@id="x"] would otherwise end the
		// literal early.
		String newPropertyName = StringEscapeUtils.escapeEcmaScript(toCamelCase(propertyName));
		String hexedXpath = StringEscapeUtils.escapeEcmaScript(xpath);
		// The helpers try the computed style from the document's default view first; an empty
		// value falls back to the cascaded style, which climbs to parent elements while the value
		// is "inherit".
		String format = "var isElement1 = function(node, opt_tagName) {" + 
				"    return !!node && node.nodeType == 1 && (!opt_tagName || node.tagName.toUpperCase() == opt_tagName);" + 
				"};" + 
				"var getParentElement1 = function(node) {" + 
				"    var elem = node.parentNode;" + 
				"    while (elem && elem.nodeType != 1 && elem.nodeType != 9 && elem.nodeType != 11) {" + 
				"        elem = elem.parentNode;" + 
				"    }" + 
				"    return (isElement1(elem) ? elem : null);" + 
				"};" + 
				"var getOwnerDocument1 = function(node) {" + 
				"    if (node == null) {" + 
				"        return null;" + 
				"    }" + 
				"    return node.nodeType == 9 ? node : (node.ownerDocument || node.document);" + 
				"};" + 
				"var getCascadedStyle_1 = function(elem, styleName) {" + 
				"    var style = elem.currentStyle || elem.style;" + 
				"    var value = style[styleName];" + 
				"    if (!(value !== void 0)) {" + 
				"        value = style.getPropertyValue(styleName);" + 
				"    }" + 
				"    if (value != 'inherit') {" + 
				"        return (value !== void 0) ? value : null;" + 
				"    }" + 
				"    var parent = getParentElement1(elem);" + 
				"    return parent ? getCascadedStyle_1(parent, styleName) : null;" + 
				"};" + 
				"var getComputedStyle1 = function(element, property) {" + 
				"    var doc = getOwnerDocument1(element);" + 
				"    if (doc.defaultView && doc.defaultView.getComputedStyle) {" + 
				"        var styles = doc.defaultView.getComputedStyle(element, null);" + 
				"        if (styles) {" + 
				"            return styles[property] || styles.getPropertyValue(property) || '';" + 
				"        }" + 
				"    }" + 
				"    return '';" + 
				"};" + 
				"var getEffectiveStyle1 = function(elem, styleName) {" + 
				"    var style = getComputedStyle1(elem, styleName) || getCascadedStyle_1(elem, styleName);" + 
				"    if (style === null) {" + 
				"        return null;" + 
				"    }" + 
				"    return style;" + 
				"};" + 
				"var found = document.evaluate(\"%s\", document, null, XPathResult.ANY_TYP, null);" + 
				"var element = found.iterateNext();" + 
				"var result = '';" + 
				"if (element != null) {" + 
				"    result = getEffectiveStyle1(element, \"%s\")" + 
				"}";
		// The XPath fills the first slot and the property name the second, in template order.
		return String.format(format, hexedXpath, newPropertyName);
	}

	@Override
	protected void runCommand() {
		CacheEntry elem = this.api.getElementDataFromAppiumId(getStringParam("id"));
		String xpath = XPathConverter.normalizeXpath(elem.getLocator());
		String propertyName = getStringParam("propertyName");
		String escapedScript = buildStyleScript(xpath, propertyName); 
		Object cssValue = this.api.hybridRunJavascript(elem.getLocator(), 0, escapedScript).get("text");
		setResult(cssValue);
	}

}
