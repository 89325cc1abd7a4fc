/*
 * Turns resolved gesture events into one TouchPath per finger and then into a single JSON command.
 * addEvent routes each event by finger index through withFinger, which creates a path on first
 * use, and maps the event type onto touch-down, move, up or wait steps. toJson closes every open,
 * non-empty path with a touch up and serializes the name and paths under the command
 * "touch_event". Because toJson adds those touch ups to the live paths, adding events to a closed
 * path after it throws IllegalStateException.
 */
package com.torlelin.image.agent.commands.multitouch.ios;

import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.commands.multitouch.generic.events.GestureEvent;
import com.torlelin.image.agent.commands.multitouch.generic.events.WaitEvent;
import com.torlelin.logging.Log4jConfigurator;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.awt.Point;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class IosGestureBuilder {

    protected final Logger _log = Log4jConfigurator.getLogger(IosGestureBuilder.class);

    public static final int WAIT_TIME_FOR_CLICK = 100;

    private String name;
    /**
     * Keyed by finger index; HashMap iteration order is not guaranteed, so the order of paths in
     * the JSON is not tied to the order in which fingers were first used.
     */
    private final Map<Integer, TouchPath> paths = new HashMap<>();

    private IosGestureBuilder() {
    }

    public static IosGestureBuilder builder() {
        return new IosGestureBuilder();
    }

    /**
     * Returns a touch path object representing a single finger action.
     * Supports adding events using a fluent api.
     * @param finger index
     * @return touch path
     */
    public TouchPath withFinger(int finger) {
        // Repeated calls for the same finger return the same live path, so steps added through it
        // accumulate across calls.
        TouchPath path = paths.get(finger);
        if (path == null) {
            path = TouchPath.create();
            paths.put(finger, path);
        }
        return path;
    }

    public IosGestureBuilder addEvent(GestureEvent event) {
        _log.debug("iOS - add: " + event);
        TouchPath path = withFinger(event.getFingerIndex());
        // Cases that need a position call getPosition, which throws InternalException for any
        // event that is not a CoordinateEvent, so zone events must be resolved before they are
        // added.
        switch (event.getType()) {
            case TOUCH_DOWN:
                Point position = event.getPosition();
                path.addTouchDown(position.x, position.y);
                break;
            case TOUCH_MOVE:
                position = event.getPosition();
                path.addTouchMove(position.x, position.y);
                break;
            // The lift happens at the path's last step point, whatever position the event carries.
            case TOUCH_UP:
                path.addTouchUp();
                break;
            // A click becomes a down and an up at the same point and the same time offset, since
            // neither step advances the path clock.
            case CLICK:
                position = event.getPosition();
                path.addTouchDown(position.x, position.y);
                path.addTouchUp();
                break;
            // A WAIT-typed event is cast to WaitEvent to read its duration in milliseconds.
            case WAIT:
                path.addWait(((WaitEvent) event).getWaitTime());
                break;
            // SWIPE has no case above, so a SWIPE event reaches this branch and throws.
            default:
                throw new InternalException(null, "Unknown error while constructing gesture.",
                            InternalException.UNKNOWN);
        }
        return this;
    }

    /** Returns the maximum duration for a single event, rounded up to whole seconds
     * @return max event duration in ms
     */
    public int getMaxOffsetForEventInMs() {
        // Each path's end time in seconds is rounded up, the largest is taken, and that is scaled
        // to milliseconds. For example, paths ending at 0.25 s and 1.4 s round to 1 and 2, giving
        // 2000. With no paths it throws InternalException.
        return paths.values().stream().
                map(TouchPath::getLastStepTimeInSec).
                map(Math::ceil).
                map(Double::intValue).
                max(Integer::compare).
                orElseThrow(() -> new InternalException(null, "No gesture events present.", InternalException.UNKNOWN)) * 1000;
    }

    /**
     * Produce a string representing json for this gesture
     * @return Json format string
     */
    public String toJson() {
        // Add a missing touch up to every non-empty path that isn't terminated
        paths.values().stream().
                filter(path -> !path.isPathTerminated()).
                filter(path -> path.getPathSize() > 0).
                forEach(path -> {
                    _log.debug("Added a missing touch up to path.");
                    path.addTouchUp();
                });

        // The paths are copied into a list for Gson; if no name was set, Gson leaves the name
        // field out by default.
        return new ForJson(name, new ArrayList<>(paths.values())).toJson();
    }

    public IosGestureBuilder setName(String name) {
        this.name = name;
        return this;
    }

    static class ForJson {

        /**
         * Shared by every ForJson; the registered serializer writes each TouchPath as just its
         * array of steps.
         */
        private static final Gson gson = new GsonBuilder().
                registerTypeAdapter(TouchPath.class, new TouchPath.TouchPathSerializer()).
                create();


        /**
         * Emitted as the "command" field of every JSON payload this builder produces.
         */
        private final String command = "touch_event";
        private final String name;
        private final List<TouchPath> paths;

        ForJson(String name, List<TouchPath> paths) {
            this.name = name;
            this.paths = paths;
        }

        final String toJson() {
            return gson.toJson(this);
        }
    }
}
