package com.torlelin.device.ios;

/**
 * Receives the instruments session's output: a message type and its text; returns 0 once the
 * session is closed, 1 otherwise.
 */
public interface InstrumentsMessageHandler {

    int onMessage(int msgType, String msgValue);
}
