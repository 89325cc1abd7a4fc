package com.torlelin.lcmt.bugtool;

import com.torlelin.imagestudio.model.ProjectManager;
import com.torlelin.lcmt.LcmtTool;
import com.torlelin.lcmt.ToolType;

/**
 * Base class for bug tracker tools.
 */

public abstract class BugTool extends LcmtTool {

   
    /**
     * Gets the type of the LCM tool for this type of interface.
     * This method should always return ToolType.BUG.
     *
     * @return ToolType.BUG
     */
    @Override
    public final ToolType getToolType() {return ToolType.BUG;}
 
    /**
     * Shared link caption for every bug tracker tool; subclasses may override it along with the
     * URL.
     */
    @Override
    public String getHelpLinkText() {
    	return "How to use this tool";
    }
    
    @Override
    public String getHelpLinkURL() {
    	// Help link points at the online help page built by ProjectManager for the "Connecting to
    	// External Tools" topic.
    	return ProjectManager.getInstance().buildOnlineHelpUrl("Connecting to External Tools","SA");
    }
}
