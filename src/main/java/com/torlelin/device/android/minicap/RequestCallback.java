/*
 * Callback given a client context and the transition's assigned revision number.
 */
package com.torlelin.device.android.minicap;

interface RequestCallback {
    void process(MinicapClient context, int revisionNum);
}
