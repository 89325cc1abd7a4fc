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
	 * Selects by "propName=propVal" with an empty list description. Any failure is rethrown as an
	 * InternalException.
	 */
	@FunctionMeta(description="Scroll the list to an element with the given property.\n"
			                  + "NOTE: not all the properties are supported for every platform."
					, returnType=VariantType.Void)
	public Map<String, ?> ScrollTo(AgentCommands commands, @ArgMeta(name="PropName", isMandatory=true) String propName,
																@ArgMeta(name="PropValue", isMandatory=true) String propVal,
				  												@ArgMeta(isMandatory=false, name="Index", defaultValue="0") Integer index) {
		
		try {
			// The return value is discarded. This call matters only for any exception it throws,
			// which is wrapped below.
			this.getXPathAndIndex();
			return commands.elementListSelect("", propName + "=" + propVal, index, false);
		} catch (Exception e) {
			throw new InternalException(e, "Failed to select element in list", InternalException.INTERNAL_ERROR);
		}
		
	}
	
	
}
