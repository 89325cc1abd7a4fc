/*
 * Represents an on/off switch whose metadata adds a Boolean checked property to the inherited
 * table. Its Switch operation sends a set-property command for the element's xpath and index to
 * the controller. It returns the controller's map, or an error map when the call throws or reports
 * an error message.
 */
package com.torlelin.image.agent.qtpaddin;

import com.torlelin.image.AgentCommands;
import com.torlelin.image.agent.qtpaddin.ObjectID.InitSource;
import com.torlelin.image.agent.qtpaddin.xmlgen.Type.VariantType;
import com.torlelin.imagestudio.command.CommandRegistry;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class MSwitch extends MObject {
	private static Map<String, PropertyMeta> propertiesMeta;
	
	static {
		Class<? extends AbstractTestableObject> supty = MSwitch.class.getSuperclass().asSubclass(AbstractTestableObject.class);
		propertiesMeta = new HashMap<String, PropertyMeta>(
				AbstractTestableObject.getPropsMeta(supty));
		propertiesMeta.put("checked", new PropertyMeta("checked",VariantType.Boolean, false));
		
	}

		public MSwitch(
				Collection<Property> properties, 
				Collection<Property> extraPropeties, 
				String className, 
				ObjectID objectId, 
				InitSource source) {
			
			super(properties, extraPropeties, className, objectId, source);		
		}
		
		@FunctionMeta(
				description = "Switch on or off."
				)
		public Map<String, Object> Switch(AgentCommands controller,
				@ArgMeta(name="On", isMandatory = false, defaultValue="true") Boolean on) {
			// Declared outside the try so the finally block can inspect whichever map was
			// produced.
			Map<String, Object> res = null;
			try{
				// Slot 0 of getXPathAndIndex is the xpath, sent with an xpath= prefix, and slot 1
				// is the Integer index. A null On argument fails in toString and ends in the catch
				// as NullPointerException:null.
				res = (Map<String, Object>) controller.elementSetProperty("NATIVE", "xpath="+this.getXPathAndIndex()[0], 
														(Integer)this.getXPathAndIndex()[1], "on", on.toString());
				res.put("retKey", CommandRegistry.getInstance().getCommand("elementSetProperty").getReturnKey());
				return res;
			}catch (Exception e){
				res = new HashMap<String, Object>();
				res.put("status", "false");
				res.put("retKey", "errorMessage");
				res.put("errorMessage", e.getClass().getSimpleName() +":"+ e.getMessage());	
				return res;
			}finally{
				// Runs after the return value is chosen but changes that same map. A controller
				// map carrying a non-empty errorMessage therefore still reaches the caller with
				// status false.
				if (res != null && res.containsKey("errorMessage") && res.get("errorMessage")!= null && !"".equals(res.get("errorMessage"))){
					res.put("status", "false");
					res.put("retKey", "errorMessage");
				}
			}
		}
}
