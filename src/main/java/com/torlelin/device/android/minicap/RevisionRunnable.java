/*
 * Task run after a transition, given the revision number that transition recorded.
 */
package com.torlelin.device.android.minicap;

interface RevisionRunnable {
    void run(int revisionNum);
}
