/*
 * Client for a screen server: connect, JSON requests with a timeout and retries, cache entries,
 * liveness and close.
 */
package com.torlelin.device.ios;

import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

public interface ScreenClientApi {
    void close();

    Map<Integer, Pair<String, String>> getCacheEntries();

    void connect(String host, int port);

    String sendRequest(String jsonRequest, Integer timeout, int retries);

    boolean isAlive();
}
