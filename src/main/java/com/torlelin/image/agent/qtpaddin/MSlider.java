/*
 * Represents a slider element. A static block builds its property metadata from the superclass
 * table plus a Decimal value and Integer low and up bounds, and the constructor passes every
 * argument to MObject unchanged.
 */
package com.torlelin.image.agent.qtpaddin;

import com.torlelin.image.AgentCommands;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.qtpaddin.ObjectID.InitSource;
import com.torlelin.image.agent.qtpaddin.xmlgen.Type.VariantType;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class MSlider extends MObject  {
	
	/**
	 * Shared by all MSlider instances and filled once, when the class loads.
	 */
	private static Map<String, PropertyMeta> propertiesMeta;
	
	static {
		// Looks up the direct superclass at run time; asSubclass throws ClassCastException during
		// class initialisation if that superclass is not an AbstractTestableObject.
		Class<? extends AbstractTestableObject> supty = MSlider.class.getSuperclass().asSubclass(AbstractTestableObject.class);
		propertiesMeta = new HashMap<String, PropertyMeta>(
				AbstractTestableObject.getPropsMeta(supty));
		// The table is a fresh HashMap copy, so these puts leave the superclass table untouched
		// and only replace entries with the same key here.
		propertiesMeta.put("value", new PropertyMeta("value",VariantType.Decimal, false));
		propertiesMeta.put("low_bound", new PropertyMeta("low_bound",VariantType.Integer, true));
		propertiesMeta.put("up_bound", new PropertyMeta("up_bound",VariantType.Integer, true));
		
	}
		
	public MSlider(
			Collection<Property> properties, 
			Collection<Property> extraPropeties, 
			String className, 
			ObjectID objectId, 
			InitSource source) {
		
		super(properties, extraPropeties, className, objectId, source);		
	}

	@FunctionMeta(
			description = "Slide to the specified value. Not implemented yet."
			)
	public Map<String, Object> Slide(AgentCommands controller,
			@ArgMeta(name="Value", isMandatory = true) Integer value) {
		// No operation.
		throw new InternalException(null, "Not implemented yet.", InternalException.INTERNAL_ERROR);
	}
}
