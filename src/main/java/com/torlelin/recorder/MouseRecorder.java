/*
 * Turns mouse, wheel and key input on a ScreenSurface into RecordedEvent objects. Each event goes
 * through notifyListeners to every RecordEventListener, and a missing label is filled in from the
 * title. In normal mode, presses, moves and drags are forwarded one by one, and a release emits a
 * click or double-click, then MouseUp, then a second MouseClicked. In swipe mode, press and drag
 * only store pressTime, dragStart and dragging, and the release decides what happens: a drag
 * longer than 30 pixels becomes one Swipe, while anything shorter becomes a click built from the
 * device's current action. The press, release and drag handlers return early while the surface
 * reports isConnected().
 */
package com.torlelin.recorder;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.ScreenSurface;
import com.torlelin.device.dump.DumpNode;
import com.torlelin.image.agent.android.adb.screen.ui.WebDumpElement;
import com.torlelin.image.deviceactions.DeviceActionManager;
import com.torlelin.image.deviceactions.actions.ActionTarget;
import com.torlelin.image.deviceactions.actions.CoordinateAction;
import com.torlelin.image.deviceactions.actions.DeviceAction;
import com.torlelin.image.deviceactions.actions.DeviceActionType;
import com.torlelin.imagecache.CachedImage;
import com.torlelin.imagestudio.model.DeviceType;
import com.torlelin.recorder.locator.ElementLocator;
import com.torlelin.utils.StringHelper;

import imagestudio.actions.LocatorGenerator;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

import org.apache.log4j.Logger;

public class MouseRecorder implements MouseListener, MouseMotionListener, MouseWheelListener {

	static Logger log = Logger.getLogger(MouseRecorder.class);
	RecordEventListener[] listeners;
	ScreenRecorderThread recordingContext;
	String title;
	DeviceType recordingModel;
	/**
	 * The asciiOnly and ignoreTab flags filter recordKey only; recordWeb is the starting value of
	 * the recording flag on swipe-mode clicks.
	 */
	boolean asciiOnly = false;
	boolean ignoreTab = false;
	boolean swipeMode = false;
	boolean ready = false;
	AbstractDevice deviceHandle;
	boolean recordWeb = false;
	/**
	 * Static, so it is shared by every recorder instance; a swipe-mode click resets it to -1 and
	 * sets it to the click time once a non-empty hint is found.
	 */
	private static long lastWebClickTime = -1;

	ScreenSurface deviceComponent = null;

	public boolean isSwipeMode() {
		return swipeMode;
	}

	/**
	 * A null listener array drops the event silently. The label fill-in mutates the event that was
	 * passed in, and listeners are called in array order.
	 */
	public void notifyListeners(RecordedEvent r) {

		if (listeners == null) {
			return;
		}

		if (r.label == null) {
			r.label = title;
		}

		for (RecordEventListener repListener : listeners) {
			repListener.onRecordEvent(r);
		}

	}

	public MouseRecorder(RecordEventListener[] repListener, ScreenRecorderThread recordingContext, String title,
			boolean asciiOnly, boolean ignoreTab, DeviceType recordingModel, AbstractDevice deviceHandle, boolean swipe,
			boolean recordWeb, ScreenSurface deviceComponent) {
		super();
		this.listeners = repListener;
		this.recordingContext = recordingContext;
		this.title = title;
		this.asciiOnly = asciiOnly;
		this.ignoreTab = ignoreTab;
		this.recordingModel = recordingModel;
		this.deviceHandle = deviceHandle;
		swipeMode = swipe;
		this.recordWeb = recordWeb;
		this.deviceComponent = deviceComponent;

	}

