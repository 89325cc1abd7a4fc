package com.torlelin.image.agent;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceController;
import com.torlelin.device.DeviceType;
import com.torlelin.device.DumpWebElement;
import com.torlelin.device.HybridWebElement;
import com.torlelin.device.NoWebInspectorDetected;
import com.torlelin.device.UIElementDumpNode;
import com.torlelin.device.dump.DumpNode;
import com.torlelin.dump.tree.TreeNode;
import com.torlelin.image.AgentCommands;
import com.torlelin.image.ComplexObject;
import com.torlelin.image.DeviceDriver;
import com.torlelin.image.ImageIdentifier;
import com.torlelin.image.ImageOperationType;
import com.torlelin.image.ImageSearchState;
import com.torlelin.image.OperationResult;
import com.torlelin.image.RecognitionMethod;
import com.torlelin.image.ZoneController;
import com.torlelin.image.agent.android.adb.screen.ui.WebDump;
import com.torlelin.image.agent.commands.multitouch.GestureNotStartedException;
import com.torlelin.image.agent.commands.multitouch.generic.MultiGesture;
import com.torlelin.image.agent.wp.CoordinateElementLocator;
import com.torlelin.image.agent.wp.WPDeviceImpl;
import com.torlelin.image.agent.wp.element.WPElement;
import com.torlelin.image.locator.ElementFinder;
import com.torlelin.image.ocr.OcrHelper;
import com.torlelin.imagestudio.command.Direction;
import com.torlelin.imagestudio.model.Project;
import com.torlelin.imagestudio.model.ProjectManager;
import com.torlelin.licenseutil.LicenseManager3;
import com.torlelin.ui.element.FiniteLine;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import org.apache.log4j.Logger;
import org.openqa.selenium.WebElement;

public class Controller  implements ElementQuery, AgentCommands {
	
	/**
	 * Bit 2 (value 2) is set only when posting images in reports is enabled; it is computed once
	 * at class load, so later changes to that setting have no effect here.
	 */
	private static final int CHANGE_SCREEN_OPERATION = (ProjectManager.getInstance().isPostImagesInReportEnabled() ? 1 : 0) << 1;
	
	private boolean ignoreOcrRecommendation = false;
	private boolean webAutoScroll = true;
	
	private boolean ocrIgnoreKeySensitive = true;
	private MultiGesture multiGesture;
	private Project project = null;
	private String language = null;
	private String defaultWebView = null;
	private ZoneController zoneController;
	private Integer clickTimeout = 10000;
	private int sensitivity = 0;
	private int ocrZoom = -1;
	// OCR
	private boolean ocrProcessAll = false;
	private String ocrTrainingPath = null;
	private String textColor = null;
	private boolean hybridClick = false;

	private static final Logger log = Logger.getLogger(Controller.class.getName());


	// Multi-touch gesture events
	public Map<String, ?> multiTouchDown(String zone, String element, int index, int finger) {
		checkStop();
		if (null == multiGesture) {
			log.error("Gesture must be started before adding events");
			getSt().setStatus(false);
			return buildExceptionResponse(new GestureNotStartedException(),
					"Gesture must be started before adding events");
		}
		setCommandLogLine(getSt(), "Add touch down with finger " + finger + ", on element " + element + ", in zone " + zone);
		executeAndSetStatus(
				() -> multiGesture.addEvent(
						new com.torlelin.image.agent.commands.multitouch.generic.GestureCommand.ZoneEvent(zone, element, index, finger, com.torlelin.image.agent.commands.multitouch.generic.EventType.TOUCH_DOWN)));
		return buildResponse(0);
	}

