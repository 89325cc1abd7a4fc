/*
 * An image-view element type that adds no behaviour of its own and hands every constructor
 * argument straight to MObject.
 */
package com.torlelin.image.agent.qtpaddin;

import java.util.Collection;

import org.springframework.stereotype.Component;

@Component
public class MImageView extends MObject {
	
	public MImageView(Collection<Property> properties, Collection<Property> descriptionProperties, String xRayPath, ObjectID objectID,
            ObjectID.InitSource initSource) {
		super(properties, descriptionProperties, xRayPath, objectID, initSource);
	}

}
