package com.torlelin.image.agent.appium.backend.commands.element;

import com.torlelin.image.agent.appium.cache.CacheEntry;
import com.torlelin.image.agent.appium.backend.locator.AttributeName;
import com.torlelin.image.agent.appium.backend.locator.Property;
import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

/**
 * An abstract class for commands accessing the element's properties.
 *
 */
abstract class ElementAttributeBaseCommand extends BaseCommand {

	/**
	 * Returns the name's property value of the specified element.
	 * 
	 * @param elem the cache entry of the element,
	 * @param name the name of the property,
	 * @return a string with the property's value.
	 */
	protected String getPropertyValue(CacheEntry elem, Property name) {
		// If the result has no "text" entry, this throws a NullPointerException.
		return api.elementGetProperty(elem.getBackend().getAppType().kind, elem.toXpathString(), 0, name.name).get("text")
				.toString();
	}
	
	/**
	 * Returns the name's attribute value of the specified element.
	 * 
	 * @param elem the cache entry of the element,
	 * @param name the name of the attribute, which we convert to a property in this method,
	 * @return a string with the attribute's value.
	 */
	protected String getAttributeValue(CacheEntry elem, AttributeName name) {
		// The attribute name is mapped to the property name that this element's backend uses.
		Property property = elem.getBackend().mapAttribute(name);
		return api.elementGetProperty(elem.getBackend().getAppType().kind, elem.toXpathString(), 0, property.name).get("text")
				.toString();
	}
}
