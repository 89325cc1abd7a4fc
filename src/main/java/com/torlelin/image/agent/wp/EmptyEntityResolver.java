/*
 * Resolves every entity a SAX parser asks for to a fresh empty input source, ignoring both the
 * public and the system id.
 */
package com.torlelin.image.agent.wp;

import java.io.StringReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

class EmptyEntityResolver implements EntityResolver {
	EmptyEntityResolver(WPDeviceImpl agentDeviceControllerManager) {
		owner = agentDeviceControllerManager;
	}
	
	final WPDeviceImpl owner;
	@Override
	public InputSource resolveEntity(String publicId, String systemId) {
		return new InputSource(new StringReader(""));
	}
}
