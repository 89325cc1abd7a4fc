/*
 * Contract for a per-device screen-capture controller that takes port changes, is polled, admits
 * draw listeners, reports readiness and is told of failure.
 */
package com.torlelin.device.android.minicap;

import com.torlelin.device.PortChangeListener;
import com.torlelin.utils.concurrent.Poller;

public interface DeviceController extends PortChangeListener, Poller {

    boolean isAccepted(ScreenDrawListener listener, long curTimeNanos);

    boolean isReady(int timeoutMillis);

    boolean accepts(ScreenDrawListener observer);

    /** The minicap process or its connection has failed. */
    void onFailed();
}
