package com.torlelin.lcmt.tool;

import com.torlelin.imagestudio.model.ProjectManager;
import com.torlelin.lcmt.LcmtTool;
import com.torlelin.lcmt.ToolType;

/**
 * This class allow having common code for all "external" tools in one place.
 *
 */
public abstract class AbstractExternalTool extends LcmtTool {

    @Override
    public String getHelpLinkText() {
        return "How to use this tool";
    }

    @Override
    public String getHelpLinkURL() {
        // Every external tool points to the same online help topic.
        return ProjectManager.getInstance().buildOnlineHelpUrl("Connecting to External Tools", "SA");
    }

    @Override
    public final ToolType getToolType() {
        // Final, so every external tool reports the TEST tool type.
        return ToolType.TEST;
    }
}
