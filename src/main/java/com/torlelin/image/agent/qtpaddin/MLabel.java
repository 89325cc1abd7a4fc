/*
 * A label element whose one command reads its text through elementGetText at this object's xpath
 * and index. It returns a map whose retKey names the entry holding the text, and failures become a
 * map with status "false" and retKey "errorMessage".
 */
package com.torlelin.image.agent.qtpaddin;

import com.torlelin.image.agent.qtpaddin.xmlgen.Type.VariantType;
import com.torlelin.image.AgentCommands;
import com.torlelin.imagestudio.command.CommandRegistry;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class MLabel extends MObject {

	public MLabel(Collection<Property> properties, Collection<Property> descriptionProperties, String xRayPath, ObjectID objectID,
            ObjectID.InitSource initSource) {
		super(properties, descriptionProperties, xRayPath, objectID, initSource);
	}
	
	@FunctionMeta(description="Get the text of this label", returnType=VariantType.String)
	public Map<String, Object> getText(AgentCommands commands) {
		Map<String, Object> tRet = null;
		try {
			// getXPathAndIndex yields the path at [0] and the index at [1].
			tRet = (Map<String, Object>) commands.elementGetText("NATIVE", "xpath=" + this.getXPathAndIndex()[0], (Integer)this.getXPathAndIndex()[1]);
			tRet.put("retKey", CommandRegistry.getInstance().getCommand("elementGetText").getReturnKey());
		}		
		catch (Exception e) {
			tRet = new HashMap<>();
			tRet.put("status", "false");
			tRet.put("retKey", "errorMessage");			
			tRet.put("errorMessage", e.getClass().getSimpleName() + ":" + e.getMessage());
			return tRet;		
		}
		finally {
             // Also catches failures that the command reported without throwing: a non-empty
             // errorMessage in its result turns the result into a failure map.
             if( tRet != null && tRet.containsKey("errorMessage") && tRet.get("errorMessage") != null && !"".equals(tRet.get("errorMessage"))){
            	 tRet.put("status", "false");
            	 tRet.put("retKey", "errorMessage");					  		
		  }
	   }			
		
		
		return tRet;
	}
}
