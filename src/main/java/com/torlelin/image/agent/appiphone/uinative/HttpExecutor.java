/*
 * Declares one operation that sends an Apache HttpClient request and returns its response, or
 * throws IOException.
 */
package com.torlelin.image.agent.appiphone.uinative;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

public interface HttpExecutor {
    public HttpResponse execute(HttpUriRequest request) throws IOException;
}
