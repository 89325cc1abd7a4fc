package com.torlelin.device;

//has three states: applicable, not applicable or unknown(don't know yet)
public enum TriState {
    /**
     * UN_KNOWN means not determined yet, as opposed to a decided NO.
     */
    YES, NO, UN_KNOWN;
}