	/**
	 * Emits KeyDown, KeyPress and KeyUp in that order, all carrying the key code in eventExtraY
	 * and the name in keyName. Each event takes its own currentTimeMillis, so the three times can
	 * differ.
	 */
	public void recordKey(int keyEvent, String c) {

		log.debug("Key is: " + keyEvent);

		// With asciiOnly set, a key is kept only when its text is null, is pure ASCII, or the code
		// is VK_HOME; for example "é" is dropped. The null check comes first, so isAscii is never
		// called with null.
		if (asciiOnly) {
			if (c == null || isAscii(c) || keyEvent == KeyEvent.VK_HOME) {

			} else {
				return;
			}
		}

		if (ignoreTab) {
			if (keyEvent == KeyEvent.VK_TAB) {
				return;
			}
		}

		RecordedEvent eventProps = new RecordedEvent();
		eventProps.screenState = recordingContext;
		eventProps.label = title;
		eventProps.deviceModel = recordingModel;
		eventProps.time = System.currentTimeMillis();

		eventProps.eventType = RecordEventType.KeyDown;
		// This one Rectangle instance is stored in all three key events, so changing the region of
		// one changes all of them.
		Rectangle region = new Rectangle(recordingContext.getDevice().getScreenSize());
		eventProps.region = region;
		eventProps.eventExtraY = keyEvent;
		eventProps.keyName = c;

		notifyListeners(eventProps);

		RecordedEvent keyPress = new RecordedEvent();
		keyPress.screenState = recordingContext;
		keyPress.label = title;
		keyPress.deviceModel = recordingModel;
		keyPress.time = System.currentTimeMillis();
		keyPress.eventType = RecordEventType.KeyPress;
		keyPress.region = region;
		keyPress.eventExtraY = keyEvent;
		keyPress.keyName = c;

		notifyListeners(keyPress);

		RecordedEvent keyUp = new RecordedEvent();
		keyUp.screenState = recordingContext;
		keyUp.label = title;
		keyUp.deviceModel = recordingModel;
		keyUp.time = System.currentTimeMillis();
		keyUp.eventType = RecordEventType.KeyUp;
		keyUp.region = region;
		keyUp.eventExtraY = keyEvent;
		keyUp.keyName = c;

		notifyListeners(keyUp);

	}

	/**
	 * Encodes with the platform default charset, then decodes with a new US-ASCII decoder, whose
	 * default action reports errors; any byte of 128 or above throws CharacterCodingException and
	 * gives false.
	 */
	public static boolean isAscii(String v) {
		byte bytearray[] = v.getBytes();
		CharsetDecoder d = Charset.forName("US-ASCII").newDecoder();
		try {
			CharBuffer r = d.decode(ByteBuffer.wrap(bytearray));
			r.toString();
		} catch (CharacterCodingException e) {
			return false;
		}
		return true;
	}

	@Override
	public void mouseClicked(MouseEvent me) {

	}

	@Override
	public void mouseEntered(MouseEvent e) {

	}

	@Override
	public void mouseExited(MouseEvent e) {

	}

