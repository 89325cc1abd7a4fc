/*
 * Builds one finger's timed sequence of touch steps for the iOS gesture JSON. A running clock in
 * seconds stamps each step: touch down and touch up add no time, a move adds 150 ms, and a wait
 * adds its length. A move right after a touch down is preceded by a 10 ms hop to a point one pixel
 * off the touch point, unless a wait came between them. Once the last step is a touch up, any
 * further add throws IllegalStateException.
 */
package com.torlelin.image.agent.commands.multitouch.ios;

import com.torlelin.image.agent.InternalException;
import com.torlelin.logging.Log4jConfigurator;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import java.awt.Point;
import java.lang.reflect.Type;
import java.util.ArrayDeque;

import org.apache.log4j.Logger;

public class TouchPath {

    private Logger log = Log4jConfigurator.getLogger(TouchPath.class);

    public static final String ERROR_NO_EVENT_ALLOWED_AFTER_TOUCH_UP =
            "Failed to build touch path - can't add touch events after touch up";

    public static final int MINIMAL_TIME_BETWEEN_TOUCH_EVENTS = 10;
    public static final int DURATION_FOR_MOVE = 150;

    /**
     * Marked transient so reflection-based Gson skips them; TouchPathSerializer emits only the
     * steps in any case.
     */
    private transient double lastStepTimeInSec = 0d;
    /**
     * Set the first time a wait follows a touch down and never cleared, so it suppresses the
     * near-point hop for every later move on this path.
     */
    private transient boolean waitWasAddedAfterTouchDown = false;

    ArrayDeque<TouchStep> steps = new ArrayDeque<>();

    private TouchPath() {
    }

    public static TouchPath create() {
        return new TouchPath();
    }

    public double getLastStepTimeInSec() {
        return lastStepTimeInSec;
    }

    public int getPathSize() {
        return steps.size();
    }

    /**
     * Uses the current clock without advancing it, so the down shares the time offset of whatever
     * step or wait came before it.
     */
    public TouchPath addTouchDown(int x, int y) {
        verifyPathNotTerminated();
        steps.add(TouchStep.createTouchDown(x, y, lastStepTimeInSec));
        return this;
    }

    public TouchPath addTouchMove(int x, int y) {
        verifyPathNotTerminated();

        // For example, a down at (100, 200) at 0 s followed by a move to (300, 200) gives a move
        // to (101, 201) at 0.01 s, then the real move at 0.16 s.
        if (!waitWasAddedAfterTouchDown && isLastStepTouchDown()) {
            log.trace("Adding a tiny move between touch down and move, with duration of 10ms.");
            // Insert a short move to a point near the touch down point before the actual move
            incrementLastStepTime(MINIMAL_TIME_BETWEEN_TOUCH_EVENTS);
            addMoveToPointNearLastTouchPoint();
        }

        incrementLastStepTime(DURATION_FOR_MOVE);
        steps.add(TouchStep.createTouchMove(x, y, lastStepTimeInSec));
        return this;
    }

    public TouchPath addTouchUp(int x, int y) {
        verifyPathNotTerminated();
        steps.add(TouchStep.createTouchUp(x, y, lastStepTimeInSec));
        return this;
    }

    /**
     * Performs a touch up for the latest touch down point. Useful when tap is required.
     * @return this
     */
    public TouchPath addTouchUp() {
        Point lastTouchPoint = getLastTouchPoint();
        addTouchUp(lastTouchPoint.x, lastTouchPoint.y);
        return this;
    }

    public TouchPath addWait(int time) {
        if (time < 0) {
            throw new IllegalArgumentException("Wait time must be non-negative. Time was " + time);
        }

        verifyPathNotTerminated();
        incrementLastStepTime(time);

        // The clock is advanced before the near-point move, so that move lands at the end of the
        // wait, and one extra second follows it: a down at 0 s plus a 500 ms wait gives a move at
        // 0.5 s and a clock of 1.5 s. A wait on an empty path only advances the clock, which
        // delays the first touch down.
        if (!steps.isEmpty() && isLastStepTouchDown()) {
            // Wait after a touch down: add a small move near the touch point
            log.trace("Wait added after touch down - duration " + time + "ms.");
            addMoveToPointNearLastTouchPoint();

            // Extra second after the wait
            lastStepTimeInSec += 1;

            waitWasAddedAfterTouchDown = true;
        }
        return this;
    }

    private void incrementLastStepTime(int millis) {
        // Dividing by 1000.0 keeps fractions, so 150 ms adds 0.15 s instead of the 0 that integer
        // division would give.
        lastStepTimeInSec += millis / 1000.0;
    }

    private void addMoveToPointNearLastTouchPoint() {
        Point pointNearLastTouchPoint = getPointNearLastTouchPoint();
        steps.add(TouchStep.createTouchMove(pointNearLastTouchPoint.x, pointNearLastTouchPoint.y,
                lastStepTimeInSec));
    }

    private boolean isLastStepTouchDown() {
        return !steps.isEmpty() && steps.getLast().getTouchType().equals(TouchStep.TouchType.TOUCH_DOWN);
    }

    public boolean isPathTerminated() {
        // A path counts as closed only while its last step is a touch up; an empty path is open.
        return !steps.isEmpty() && steps.getLast().getTouchType().equals(TouchStep.TouchType.TOUCH_UP);
    }

    private void verifyPathNotTerminated() {
        if (isPathTerminated()) {
            throw new IllegalStateException(ERROR_NO_EVENT_ALLOWED_AFTER_TOUCH_UP);
        }
    }

    /**
     * Reads the last step of any type, so after a move the lift happens at the moved point. On an
     * empty path, getLast throws, and that is rethrown as InternalException.
     */
    private Point getLastTouchPoint() {
        int x = 0, y = 0;
        try {
            x = steps.getLast().getX();
            y = steps.getLast().getY();
        } catch (Exception e) {
            // No valid touch down - can't do another action
            throw new InternalException(e,
                    "No touch down prior to touch up", "No last point");
        }
        return new Point(x, y);
    }

    private Point getPointNearLastTouchPoint() {
        Point lastTouchPoint = getLastTouchPoint();
        // Offsets the point one pixel right and down, so (100, 200) gives (101, 201), which keeps
        // both coordinates non-negative.
        return new Point(lastTouchPoint.x + 1, lastTouchPoint.y + 1);
    }

    @Override
    public String toString() {
        return "Touch path with paths: " + steps;
    }

    // Serialization of touch path is done as an array of its steps
    public static class TouchPathSerializer implements JsonSerializer<TouchPath> {

        @Override
        public JsonElement serialize(TouchPath src, Type typeOfSrc, JsonSerializationContext context) {
            // A plain Gson writes the steps deque, in insertion order, as a JSON array of objects
            // with x, y, offset and type.
            return new Gson().toJsonTree(src.steps, new TypeToken<ArrayDeque<TouchStep>>(){}.getType());
        }
    }
}
