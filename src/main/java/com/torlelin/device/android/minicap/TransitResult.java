package com.torlelin.device.android.minicap;

final class TransitResult {

    /**
     * Identity constants compared with ==; new instances would never match hasKind.
     */
    public static final ResultKind TRANSIT = new ResultKind("TRANSIT"), //transit performed or accepted
    ILLEGAL = new ResultKind("ILLEGAL"), NO_REQUEST = new ResultKind("NO_REQUEST"), //was there any future-transit request pending?
    STAYED = new ResultKind("STAYED"); //state was not changed

    final ResultKind kind;
    /**
     * The new state on TRANSIT; otherwise the state that was current.
     */
    public final DeviceState state; //possibly-transited state

    TransitResult(ResultKind kind, DeviceState state) {
        this.kind = kind;
        this.state = state;
    }

    public boolean hasKind(ResultKind that){
        return kind == that;
    }
}