	@Override
	public void mouseReleased(MouseEvent me) {

		// Assumes the listener is attached only to a ScreenSurface; any other component causes a
		// ClassCastException here.
		ScreenSurface component = ((ScreenSurface) me.getComponent());

		if (component.isConnected()) {
			return;
		}

		Point releasePoint = component.toScreenPoint(me.getPoint());

		if (swipeMode) {

			// Straight-line distance from the first drag point. For example, (100,200) to
			// (118,224) gives sqrt(324+576) = 30, which is not above 30, so it is handled as a
			// click.
			double distance = 0;
			if (dragging && dragStart != null) {
				distance = Math.sqrt(Math.pow(dragStart.x - releasePoint.x, 2)
						+ Math.pow(dragStart.y - releasePoint.y, 2));
				log.debug("Drag start: " + dragStart + " end:" + releasePoint);
			}

			// The screenshot is taken before branching, so both the Swipe and the click carry a
			// CachedImage of the screen at release.
			BufferedImage image = deviceHandle.getScreen(false).getImage();

			if (dragging && distance > 30) {
				deviceComponent.measureDistance(dragStart, releasePoint, false, false);
				RecordedEvent r = new RecordedEvent();
				r.screenState = recordingContext;
				r.label = title;
				r.deviceModel = recordingModel;
				r.time = me.getWhen();
				r.eventType = RecordEventType.Swipe;
				r.position = dragStart;
				r.anchor = releasePoint;
				// Swipe duration in milliseconds, measured from the first drag event of this
				// gesture, not from the press.
				r.lastUpdate = me.getWhen() - dragStartTime;
				r.sourceInfo = new CachedImage(image);
				notifyListeners(r);

			} else {

				// Click path: the locator and dump node come from the device's current action. For
				// a CoordinateAction, only the first grouped action is read, so the grouped list
				// must not be empty.
				DeviceActionManager actionManager = DeviceActionManager.INSTANCE;
				DeviceAction deviceAction = actionManager.getCurrentAction(deviceHandle);

				ElementLocator elementLocator = null;

				DumpNode element = null;
				String pathStr = null;
				if (deviceAction instanceof CoordinateAction) {
					elementLocator = ((CoordinateAction) ((CoordinateAction) deviceAction).getGroupedActions().get(0))
							.getElement();
					element = ((CoordinateAction) ((CoordinateAction) deviceAction).getGroupedActions().get(0)).getDump();
				} else if (deviceAction != null && deviceAction.getType().equals(DeviceActionType.MouseRightClick)) {
					elementLocator = ((ActionTarget) deviceAction).getElement();
					element = ((ActionTarget) deviceAction).getDump();
				}

				// With neither a locator nor a dump node, no event is emitted at all.
				if (elementLocator == null && element == null) {
					return;
				}

				// The dump node is used as is when there is no locator; otherwise it is resolved
				// against the locator's context. The result feeds only LocatorGenerator below.
				DumpNode targetNode = elementLocator == null ? element
						: StringHelper.resolveNode(elementLocator.getContext(), element);

				RecordedEvent r = new RecordedEvent();
				r.recording = recordWeb;
				r.paused = true;
				r.screenState = recordingContext;
				r.label = title;
				r.deviceModel = recordingModel;
				r.dumpTree = element;
				// Recording is forced on when the dump node or the locator's search element is
				// clickable; otherwise it keeps the recordWeb value.
				if( (element != null && element.isClickable()) ||
					(elementLocator != null && elementLocator.getSearchElement() != null && elementLocator.getSearchElement().isClickable())	) {
					r.recording = true;
				}
				if (elementLocator != null) {
					r.region = elementLocator.getBounds();
					deviceComponent.setRegionAlpha(elementLocator.getBounds(), 3);
				}
				r.sourceInfo = new CachedImage(image);
				r.x = releasePoint.x;
				r.y = releasePoint.y;
				// Starts true only for hint-based locators; a text input found in the hint below
				// also sets it.
				r.ready = elementLocator != null && elementLocator.isHintBased();
				r.eventType = RecordEventType.MouseClicked;
				r.time = me.getWhen();
				// The pressTime used here is set by mousePressed in swipe mode, so this is the
				// press-to-release time.
				r.duration = me.getWhen() - pressTime;

				lastWebClickTime = -1;

				// On a MouseActionRecorder with button 1, the hint comes from the first grouped
				// CoordinateAction. If the current action is of another type, the cast throws, the
				// error is logged and the hint stays null.
				if (me.getButton() == 1 && this instanceof MouseActionRecorder) {
					try {
						r.hint = ((CoordinateAction) ((CoordinateAction) deviceAction).getGroupedActions().get(0))
								.getIdentification();
					} catch (Exception e) {
						log.error("Can't record web element", e);
					}
				} else if (elementLocator != null) {
					r.hint = new WebPositionResolver(deviceHandle)
							.findWebElementPosition(elementLocator, null);
				}
				// An empty hint or "{}" is turned into null, so the steps below treat it as no
				// hint.
				if (r.hint != null) {
					if (r.hint.isEmpty() || r.hint.equals("{}")) {
						r.hint = null;
					}
				}

				if (r.hint != null) {
					lastWebClickTime = r.time;
					WebDumpElement wde = WebDumpElement.deserialize(r.hint);
					if (wde != null && wde.tagName != null && wde.type != null) {
						// The match ignores case, so a hint with tagName "INPUT" and type "Text"
						// also marks the event ready.
						if (wde.tagName.equalsIgnoreCase("input")
								&& wde.type.equalsIgnoreCase("text")) {
							r.ready = true;
						}
					}

				}
				r.locator = LocatorGenerator.generate(deviceHandle, targetNode, false);

				// Any button other than BUTTON1, including the middle button, is recorded as
				// "Right".
				if (me.getButton() == MouseEvent.BUTTON1) {
					r.button = "Left";
				} else {
					r.button = "Right";
				}

				r.properties = elementLocator == null ? null : elementLocator.getAttributes();

				notifyListeners(r);
			}

			// Cleared after both the swipe and the click, so the next drag captures a fresh
			// dragStart.
			dragging = false;

			return;
		}

		log.debug("Record release " + releasePoint);

		RecordedEvent r = null;
		log.debug("mouseClicked");

		// Normal mode: only a click count of exactly 2 gives MouseDoubleClick; a count of 1 or 3
		// gives MouseClicked.
		r = new RecordedEvent();
		r.screenState = recordingContext;
		r.label = title;
		r.deviceModel = recordingModel;
		r.time = me.getWhen();

		r.region = new Rectangle(recordingContext.getDevice().getScreenSize());
		r.x = releasePoint.x;
		r.y = releasePoint.y;
		if (me.getClickCount() == 2) {
			r.eventType = RecordEventType.MouseDoubleClick;
		} else {
			r.eventType = RecordEventType.MouseClicked;
		}

		// Button 1 is the same value as MouseEvent.BUTTON1 used below.
		if (me.getButton() == 1) {
			r.button = "Left";
		} else {
			r.button = "Right";
		}

		notifyListeners(r);

		// this method is "mouseReleased"
		log.debug("mouseReleased");
		RecordedEvent eventProps = new RecordedEvent();
		eventProps.screenState = recordingContext;
		eventProps.label = title;
		eventProps.deviceModel = recordingModel;
		eventProps.time = me.getWhen();
		eventProps.region = new Rectangle(recordingContext.getDevice().getScreenSize());
		eventProps.x = releasePoint.x;
		eventProps.y = releasePoint.y;
		eventProps.eventType = RecordEventType.MouseUp;
		if (me.getButton() == MouseEvent.BUTTON1) {
			eventProps.button = "Left";
		} else {
			eventProps.button = "Right";

		}

		notifyListeners(eventProps);

		// this is "mouseClicked" 2nd time
		log.debug("mouseClicked");
		RecordedEvent secondClick = new RecordedEvent();
		secondClick.screenState = recordingContext;
		secondClick.deviceModel = recordingModel;
		secondClick.label = title;
		secondClick.time = me.getWhen();
		secondClick.region = new Rectangle(recordingContext.getDevice().getScreenSize());

		secondClick.x = releasePoint.x;
		secondClick.y = releasePoint.y;

		secondClick.eventType = RecordEventType.MouseClicked;
		if (me.getButton() == MouseEvent.BUTTON1) {
			secondClick.button = "Left";
		} else {
			secondClick.button = "Right";

		}

		notifyListeners(secondClick);

	}