	public Map<String, ?> multiTouchDownCoordinate(int x, int y, int finger) {
		checkStop();
		if (null == multiGesture) {
			log.error("Gesture must be started before adding events");
			getSt().setStatus(false);
			return buildExceptionResponse(new GestureNotStartedException(),
					"Gesture must be started before adding events");
		}
		// Only coordinate events are bounds checked; the status is not set to false on this path.
		if(!isPointOnScreenDimension(x ,y)) {
			log.error("The screen dimension doesn't contain the X, Y point");
			return buildExceptionResponse(null,
					"The screen dimension doesn't contain the X, Y point");
		}
		setCommandLogLine(getSt(), "Add touch down with finger " + finger + ", on x: " + x + ", y:" + y);
		executeAndSetStatus(() -> multiGesture.addEvent(
				new com.torlelin.image.agent.commands.multitouch.generic.GestureCommand.CoordinateEvent(x, y, finger, com.torlelin.image.agent.commands.multitouch.generic.EventType.TOUCH_DOWN)));

		return buildResponse(0);
	}

	public Map<String, ?> multiTouchMove(String zone, String element, int index, int finger) {
		checkStop();
		if (null == multiGesture) {
			log.error("Gesture must be started before adding events");
			getSt().setStatus(false);
			return buildExceptionResponse(new GestureNotStartedException(),
					"Gesture must be started before adding events");
		}
		setCommandLogLine(getSt(), "Add touch move with finger " + finger + ", on element " + element + ", in zone " + zone);
		executeAndSetStatus(
				() -> multiGesture.addEvent(
						new com.torlelin.image.agent.commands.multitouch.generic.GestureCommand.ZoneEvent(zone, element, index, finger, com.torlelin.image.agent.commands.multitouch.generic.EventType.TOUCH_MOVE)));
		return buildResponse(0);
	}

	public Map<String, ?> multiTouchMoveCoordinate(int x, int y, int finger) {
		checkStop();
		if (null == multiGesture) {
			log.error("Gesture must be started before adding events");
			getSt().setStatus(false);
			return buildExceptionResponse(new GestureNotStartedException(),
					"Gesture must be started before adding events");
		}
		setCommandLogLine(getSt(), "Add touch move with finger " + finger + ", to x: " + x + ", y:" + y);
		executeAndSetStatus(() -> multiGesture.addEvent(
				new com.torlelin.image.agent.commands.multitouch.generic.GestureCommand.CoordinateEvent(x, y, finger, com.torlelin.image.agent.commands.multitouch.generic.EventType.TOUCH_MOVE)));
		return buildResponse(0);
	}

	public Map<String, ?> multiTouchUp(int finger) {
		checkStop();
		if (null == multiGesture) {
			log.error("Gesture must be started before adding events");
			getSt().setStatus(false);
			return buildExceptionResponse(new GestureNotStartedException(),
					"Gesture must be started before adding events");
		}
		setCommandLogLine(getSt(), "Add touch up with finger " + finger);
		executeAndSetStatus(
				() -> multiGesture.addEvent(new com.torlelin.image.agent.commands.multitouch.generic.GestureCommand.CoordinateIndependentEvent(finger, com.torlelin.image.agent.commands.multitouch.generic.EventType.TOUCH_UP)));
		return buildResponse(0);
	}

	public Map<String, ?> multiClick(String zone, String element, int index, int finger) {
		checkStop();
		if (null == multiGesture) {
			log.error("Gesture must be started before adding events");
			getSt().setStatus(false);
			return buildExceptionResponse(new GestureNotStartedException(),
					"Gesture must be started before adding events");
		}
		setCommandLogLine(getSt(), "Add click with finger " + finger + ", on element " + element + ", in zone " + zone);
		executeAndSetStatus(
				() -> multiGesture.addEvent(
						new com.torlelin.image.agent.commands.multitouch.generic.GestureCommand.ZoneEvent(zone, element, index, finger, com.torlelin.image.agent.commands.multitouch.generic.EventType.CLICK)));
		return buildResponse(0);
	}

	public Map<String, ?> multiClickOffset(String zone, String element, int index, int offsetX, int offsetY, int finger)  {
		checkStop();
		if (null == multiGesture) {
			log.error("Gesture must be started before adding events");
			getSt().setStatus(false);
			return buildExceptionResponse(new GestureNotStartedException(),
					"Gesture must be started before adding events");
		}
		setCommandLogLine(getSt(),
				"Add click with finger " + finger + "in offset x: " + offsetX + ", y: " + offsetY + " , on element " + element + ", in zone " + zone);
		executeAndSetStatus(
				() -> multiGesture.addEvent(
						new com.torlelin.image.agent.commands.multitouch.generic.GestureCommand.ZoneOffsetEvent(zone, element, index, offsetX, offsetY, finger, com.torlelin.image.agent.commands.multitouch.generic.EventType.CLICK)));
		return buildResponse(0);
	}

