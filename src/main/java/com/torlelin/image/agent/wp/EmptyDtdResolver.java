/*
 * Answers every external entity or DTD lookup from a SAX parser with empty content, so the parser
 * reads the empty source instead of the referenced id.
 */
package com.torlelin.image.agent.wp;

import java.io.StringReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

class EmptyDtdResolver implements EntityResolver {
	EmptyDtdResolver(WPDeviceImpl agentDeviceControllerManager) {
		owner = agentDeviceControllerManager;
	}
	
	final WPDeviceImpl owner;
	@Override
	public InputSource resolveEntity(String publicId, String systemId) {
		return new InputSource(new StringReader(""));
	}
}
