/*
 * A list element whose ScrollTo command asks AgentCommands to select an item inside the list found
 * by this object's xpath.
 */
package com.torlelin.image.agent.qtpaddin;

import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.qtpaddin.xmlgen.Type.VariantType;
import com.torlelin.image.AgentCommands;

import java.util.Collection;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class MList extends MObject {

	public MList(Collection<Property> properties, Collection<Property> descriptionProperties, String xRayPath, ObjectID objectID,
            ObjectID.InitSource initSource) {
		super(properties, descriptionProperties, xRayPath, objectID, initSource);
	}
	
	/**
	 * Selects by "propName=propVal" in the list that this object's xpath finds. Any failure is
	 * rethrown as an InternalException.
	 */
	@FunctionMeta(description="Scroll the list to an element with the given property.\n"
			                  + "NOTE: not all the properties are supported for every platform."
					, returnType=VariantType.Void)
	public Map<String, ?> ScrollTo(AgentCommands commands, @ArgMeta(name="PropName", isMandatory=true) String propName,
																@ArgMeta(name="PropValue", isMandatory=true) String propVal,
				  												@ArgMeta(isMandatory=false, name="Index", defaultValue="0") Integer index) {
		
		try {
			// The list is addressed as "xpath=" plus this object's path, and the item as a single
			// "name=value" pair, so PropName "text" with PropValue "OK" gives "text=OK"; Index is
			// passed through unchanged.
			return commands.elementListSelect("xpath=" + this.getXPathAndIndex()[0], propName + "=" + propVal, index, false);
		} catch (Exception e) {
			// The caught exception is kept as the cause of the InternalException.
			throw new InternalException(e, "Failed to select element in list", InternalException.INTERNAL_ERROR);
		}
		
	}
	
	
}
