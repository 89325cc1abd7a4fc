/*
 * Adapts a ValueSource to Callable, so tryRequest can run it on the manager's pool and wait with a
 * timeout. call returns getPrimaryValue's result and restores the thread's previous name.
 */
package com.torlelin.image.agent.cloud2;

import java.util.concurrent.Callable;

/**
 * Runs a request while the thread carries the request's name.
 */
class RequestCallable implements Callable<Object> {
    private ValueSource request;
    final CloudServerManager owner;

    public RequestCallable(CloudServerManager owner, ValueSource request) {
        this.owner = owner;
        this.request = request;
    }

    @Override
    public Object call() {
        String oldName = Thread.currentThread().getName();
        Thread.currentThread().setName(request.toString());
        Object result = request.getPrimaryValue();
        Thread.currentThread().setName(oldName);
        return result;
    }
}
