/*
 * Static helpers that read launch settings from a Capabilities object according to its AppKind.
 * CapabilityManager uses them to build its launch and install commands.
 */
package com.torlelin.image.agent.appium;

import com.torlelin.image.agent.InternalException;
import com.torlelin.imagestudio.app.AppPackage;
import com.torlelin.imagestudio.app.AppUtils;

public class LaunchCapabilities {
    protected static String getLaunchValue(AppPackage app, Capabilities cap) {
        // Returns "" for missing inputs or NO_APP. An APP is launched by its toString, and a
        // browser by AppUtils.describeApp.
        if(app == null || cap == null || cap.getAppKind() == AppKind.NO_APP) return "";
        if (cap.getAppKind() == AppKind.APP)
            return app.toString();
        else if (cap.getAppKind() == AppKind.BROWSER)
            return AppUtils.describeApp(app);
        else
            throw new InternalException(null, "Error: try to generate launch capabilities from invalid app",
                InternalException.INTERNAL_ERROR);
    }
    protected static boolean isInstrumented(Capabilities cap) {
        if (cap == null) return false;
        switch (cap.getAppKind()) {
            case NO_APP:
            case BROWSER:
                return false;
            case APP:
                // A null INSTRUMENT value means false. Any other value is cast to boolean, which
                // fails for anything that is not a Boolean.
                return cap.getValue(CapabilityKey.INSTRUMENT) != null && (boolean) cap.getValue(CapabilityKey.INSTRUMENT);
            default:
                throw new InternalException(null, "Error: try to generate instrumented capabilities from invalid app", InternalException.INTERNAL_ERROR);
        }
    }
    protected static boolean isNoReset(Capabilities cap) {
        // cap must be non-null. The value is read regardless of AppKind.
        return cap.getValue(CapabilityKey.NO_RESET) != null && (boolean) cap.getValue(CapabilityKey.NO_RESET);
    }
    protected static boolean isInstall(Capabilities cap) {
        // Boolean.TRUE.equals treats null and non-Boolean values as false, so only a Boolean true
        // enables install, and only for APP.
        return cap!= null && cap.getAppKind() == AppKind.APP && Boolean.TRUE.equals(cap.getValue(CapabilityKey.INSTALL));
    }
}
