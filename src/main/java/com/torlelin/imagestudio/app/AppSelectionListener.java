package com.torlelin.imagestudio.app;

/**
 * Told when the user selects an application (null when none is selected).
 */
public interface AppSelectionListener {
    /**
     * May be called with null when the selection is cleared, so implementations must accept null.
     */
    void applicationSelected(AppPackage app);
}