	public Map<String, ?> multiClickCoordinate(int x, int y, int finger) {
		checkStop();
		if (null == multiGesture) {
			log.error("Gesture must be started before adding events");
			getSt().setStatus(false);
			return buildExceptionResponse(new GestureNotStartedException(),
					"Gesture must be started before adding events");
		}

		if(!isPointOnScreenDimension(x ,y)) {
			log.error("The screen dimension doesn't contain the X, Y point");
			return buildExceptionResponse(null,
					"The screen dimension doesn't contain the X, Y point");
		}
		setCommandLogLine(getSt(), "Add click with finger " + finger + ", to x: " + x + ", y:" + y);
		executeAndSetStatus(
				() -> multiGesture.addEvent(new com.torlelin.image.agent.commands.multitouch.generic.GestureCommand.CoordinateEvent(x, y, finger, com.torlelin.image.agent.commands.multitouch.generic.EventType.CLICK)));
		return buildResponse(0);
	}

	/**
	 * Point must lie inside a rectangle at the origin with the current screen size; points on the
	 * right or bottom edge are rejected.
	 */
	private boolean isPointOnScreenDimension (int x, int y) {
		Point point = new Point (x,y);
		return new Rectangle(getUiHandler().getScreenSize2()).contains(point);
	}

	public Map<String, ?> multiSwipe(String direction, int offset, int time, int finger) {
		checkStop();
		if (null == multiGesture) {
			log.error("Gesture must be started before adding events");
			getSt().setStatus(false);
			return buildExceptionResponse(new GestureNotStartedException(),
					"Gesture must be started before adding events");
		}
		try {
			// Inside is parsed but rejected because a swipe needs a direction across the screen;
			// an unparsable value lands in the catch below.
			Direction swipeDir = Direction.parse(direction);
			if (Direction.Inside.equals(swipeDir)) {
				String errorMsg = "Unsupported direction for swupe - " + direction;
				log.error(errorMsg);
				getSt().setStatus(false);
				return buildExceptionResponse(new InternalException(null, errorMsg, InternalException.USER_INPUT_ERROR), errorMsg);
			}
		} catch (Exception e) {
			String errorMsg = "Unsupported direction for swipe. Should be one of: Up, Down, Left, Right.";
			log.error(errorMsg);
			getSt().setStatus(false);
			getSt().setErrorMessage(errorMsg);
			return buildExceptionResponse(e, errorMsg);
		}
		// Zero offset and zero time are allowed; only negative values are refused.
		if (offset < 0 || time < 0) {
			String errorMsg = "Offset and swipe time must no be negative.";
			log.error(errorMsg);
			getSt().setStatus(false);
			getSt().setErrorMessage(errorMsg);
			return buildExceptionResponse(new IllegalArgumentException(errorMsg), errorMsg);
		}
		String logMsg = "Add swipe with finger " + finger + " from offset " + offset + ", in direction: " + direction + ", for " + time + "ms.";
		log.debug(logMsg);
		setCommandLogLine(getSt(), logMsg);
		// Throws instead of returning an error response when no line can be built for the
		// direction and offset.
		FiniteLine fl = getLineAcrossScreenByDirection(direction, getWindow(), offset)
				.orElseThrow(() -> new InternalException(null, "Failed to prepare swipe operation.", InternalException.UNKNOWN));
		multiGesture.addSwipe(time, finger, fl);
		getSt().setStatus(true);
		return buildResponse(0);
	}

	public Map<String, ?> multiWait(int time, int finger) {
		checkStop();
		if (null == multiGesture) {
			log.error("Gesture must be started before adding events");
			getSt().setStatus(false);
			return buildExceptionResponse(new GestureNotStartedException(),
					"Gesture must be started before adding events");
		}
		setCommandLogLine(getSt(), "Add wait of " + time + "ms for finger " + finger);
		executeAndSetStatus(
				() -> multiGesture.addEvent(new com.torlelin.image.agent.commands.multitouch.generic.GestureCommand.WaitEvent(finger, time)));
		return buildResponse(0);
	}


