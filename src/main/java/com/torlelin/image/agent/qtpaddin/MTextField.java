/*
 * Represents a text field. Its metadata replaces the inherited text entry with a String one and
 * adds placeholder, and each of its three operations sends one native command for the element's
 * xpath and index. Focus and SetText return the controller's map as it is, while getText also
 * records which key holds the result. Each operation turns a thrown exception into a map with
 * status false and an errorMessage naming the exception class and message.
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
public class MTextField extends MObject {
	
	private static Map<String, PropertyMeta> propertiesMeta;
	
	static {
		Class<? extends AbstractTestableObject> supty = MTextField.class.getSuperclass().asSubclass(AbstractTestableObject.class);
		propertiesMeta = new HashMap<String, PropertyMeta>(
				AbstractTestableObject.getPropsMeta(supty));
		// Removing before putting gives text a fresh String-typed entry, whatever the superclass
		// registered under that key.
		propertiesMeta.remove("text");
		propertiesMeta.put("text", new PropertyMeta("text",VariantType.String, false));
		propertiesMeta.put("placeholder", new PropertyMeta("placeholder",VariantType.String, true));
		
	}
		
	public MTextField(
			Collection<Property> properties, 
			Collection<Property> extraPropeties, 
			String className, 
			ObjectID objectId, 
			InitSource source) {
		
		super(properties, extraPropeties, className, objectId, source);		
	}


	@FunctionMeta(
			description = "Set keyboard focus on this text field."
			)
	public Map<String, Object> Focus(AgentCommands controller) {
		Map<String, Object> res = null;
		try{
				// Slot 0 of getXPathAndIndex is the xpath, sent with an xpath= prefix, and slot 1
				// is the Integer index passed to the controller.
				return (Map<String, Object>) controller.click("NATIVE", "xpath="+this.getXPathAndIndex()[0], (Integer)this.getXPathAndIndex()[1], 1);
			}catch (Exception e){
				// Error maps have the same shape in all three operations: status false, retKey
				// pointing at errorMessage, and errorMessage as SimpleName:message, for example
				// NullPointerException:null when the exception has no message.
				res = new HashMap<String, Object>();
				res.put("status", "false");
				res.put("retKey", "errorMessage");
				res.put("errorMessage", e.getClass().getSimpleName() +":"+ e.getMessage());
				return res;
			}finally{
				if (res != null && res.containsKey("erroMessage") && res.get("erroMessage")!= null && !"".equals(res.get("erroMessage"))){
					res.put("status", "false");
					res.put("retKey", "erroMessage");
				}
			}

	}

	@FunctionMeta(
			description = "Set (override) the text of this field."
			)
	public Map<String, Object> SetText(AgentCommands controller,
			@ArgMeta(name="Text", isMandatory = true) String text) {
		Map<String, Object> res =  null;
		try{
				// Unlike getText, no retKey is added, so the caller receives exactly the map the
				// controller built.
				return (Map<String, Object>) controller.elementSendText("NATIVE", "xpath="+this.getXPathAndIndex()[0], (Integer)this.getXPathAndIndex()[1], text);
		}catch (Exception e){
			res = new HashMap<String, Object>();
			res.put("status", "false");
			res.put("retKey", "errorMessage");
			res.put("errorMessage", e.getClass().getSimpleName() +":"+ e.getMessage());
			return res;
		}finally{
			if (res != null && res.containsKey("erroMessage") && res.get("erroMessage")!= null && !"".equals(res.get("erroMessage"))){
				res.put("status", "false");
				res.put("retKey", "erroMessage");
			}
		}

	}

	
	@FunctionMeta(
			description = "Get the text of this field.",
			returnType=VariantType.String
			)
	public Map<String, Object> getText(AgentCommands controller) {
		Map<String, Object> res = null;
		try{
			res = (Map<String, Object>) controller.elementGetText("NATIVE", "xpath="+this.getXPathAndIndex()[0],(Integer)this.getXPathAndIndex()[1]);
			// The return key is taken from the registered elementGetText command, so the caller
			// can tell which entry of the map holds the text.
			res.put("retKey", CommandRegistry.getInstance().getCommand("elementGetText").getReturnKey());
			return res;
		}catch (Exception e){
			res = new HashMap<String, Object>();
			res.put("status", "false");
			res.put("retKey", "errorMessage");
			res.put("errorMessage", e.getClass().getSimpleName() +":"+ e.getMessage());
			return res;
		}finally{
			// The finally block edits the map already chosen for return, so a controller map
			// holding a non-empty errorMessage reaches the caller with status false and retKey
			// errorMessage.
			if (res != null && res.containsKey("errorMessage") && res.get("errorMessage")!= null && !"".equals(res.get("errorMessage"))){
				res.put("status", "false");
				res.put("retKey", "errorMessage");
			}
		}
	}
}
