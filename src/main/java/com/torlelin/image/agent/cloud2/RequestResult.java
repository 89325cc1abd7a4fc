/*
 * Holds one attempt's value for executeRequest's stream. isFinal is false only when handleTimeout
 * requests a retry, which moves the stream on to the next, longer attempt. The two-argument
 * constructor always builds a final result.
 */
package com.torlelin.image.agent.cloud2;

class RequestResult {
    private Object result;
    private boolean succeed;
    private boolean retryRequested;
    final CloudServerManager owner;

    public RequestResult(CloudServerManager owner, Object result) {
        this(owner, result, false, false);
    }

    public RequestResult(CloudServerManager owner, Object result, boolean succeed, boolean retryRequested) {
        this.owner = owner;
        this.result = result;
        this.succeed = succeed;
        this.retryRequested = retryRequested;
    }

    public Object getResult() {
        return result;
    }

    public boolean isFinal() {
        return !retryRequested;
    }
}