	/**
	 * Counts the elements matching the query that lie at the given position relative
	 * to the position element. Returns 0 when anything fails.
	 */
	private int getElementCountForInCmd(String positionZone, String positionElement,
			String positionType, String queryZone, String queryElement,
			int relX, int relY, int index) {
		int result = 0;
		boolean backupwebAutoScroll = this.webAutoScroll;
		try {
			checkStop();
			RecognitionMethod positionMethod = checkZoneAndElement(positionZone, positionElement);
			// Auto scroll is turned off while locating the position element so the screen does not
			// move before its position is computed; it is restored right after, and again in the
			// catch block if the lookup throws.
			this.webAutoScroll = false;
			getSt().setFoundElement(waitForElementInt(positionZone, positionElement,
					index, 10, getWindow(), positionMethod, 0, null, textColor, null));
			this.webAutoScroll = backupwebAutoScroll;
			if (getSt().getFoundElement() == null) {
				throw new Exception("Element was not found");
			}
			// Sets the search area relative to the found position element; every query branch
			// below filters against that area.
			calcPosition1(positionType, relX, relY, 0, 0, false);

			RecognitionMethod queryMethod = checkZoneAndElement(queryZone, queryElement);
			DeviceDriver uiHandler = getUiHandler();
			// Composed elements are not counted; the count stays 0.
			if (queryMethod == RecognitionMethod.COMPOSE) {
				return result;
			}
			if (queryMethod == RecognitionMethod.OCR){

				// make sure the device is in the appropriate state (its screen does not change)
				boolean isScreenStable = winActiveWait(getSt());
				getSt().setScreen(getScreen(false));

				if (isScreenStable
						&& LicenseManager3.getCurrentLicense().isOcrLicensed()) {
					result = OcrHelper.getInstance().findText(queryElement,
							getScreenInFullQuality(false).getImage(),
							getWindow(), ocrIgnoreKeySensitive, ocrZoom, ocrProcessAll, textColor != null,
							ocrTrainingPath, textColor, sensitivity, language, false,
							null, ignoreOcrRecommendation).length;
				} else {
					throw new Exception("Failed to operate OCR");
				}
				
			} else {
				if (queryMethod == RecognitionMethod.NATIVE) {
					if ((queryElement != null)
							&& (queryElement.startsWith("/") || queryElement
							.toLowerCase().startsWith("xpath="))) {
						// The "xpath=" prefix is six characters; removing it leaves a plain XPath
						// for the finder, for example "xpath=//a" becomes "//a".
						if (queryElement.toLowerCase().startsWith("xpath=")) {
							queryElement = queryElement.substring(6);
						}
						DumpNode rawDump = uiHandler.getDump();
						DumpNode[] elem = ElementFinder.getInstance().findArray(queryElement,
								rawDump, false, true);
						result = getElementsIn(elem).size();
					} else {
						List<WebElement> elems = uiHandler.findElements(null,
								queryElement);
						List<WebElement> validElems = new ArrayList<WebElement>();
						// Validate positioned elements
						if (elems != null) {
							for (WebElement elem : elems) {
								Rectangle elemDim = new Rectangle(elem
										.getLocation().getX(), elem
										.getLocation().getY(), elem
										.getSize().getWidth(), elem
										.getSize().getHeight());
								if (ElementFinder.getInstance().isVisibleIn(getSt().getSearchArea(),
										elemDim, false)) {
									validElems.add(elem);
								}
							}
						}
						result = validElems.size();
					}
				} else {
					if (queryMethod == RecognitionMethod.WEB) {
						String hybridType = "text";
						String hybridValue = queryElement;
						if ((queryElement != null)
								&& (queryElement.startsWith("/") || queryElement
								.toLowerCase().startsWith("xpath="))) {
							if (queryElement.toLowerCase().startsWith("xpath=")) {
								queryElement = queryElement.substring(6);
							}
							WebDump dump = com.torlelin.device.HybridWebElement
									.createWebDump((Device) uiHandler,
											defaultWebView);
							// Create dump tree
							TreeNode root = new TreeNode(null, null);
							DumpWebElement top = new DumpWebElement(root, dump, null);
							UIElementDumpNode.markOnScreen(top, ((Device) uiHandler).getScreenBounds());
							UIElementDumpNode.markTop(top);
							DumpNode[] elem = ElementFinder.getInstance().findArray(queryElement,
									top, false, true);
							result = getElementsIn(elem).size();
						} else {
							// A query of the form "type=value" is split at the first '=', for
							// example "id=login" gives type "id" and value "login"; without '='
							// the whole query is matched as text.
							int index1 = queryElement.indexOf('=');
							if (index1 >= 0) {
								hybridType = queryElement.substring(0, index1);
								hybridValue = queryElement.substring(index1 + 1);
							}
							HybridWebElement.createWebDump((Device) uiHandler, defaultWebView);
							Rectangle relative = new Rectangle(
									getSt().getFoundElement().getLocation().x, 
									getSt().getFoundElement().getLocation().y, 
									getSt().getFoundElement().getWidth(), 
									getSt().getFoundElement().getHeight());
							result = uiHandler.countMatchesInArea(defaultWebView, 0,
									hybridType, hybridValue, relative);
						}
					} else if (queryMethod == RecognitionMethod.COMPLEX) {
						DeviceType type = uiHandler.getDeviceType();
						ComplexObject complex = zoneController.getComplexObject(queryZone, queryElement);
						if (complex != null && complex.supports(type)
								&& complex.getElementName(type) != null) {
							// Waiting for the native element first gives the screen a chance to
							// show it before identification; any failure here is ignored on
							// purpose so identification still runs.
							try {
								waitForElementInt("NATIVE", complex.getElementName(type),
										0, 2000, getWindow(), RecognitionMethod.NATIVE, 1,
										null, textColor, null);
							} catch (Throwable t) {
							}
						}
						ImageSearchState state = new ImageIdentifier().identify(
								zoneController, uiHandler, queryZone, queryElement,
								getScreen(false).getImage(), getSt()
										.getSearchArea(), 0, true, 0L, false, true,
								language, false, null, project, defaultWebView, this);
						// The largest of the three OCR counters is taken, and -1 (nothing found)
						// is reported as 0 so the method never returns a negative count.
						result = Math.max(Math.max(state.ocrFirst,
								state.ocrLast), state.ocrCount);
						if (result == -1) {
							result = 0;
						}
					} else {
						// Image processing
						boolean isScreenStable = winActiveWait(getSt());
						getSt().setScreen(getScreen(false));
						if (isScreenStable) {
							result = zoneController.countInZone(getScreen(false)
									.getImage(), queryElement, queryZone,
									getSt().getSearchArea());
						} else {
							throw new Exception("Failed to init device");
						}
					}
				}
			}
		} catch (Exception e) {
			this.webAutoScroll = backupwebAutoScroll;
		}
		return result;
	}

