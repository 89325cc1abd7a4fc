/*
 * Runs one task repeatedly through the shared TaskExecutor with a fixed delay, and changes that
 * delay when the cloud status changes. The constructors turn three periods into milliseconds and
 * start from the live period. start() schedules the first run at once. updateForState() picks one
 * of the stored periods and passes it to reschedule(), which cancels the old future and schedules
 * a new one. Because scheduleAt() reads the delay field, reschedule() must set that field before
 * it schedules.
 */
package com.torlelin.image.agent.cloud2;

import com.torlelin.utils.concurrent.TaskExecutor;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

class FrameRateLimiter {

    private MonitorType target = null;
    private Runnable task = null;
    private long delay = -1;
    private long noDevicesDelay = -1;
    private long noReservationDelay = -1;
    private long liveDelay = -1;
    private ScheduledFuture<?> future = null;

    public FrameRateLimiter(MonitorType monitor, Runnable task, long period, TimeUnit delayUnit) {
        // The no-reservation and no-devices periods are 5 and 10 times the live period; for
        // example, 2 SECONDS gives 2000, 10000 and 20000 ms.
        this(monitor, task, period, period * 5, period * 10, delayUnit);
    }

    public FrameRateLimiter(MonitorType monitor, Runnable task, long livePeriod, long noReservationPeriod, long noDevicesPeriod, TimeUnit delayUnit) {
        this.target = monitor;
        this.task = task;
        this.delay = delayUnit.toMillis(livePeriod);
        this.liveDelay = this.delay;
        this.noReservationDelay = delayUnit.toMillis(noReservationPeriod);
        this.noDevicesDelay = delayUnit.toMillis(noDevicesPeriod);
    }

    public void start() {
        CloudServerMonitor.log.info(this.target.getDisplayName() + " will run every " + this.delay / 1000 + " sec");
        this.future = scheduleAt(this, 0);
    }

    public void reschedule(long time, TimeUnit unit) {
        long millis = unit.toMillis(time);
        // Repeated updates with the same status return here, so the timer is not restarted, but
        // only once a future exists; before that, the same delay still gets scheduled.
        if (this.delay == millis && this.future != null) {
            return;
        }
        if (this.future != null) {
            // Passing false lets a run that is already in progress finish instead of interrupting
            // it.
            this.future.cancel(false);
        }
        this.delay = millis;
        CloudServerMonitor.log.info(this.target.getDisplayName() + " will run every " + millis / 1000 + " sec");
        // After a change, the first run waits 10000 ms, unlike start(), which runs at once.
        this.future = scheduleAt(this, 10000);
    }

    public void updateForState(CloudStatus state) {
        // Any status other than these three leaves the current schedule as it is.
        switch (state) {
            case Live:
                reschedule(this.liveDelay, TimeUnit.MILLISECONDS);
                break;
            case NoReservation:
                reschedule(this.noReservationDelay, TimeUnit.MILLISECONDS);
                break;
            case NoDevices:
                reschedule(this.noDevicesDelay, TimeUnit.MILLISECONDS);
                break;
        }
    }

    private static ScheduledFuture<?> scheduleAt(FrameRateLimiter task, long delay) {
        // With a fixed delay, each run starts task.delay ms after the previous run ends; the
        // monitor's display name is passed as the task name.
        return TaskExecutor.getInstance().scheduleWithFixedDelay(task.target.getDisplayName(), task.task,
                delay, task.delay, TimeUnit.MILLISECONDS);
    }

    public ScheduledFuture<?> getFuture() {
        return this.future;
    }

}
