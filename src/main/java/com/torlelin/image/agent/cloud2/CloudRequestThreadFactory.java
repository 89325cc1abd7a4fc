/*
 * Builds threads through NamedThreadFactory, then gives each one a cloud-request uncaught
 * exception handler and renames it to its Runnable's toString().
 */
package com.torlelin.image.agent.cloud2;

import com.torlelin.utils.NamedThreadFactory;

public class CloudRequestThreadFactory extends NamedThreadFactory {
    public CloudRequestThreadFactory(String poolName) {
        super(poolName);
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread thread = super.newThread(r);
        thread.setUncaughtExceptionHandler(new CloudInfoExceptionHandler("Cloud server requests manager"));
        thread.setName(r.toString());
        return thread;
    }
}
