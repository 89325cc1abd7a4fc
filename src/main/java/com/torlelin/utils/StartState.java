/*
 * States of StartGate, entered in this order, except that stop can jump straight to STOPPED.
 */
package com.torlelin.utils;

 enum StartState {
    DONT_START_YET,
    MAY_START,
    RUNNING,
    STOPPED
}
