/*
 * Button test object that adds nothing of its own: the constructor passes every argument to
 * MObject, so all its behaviour is inherited.
 */
package com.torlelin.image.agent.qtpaddin;

import java.util.Collection;

import org.springframework.stereotype.Component;

@Component
public class MButton extends MObject {

    public MButton(Collection<Property> descriptionProperties,
                   Collection<Property> properties,
                   String preferredName,
                   ObjectID objectIDInfo,
                   ObjectID.InitSource initSrc) {
        super(descriptionProperties, properties, preferredName, objectIDInfo, initSrc);
    }

}
