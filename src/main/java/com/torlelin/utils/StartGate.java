/*
 * One-shot start switch: prepareStart moves DONT_START_YET to MAY_START and tryStart moves
 * MAY_START to RUNNING. Each step is a compare-and-set, so only one caller can win it.
 */
package com.torlelin.utils;

import java.util.concurrent.atomic.AtomicReference;

public class StartGate {

    private final AtomicReference<StartState> state;

    public StartGate(boolean mayStart) {
        this.state = new AtomicReference<>(mayStart ? StartState.MAY_START : StartState.DONT_START_YET);
    }

    public boolean tryStart() {
        return state.compareAndSet(StartState.MAY_START, StartState.RUNNING);
    }

    /**
     * Unconditional; once STOPPED, prepareStart and tryStart both fail from then on.
     */
    public void stop() {
        state.set(StartState.STOPPED);
    }

    public boolean isStopped() {
        return state.get() == StartState.STOPPED;
    }

    public boolean prepareStart() {
        return state.compareAndSet(StartState.DONT_START_YET, StartState.MAY_START);
    }

}