	/**
	 * Written only in swipe mode; read only by the swipe-mode click to compute its duration.
	 */
	private long pressTime;

	@Override
	public void mousePressed(MouseEvent me) {

		ScreenSurface component = ((ScreenSurface) me.getComponent());

		if (component.isConnected()) {
			return;
		}
		Point pressPoint = component.toScreenPoint(me.getPoint());

		// In swipe mode, a press emits nothing; the release emits the whole gesture.
		if (swipeMode) {
			pressTime = me.getWhen();

			return;
		}
		log.debug("mousePressed");

		RecordedEvent eventProps = new RecordedEvent();
		eventProps.screenState = recordingContext;

		eventProps.deviceModel = recordingModel;
		eventProps.label = title;
		eventProps.time = me.getWhen();
		eventProps.x = pressPoint.x;
		eventProps.y = pressPoint.y;
		eventProps.eventType = RecordEventType.MouseDown;
		if (me.getButton() == MouseEvent.BUTTON1) {
			eventProps.button = "Left";
		} else {
			eventProps.button = "Right";

		}
		// Unlike the release events, MouseDown carries no region but does carry the click count.
		eventProps.clickCount = me.getClickCount();

		notifyListeners(eventProps);

	}

	@Override
	public void mouseDragged(MouseEvent me) {
		ScreenSurface component = ((ScreenSurface) me.getComponent());
		// The point is converted before the isConnected check, so the cast to ScreenSurface still
		// happens even when the event is then ignored.
		Point dragPoint = component.toScreenPoint(me.getPoint());
		if (component.isConnected()) {
			return;
		}
		if (swipeMode) {
			// Only the first drag after a reset stores the start point and time; later drags are
			// ignored until mouseReleased clears dragging.
			if (!dragging) {
				dragging = true;
				dragStart = component.toScreenPoint(me.getPoint());
				dragStartTime = me.getWhen();
			}

			return;
		}

		// In normal mode, drags are reported as ordinary MouseMoved events.
		RecordedEvent eventProps = new RecordedEvent();
		eventProps.screenState = recordingContext;
		eventProps.label = title;
		eventProps.deviceModel = recordingModel;
		eventProps.time = me.getWhen();
		eventProps.x = dragPoint.x;
		eventProps.y = dragPoint.y;
		eventProps.eventType = RecordEventType.MouseMoved;

		notifyListeners(eventProps);

	}