	/**
	 * Returns the elements of the given dump that lie within the current search area.
	 * @param dump - The dump nodes to filter.
	 * @return list of elements within the search area.
	 */
	private List<DumpNode> getElementsIn(DumpNode[] dump){
		List<DumpNode> visibleElements = new ArrayList<>();
		if(dump != null) {
			for (DumpNode elem : dump){
				Rectangle elemDim = new Rectangle(elem.getScreenBounds().x,
						elem.getScreenBounds().y,
						elem.getScreenBounds().width,
						elem.getScreenBounds().height);
				if (ElementFinder.getInstance().isVisibleIn(getSt().getSearchArea(),
						elemDim, false)) {
					visibleElements.add(elem);
				}
			}
		}
		return visibleElements;
	}

	/**
	 * Returns the web elements that lie within the current search area; the window
	 * is used as search area when none is set.
	 * @param dump - The web elements to filter.
	 * @return list of elements within the search area.
	 */
	private List<WebElement> getElementsIn(List<WebElement> dump){
		List<WebElement> visibleElements = new LinkedList<>();
		if(dump != null){
			for (WebElement elem : dump){
				Rectangle elemDim = new Rectangle(elem
						.getLocation().x, elem
						.getLocation().y, elem
						.getSize().getWidth(), elem
						.getSize().getHeight());
				boolean includeHidden = false;
				// When no search area is set, the window becomes the search area and stays set on
				// the shared state after this call.
				if (getSt().getSearchArea() == null) {
					getSt().setSearchArea(getWindow());
				}
				if (ElementFinder.getInstance().isVisibleIn(getSt().getSearchArea(),
						elemDim, includeHidden)) {
					visibleElements.add(elem);
				}
			}
		}
		return visibleElements;
	}

