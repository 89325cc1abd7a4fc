package com.torlelin.image.agent.commands.multitouch.generic;

import com.torlelin.image.agent.ElementPositionResolver;
import com.torlelin.image.agent.commands.multitouch.generic.events.CoordinateEvent;
import com.torlelin.image.agent.commands.multitouch.generic.events.CoordinateIndependentEvent;
import com.torlelin.image.agent.commands.multitouch.generic.events.GestureEvent;
import com.torlelin.image.agent.commands.multitouch.generic.events.WaitEvent;
import com.torlelin.image.agent.commands.multitouch.generic.events.markers.Marker;
import com.torlelin.logging.Log4jConfigurator;
import com.torlelin.ui.element.FiniteLine;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.log4j.Logger;

/**
 * A set of gesture events destined to perform multiple touches by several fingers
 */
public class MultiGesture {

    private static final Logger _log =
            Log4jConfigurator.getLogger(MultiGesture.class);

    private final String name;
    private final List<GestureEvent> events;
    private final Marker marker;

    /**
     * The events list is kept as given, not copied, so later addEvent calls change the caller's
     * list too.
     */
    public MultiGesture(String name, List<GestureEvent> events, Marker marker) {
        this.name = name;
        this.events = events;
        this.marker = marker;
    }

    public MultiGesture(String name) {
        this(name, new ArrayList<>(), new Marker());
    }

    /**
     * Get a name that can help identify this gesture uniquely
     * @return gesture name
     */
    public String getName() {
        return this.name;
    }

    /**
     * Insert a gesture event at the end of this gesture
     * @param event to add
     */
    public void addEvent(GestureEvent event) {
        events.add(event);
    }

    /**
     * Returns all events resolved into coordinate based gesture events.
     * Some events, such as wait event are already independent of coordinate,
     * since they don't need to be located anywhere to be performed.
     * But some events need to be anchored to a location - the zone events, and
     * therefore need to be identified with the zone and translated into a coordinate.
     *
     * @return list of resolved gesture events
     * @param r used to locate zone events
     */
    public List<GestureEvent> resolve(ElementPositionResolver r) {
        // Independent events such as waits are passed through unchanged, because resolving them
        // throws; all others become coordinate events in the same order.
        return events.stream().
            map(event -> {
                if (event.isIndependentOfCoordinate()) {
                    return event;
                }
                return event.resolve(r);
            }).collect(Collectors.toList());
    }

    /**
     * Builds a swipe as down, wait, move, up for one finger; the move is what carries the finger
     * to the end point.
     */
    public void addSwipe(int swipeDuration, int finger, FiniteLine swipeLine) {
        // Enforce a minimal swipe duration
        if (swipeDuration < 50) {
            _log.debug("Increasing swipe time to minimal swipe time of 50ms.");
            swipeDuration = 50;
        }

        addEvent(new CoordinateEvent(swipeLine.getStart().x, swipeLine.getStart().y, finger, EventType.TOUCH_DOWN));
        addEvent(new WaitEvent(finger, swipeDuration));
        addEvent(new CoordinateEvent(swipeLine.getEnd().x, swipeLine.getEnd().y, finger, EventType.TOUCH_MOVE));
        addEvent(new CoordinateIndependentEvent(finger, EventType.TOUCH_UP));
    }

    /**
     * Names are stored lower-cased so lookup ignores case; "MultiSwipe" and "multiswipe" both
     * match.
     */
    private static final Set<String> gestureCommands = Stream.of("startMultiGesture",
            "performMultiGesture",

            "multiTouchDown",
            "multiTouchDownCoordinate",
            "multiTouchMove",
            "multiTouchMoveCoordinate",
            "multiTouchUp",

            "multiClick",
            "multiClickOffset",
            "multiClickCoordinate",

            "multiSwipe",
            "multiWait").map(s -> s.toLowerCase()).collect(Collectors.toSet());

    /**
     * Throws NullPointerException on a null command name.
     */
    public static boolean isGestureCommand(String s) {
        return gestureCommands.contains(s.toLowerCase());
    }
}