	@Override
	public void mouseWheelMoved(MouseWheelEvent me) {
		// There is no isConnected or swipeMode check, so the wheel is recorded in both modes.
		log.debug("mouseWheelMoved");
		Point wheelPoint = ((ScreenSurface) me.getComponent()).toScreenPoint(me.getPoint());
		RecordedEvent eventProps = new RecordedEvent();
		eventProps.screenState = recordingContext;
		eventProps.label = title;
		eventProps.deviceModel = recordingModel;
		eventProps.time = me.getWhen();
		eventProps.x = wheelPoint.x;
		eventProps.y = wheelPoint.y;

		eventProps.eventType = RecordEventType.MouseWheel;

		// A negative rotation sets complete, and index is 20 per notch in either direction; for
		// example, a rotation of -3 gives complete true and index 60.
		eventProps.complete = me.getWheelRotation() < 0;
		if (eventProps.complete) {
			eventProps.index = 20 * Math.abs(me.getWheelRotation());

		} else {
			eventProps.index = 20 * Math.abs(me.getWheelRotation());

		}
		// Passes a vertical span from 100 pixels above the pointer to 100 pixels below it, with
		// the last flag set when the rotation is zero or positive.
		int moveBy = 100;
		Point wheelStart = new Point(wheelPoint.x, wheelPoint.y - moveBy);
		Point wheelEnd = new Point(wheelPoint.x, wheelPoint.y + moveBy);

		deviceComponent.measureDistance(wheelStart, wheelEnd, true, !eventProps.complete);

		notifyListeners(eventProps);

	}

	@Override
	public void mouseMoved(MouseEvent me) {
		// Moves are skipped in swipe mode; unlike press and drag, there is no isConnected check.
		if (swipeMode) {
			return;
		}
		Point movePoint = ((ScreenSurface) me.getComponent()).toScreenPoint(me.getPoint());

		RecordedEvent eventProps = new RecordedEvent();
		eventProps.screenState = recordingContext;
		eventProps.label = title;
		eventProps.deviceModel = recordingModel;
		eventProps.time = me.getWhen();
		eventProps.x = movePoint.x;
		eventProps.y = movePoint.y;
		eventProps.eventType = RecordEventType.MouseMoved;
		notifyListeners(eventProps);

	}

	/**
	 * Swipe-gesture state: set by the first drag in swipe mode, then read and cleared in
	 * mouseReleased.
	 */
	boolean dragging = false;
	Point dragStart = null;
	long dragStartTime = 0l;

}