	private Map<String, ?> clickInt(String zone, String element, int index,
			int count, int offsetX, int offsetY, boolean doubleText, int holdMillis) {

		final String strOffsetX = offsetX != 0 ? ", x: " + offsetX : "";
		final String strOffsetY = offsetY != 0 ? ", y: " + offsetY : "";
		// Only a hold of exactly 2000 ms is logged as a long click; other hold values are still
		// passed on but logged as a plain click.
		final boolean longClick = 2000 == holdMillis;

		element = modifyElementNameIfNeeded(element);

		setCommandLogLine(getSt(), (longClick ? "Long click '" : "Click '" ) + element + "'" + (zone != null ? " in zone " + zone : "")
				+ ", index: " + index + ", click count: " + count + strOffsetX + strOffsetY); 
		try {
			RecognitionMethod method = checkZoneAndElement(zone, element);
			// make sure the device is in the appropriate state (its screen does not change)
			boolean isScreenStable = winActiveWait(getSt());
			if (isScreenStable) {
				// ensure zone is not null or empty
				zone = checkEmptyZoneName(zone);
				getSt().setStatus(true);
				boolean useNativeClickOffline = false;
				boolean useRclick = false;
				// The "nclick:" and "rclick:" prefixes are seven characters and are removed before
				// the search; they take precedence over the hybrid click setting.
				if (element != null && element.toLowerCase().startsWith("nclick:")) {
					useNativeClickOffline = true;
					element = element.substring(7);
					log.debug("Will use nclick");
				} else if (element != null && element.toLowerCase().startsWith("rclick:")) {
					useRclick = true;
					element = element.substring(7);
					log.debug("Will use rclick");
				} else if (hybridClick) {
					useNativeClickOffline = true;
					log.debug("Will use hybrid click");
				}
				DeviceDriver uiHandler = getUiHandler();
				// On the Windows Phone device driver, a hold longer than one second on native or
				// complex elements is performed as an rclick.
				if (holdMillis > 1000 && (method == RecognitionMethod.NATIVE || method == RecognitionMethod.COMPLEX)) {
					if (uiHandler instanceof com.torlelin.image.agent.wp.WPDeviceImpl) {
						useRclick = true;
					}
				}
				// Native clicks on web elements pass 2 instead of 0 to the element wait.
				boolean nativeClickWait = useNativeClickOffline
						&& method.equals(RecognitionMethod.WEB);
				/*
				 * Looking for element
				 */
				getSt().setFoundElement(waitForElementInt(
						zone, element, index, clickTimeout, getWindow(), method, nativeClickWait ? 2 : 0, null, textColor, null));
				// When the element is missing, a missing web inspector is rethrown so it reaches
				// the caller; otherwise the zone area is stored as the found element and the
				// status is set to false without clicking.
				if (getSt().getFoundElement() == null) {
					if(getSt().getException() != null && getSt().getException() instanceof NoWebInspectorDetected){
						throw getSt().getException();
					}
					getSt().setFoundElement(zoneController.findInZone(zone, getWindow()));
					getSt().setStatus(false);
					buildElementNotIdentifiedErrorMessage(element, zone);
				} else {
					if (hybridClick) {
						if (getSt().getFoundElement().getElement() != null) {
							getSt()
							.getFoundElement().getElement().click();
						} else {
							OperationResult operationResult = ((DumpWebElement) getSt().getSearchElement()).execute((Device) uiHandler, ImageOperationType.WEB_CLICK);
							getSt().setStatus(!operationResult.isError());
						}
						// The hybrid path returns early with the same flags as a normal click,
						// skipping the native and internal click paths below.
						return buildResponse(1 | CHANGE_SCREEN_OPERATION | 4);
					}
					// A connected driver always clicks web elements natively.
					if (method == RecognitionMethod.WEB) {
						if (uiHandler.isConnected()) {
							useNativeClickOffline = true;
						}
					}
					// The internal click is used when the driver is not ready and no native click
					// is requested, or always for rclick.
					if ((!uiHandler.isReady() && !useNativeClickOffline)
							|| useRclick) {
						internalClick(false, useRclick, offsetX, offsetY, doubleText, count,
								holdMillis);
					} else {
						// When the device controller reports its helper as not installed, the
						// click goes as a native coordinate click at the element's click point;
						// the offset is not applied on this path.
						if ((uiHandler instanceof DeviceController)
								&& !((DeviceController) uiHandler)
								.isInstalled2()) {
							Point pt = getSt()
									.getFoundElement().getClickPoint();
							((DeviceController) uiHandler).findElementByAttribute("class", "android.view.View", 0, 1000L, null,
									false, null);
							((DeviceController) uiHandler).sendNativeClick(
									"clicknative:" + pt.x + "," + pt.y, null);
						} else if (getSt().getFoundElement()
								.getElement() != null) {
							// The click offset is handed to the element as a special attribute
							// string, "set.click.offset:x,y", for example "set.click.offset:5,-3".
							if (offsetX != 0 || offsetY != 0) {
								if (uiHandler.getDeviceType() != DeviceType.WP8) {
									getSt().getFoundElement()
									.getElement().getAttribute(
											"set.click.offset:"
													+ offsetX
													+ ","
													+ offsetY);
								} else { // WP8 workaround for click offset
									// On WP8 the element under the offset point is looked up in
									// the dump and clicked instead; if none is found, the offset
									// attribute is used as on other devices.
									WPDeviceImpl wp = (WPDeviceImpl) uiHandler;
									DumpNode dump = wp.getDump();
									HybridWebElement actualElement = new CoordinateElementLocator(
											(WPDeviceImpl) uiHandler,
											new Point(
													getSt()
													.getFoundElement()
													.getClickPoint().x
													+ offsetX,
													getSt()
													.getFoundElement()
													.getClickPoint().y
													+ offsetY), false)
											.toHybridElement(wp
													.getElementsFromDump(dump));
									if (actualElement != null) {
										getSt().getFoundElement()
										.setElement(actualElement);
									} else {
										getSt().getFoundElement()
										.getElement()
										.getAttribute(
												"set.click.offset:"
														+ offsetX
														+ ","
														+ offsetY);
									}

								}
							}
							// Records the click point plus offset in the state before the element
							// itself is clicked.
							getSt().clickAt(
									getSt().getFoundElement()
									.getClickPoint().x
									+ offsetX,
									getSt().getFoundElement()
									.getClickPoint().y
									+ offsetY, uiHandler);
							getSt().getFoundElement()
							.getElement().click();
						} else if (uiHandler
								.getDeviceType() == DeviceType.WP8
								&& getSt()
								.getSearchElement() != null
								&& !(getSt().getSearchElement() instanceof DumpWebElement)
								&& !"web".equalsIgnoreCase(zone)) {
							// WP8 native search elements that are not web dump elements and not in
							// the "web" zone are clicked through the matching Windows Phone
							// element with the offset attribute.
							WPElement element1 = ((WPDeviceImpl) uiHandler).findWPElement(getSt().getSearchElement(), 0);
							element1.getAttribute(
									"set.click.offset:" + offsetX
											+ "," + offsetY);
							element1.click();
						} else {
							internalClick(false, useRclick, offsetX, offsetY, doubleText, count,
									holdMillis);
						}
					}
				}
			}
		} catch (Throwable t) {
			// Any failure, including a rethrown inspector error, becomes an error response
			// carrying the element name.
			return buildExceptionResponse(t, "Failed to click '" + element + "'", 5);
		}

		return buildResponse(1 | CHANGE_SCREEN_OPERATION | 4);

	}
	
}
