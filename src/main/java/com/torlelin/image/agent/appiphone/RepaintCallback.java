/*
 * Repaints the device panel when the web view dump run by the owning SpyLoaderThread reports
 * completion.
 */
package com.torlelin.image.agent.appiphone;

import com.torlelin.device.CompletionCallback;

class RepaintCallback implements CompletionCallback
{
    RepaintCallback(SpyLoaderThread owner){
        this.owner = owner;
    }

    @Override
    public void complete()
    {
        owner.owner.panel.repaint();
    }

    final SpyLoaderThread owner;
}
