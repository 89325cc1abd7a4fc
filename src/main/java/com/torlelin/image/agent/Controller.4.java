package com.torlelin.image.agent;

import com.torlelin.image.AgentCommands;
import com.torlelin.image.ImageRegion;
import com.torlelin.image.DeviceDriver;
import com.torlelin.image.RecognitionMethod;
import com.torlelin.image.ZoneController;
import com.torlelin.utils.ThreadWaits;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Map;
import org.apache.log4j.Logger;

public class Controller implements ElementQuery, AgentCommands {

	/**
	 * Evaluated once at class load: 2 when posting images in the report is enabled, otherwise 0,
	 * so the response flags "1 | CHANGE_SCREEN_OPERATION | 4" come to 7 or 5.
	 */
	private static final int CHANGE_SCREEN_OPERATION = (com.torlelin.imagestudio.model.ProjectManager.getInstance()
			.determineIsPostImagesInReportEnabled() ? 0x1 : 0x0) << 1;
	private static final Logger log = Logger.getLogger(Controller.class.getName());
	private int keySendDelay = -1, keyToKeyDelay = -1;
	private int defaultClickDownTime = 100;
	private ZoneController zoneController;

	private int appX = -1;
	private int appY = -1;
	private int appWidth = -1;
	private int appHeight = -1;
	private boolean focused = false;
	private int currentWindowId = -1;
	private Integer clickTimeout = 10000;
	private String textColor = null;
    String textColor2 = null;

	// Computes the search area next to the found region in the given direction, and the area
	// of the line that runs from the region in that direction.
	final Rectangle[] calcPosition1(String direction, int w, int h, int x, int y, boolean line) {

		int x1 = -1;
		int y1 = -1;
		int x2 = -1;
		int y2 = -1;
		int lineX = -1;
		int lineY = -1;
		int lineW = -1;
		int lineH = -1;

		if (direction.toLowerCase().equals("right")) {
			x1 = getSt().getRegion().getLocation().x + getSt().getRegion().getWidth() + x;
			// A width of zero or less extends the area to the right edge of the app, appX +
			// appWidth. Example: appX 0, appWidth 800 gives x2 = 800 however far right the region
			// is.
			if (w <= 0) {
				x2 = appX + appWidth;
			} else {
				x2 = x1 + w + x;
			}

			// A height of zero or less spans three region heights: one above, the region itself,
			// and one below. Example: y 100, height 20 gives 80..140.
			if (h <= 0) {
				y1 = getSt().getRegion().getLocation().y - getSt().getRegion().getHeight() + y;
				y2 = getSt().getRegion().getLocation().y + getSt().getRegion().getHeight() * 2 + y;
			} else {
				// A positive height is centred on the region's vertical middle. Integer division
				// drops the odd pixel, so h 11 gives 10 rows.
				y1 = getSt().getRegion().getLocation().y + getSt().getRegion().getHeight() / 2 - h / 2 + y;
				y2 = getSt().getRegion().getLocation().y + getSt().getRegion().getHeight() / 2 + h / 2 + y;
			}
			lineX = getSt().getRegion().getLocation().x + getSt().getRegion().getWidth();
			lineY = getSt().getRegion().getLocation().y;
			lineW = appX + appWidth - lineX;
			lineH = getSt().getRegion().getHeight();

		} else if (direction.toLowerCase().equals("left")) {
			x2 = getSt().getRegion().getLocation().x + x;
			if (w <= 0) {
				// With no width, the left search runs to x = 0 rather than to appX.
				x1 = 0;
			} else {
				x1 = x2 - w + x;
			}

			if (h <= 0) {
				y1 = getSt().getRegion().getLocation().y - getSt().getRegion().getHeight() + y;
				y2 = getSt().getRegion().getLocation().y + getSt().getRegion().getHeight() * 2 + y;
			} else {
				y1 = getSt().getRegion().getLocation().y + getSt().getRegion().getHeight() / 2 - h / 2 + y;
				y2 = getSt().getRegion().getLocation().y + getSt().getRegion().getHeight() / 2 + h / 2 + y;
			}

			lineX = 0;
			lineY = getSt().getRegion().getLocation().y;
			lineW = getSt().getRegion().getLocation().x;
			lineH = getSt().getRegion().getHeight();
		} else if (direction.toLowerCase().equals("up")) {
			y2 = getSt().getRegion().getLocation().y + y;
			if (h <= 0) {
				// With no height, the up search runs to y = 0 rather than to appY.
				y1 = 0;
			} else {
				y1 = y2 - h + y;
			}

			if (w <= 0) {
				x1 = getSt().getRegion().getLocation().x - getSt().getRegion().getWidth() + x;
				x2 = getSt().getRegion().getLocation().x + getSt().getRegion().getWidth() * 2 + x;
			} else {
				x1 = getSt().getRegion().getLocation().x + getSt().getRegion().getWidth() / 2 - w / 2 + x;
				x2 = getSt().getRegion().getLocation().x + getSt().getRegion().getWidth() / 2 + w / 2 + x;
			}

			lineX = getSt().getRegion().getLocation().x;
			lineY = 0;
			lineH = getSt().getRegion().getLocation().y;
			lineW = getSt().getRegion().getWidth();
		} else if (direction.toLowerCase().equals("down")) {
			y1 = getSt().getRegion().getLocation().y + getSt().getRegion().getHeight() + y;

			if (h <= 0) {
				y2 = appY + appHeight;
			} else {
				y2 = y1 + h + y;
			}

			if (w <= 0) {
				x1 = getSt().getRegion().getLocation().x - getSt().getRegion().getWidth() + x;
				x2 = getSt().getRegion().getLocation().x + getSt().getRegion().getWidth() * 2 + x;
			} else {
				x1 = getSt().getRegion().getLocation().x + getSt().getRegion().getWidth() / 2 - w / 2 + x;
				x2 = getSt().getRegion().getLocation().x + getSt().getRegion().getWidth() / 2 + w / 2 + x;
			}

			lineX = getSt().getRegion().getLocation().x;
			lineY = getSt().getRegion().getLocation().y + getSt().getRegion().getHeight();
			lineH = appY + appHeight - lineY;
			lineW = getSt().getRegion().getWidth();
		} else if (direction.toLowerCase().equals("inside")) {
			// "inside" pads the region by 2 px on the top and left and by 4 px on the right and
			// bottom. Example: x 10, width 30 gives 8..44. A zero w or h falls back to the
			// region's own size.
			x1 = getSt().getRegion().getLocation().x + x - 2;
			y1 = getSt().getRegion().getLocation().y + y - 2;
			if (w == 0 || h == 0) {
				x2 = getSt().getRegion().getLocation().x + x + getSt().getRegion().getWidth() + 4;
				y2 = getSt().getRegion().getLocation().y + y + getSt().getRegion().getHeight() + 4;

			} else {
				x2 = getSt().getRegion().getLocation().x + x + w + 4;
				y2 = getSt().getRegion().getLocation().y + y + h + 4;
			}

		}

		// Clamps only the far edges to the app bounds and the near edges to 0, not to appX or
		// appY. If the region lies outside the app, x2 - x1 can become negative.
		if (x2 > appX + appWidth) {
			x2 = appX + appWidth;
		}
		if (y2 > appY + appHeight) {
			y2 = appY + appHeight;
		}

		if (x1 < 0) {
			x1 = 0;
		}
		if (y1 < 0) {
			y1 = 0;
		}

		// Line sizes are floored at 0 for regions beyond the app edge. Lines to the left and
		// upward start at 0 whatever appX or appY is.
		if (lineW < 0) {
			lineW = 0;
		}
		if (lineH < 0) {
			lineH = 0;
		}
		getSt().getRegion().setLocation(new Point(x1, y1));
		getSt().getRegion().setWidth(x2 - x1);
		getSt().getRegion().setHeight(y2 - y1);

		Rectangle retRect = new Rectangle(x1, y1, getSt().getRegion().getWidth(), getSt().getRegion().getHeight());
		Rectangle retHorRect = new Rectangle(lineX, lineY, lineW, lineH);
		log.info("D: " + direction + ", w: " + w + ", h: " + h + ", x: " + x + ", y: " + y + ", R: " + retRect);
		log.info("Line: " + retHorRect);
		if (line) {
			getSt().setMarkedArea(retHorRect);
		} else {
			getSt().setMarkedArea(retRect);
		}
		return new Rectangle[] { retRect, retHorRect };
	}

	// The element is searched in the reference zone.
	public Map<String, ?> clickIn(String referenceZone, String zoneNameOrImage, int zoneIndex, String direction,
			String elementImage, int x, int y) {
		return clickIn(referenceZone, zoneNameOrImage, zoneIndex, direction, referenceZone, elementImage, x, y);
	}

	public Map<String, ?> clickIn(String referenceZone, String zoneNameOrImage, int zoneIndex, String direction,
			String elementZone, String elementImage, int x, int y) {
		return clickIn(referenceZone, zoneNameOrImage, zoneIndex, direction, elementZone, elementImage, x, y, 1);
	}

	public Map<String, ?> clickIn(String referenceZone, String zoneNameOrImage, int zoneIndex, String direction,
			String elementZone, String elementImage, int x, int y, int clickCount) {
		return clickIn(referenceZone, zoneNameOrImage, zoneIndex, direction, elementZone, elementImage, 0, x, y,
				clickCount);
	}

	public Map<String, ?> clickIn(String referenceZone, String zoneNameOrImage, int zoneIndex, String direction,
			String elementZone, String elementImage, int elementIndex, int x, int y, int clickCount) {
		zoneNameOrImage = modifyElementNameIfNeeded(zoneNameOrImage);
		try {

			setCommandLogLine(getSt(), "Click " + direction.toLowerCase() + " to " + zoneNameOrImage + " on "
					+ elementImage);
			RecognitionMethod method;
			RecognitionMethod elementMethod;

			method = checkZoneAndElement(referenceZone, zoneNameOrImage);
			elementMethod = checkZoneAndElement(elementZone, elementImage);
			if (winActiveWait(getSt())) {
				try {
					getSt().setRegion(
							waitForElementInt(referenceZone, zoneNameOrImage, zoneIndex, clickTimeout, getWindow(),
									method, 0, null, textColor, null));
					if (getSt().getRegion() != null) {
						boolean line = false;
						// With no size given (x and y both 0), every direction except "inside"
						// searches along the line from the reference region. The second search
						// then gets 4 as its extra argument and the line rectangle as its last
						// argument.
						if (x == 0 && y == 0 && !direction.equalsIgnoreCase("inside")) {
							line = true;
						}
						// The caller's x and y are passed as the width and height of the search
						// area, and the offsets are always 0 here. So x == y == 0 means "use the
						// default extent", and the search then runs along the line.
						Rectangle[] retRect = calcPosition1(direction, x, y, 0, 0, line);
						if (!line) {
                            // Widens both rectangles by 2 px when an explicit size was given.
                            // Without this, matches touching the right or bottom border could fall
                            // just outside the area.
                            retRect[0].width = retRect[0].width + 2;
                            retRect[0].height = retRect[0].height + 2;
                            retRect[1].width = retRect[1].width + 2;
                            retRect[1].height = retRect[1].height + 2;
						}
						getSt().setRegion(
								waitForElementInt(elementZone, elementImage, elementIndex, clickTimeout,
										retRect[0], elementMethod, line ? 4 : 0, null, textColor, retRect[1]));

						if (getSt().getRegion() == null) {
							// On a miss, the region is reset to the whole reference zone, so the
							// reported region shows where the search took place.
							getSt().setRegion(zoneController.findZoneRegion(referenceZone, getWindow()));
							getSt().setStatus(false);
							buildElementNotIdentifiedErrorMessage(elementImage, elementZone);
						} else {
							// The click point comes from the region that the second search stored.
							internalClick(false, false, 0, 0, false, clickCount, defaultClickDownTime);
							getSt().setStatus(true);
						}
					} else {
						buildElementNotIdentifiedErrorMessage(zoneNameOrImage, null, "search element:");
						getSt().setStatus(false);
					}
				} catch (Exception e) {
					getSt().setErrorMessage("Failed to get zone: " + referenceZone + " text");
					getSt().setException(e);
				}
			}
			return buildResponse(1 | CHANGE_SCREEN_OPERATION | 4);
		} catch (Throwable r) {
			return buildExceptionResponse(r, "Failed to get zone: " + referenceZone + " text", 5);
		}
	}

	public Map<String, ?> isFoundIn(String referenceZone, String zoneNameOrImage, int zoneIndex, String direction,
			String elementZone, String elementImage, int x, int y) {
		try {

			zoneNameOrImage = modifyElementNameIfNeeded(zoneNameOrImage);
			setCommandLogLine(getSt(), "Check if " + direction.toLowerCase() + " to " + zoneNameOrImage
					+ " can find " + elementImage);
			RecognitionMethod method;
			RecognitionMethod elementMethod;

			method = checkZoneAndElement(referenceZone, zoneNameOrImage);
			elementMethod = checkZoneAndElement(elementZone, elementImage);
			boolean winActive = winActiveWait(getSt());
			// The found flag is cleared before the window wait, so an inactive window reports "not
			// found" rather than a previous result.
			getSt().setFound(false);
			if (winActive) {
				try {
					getSt().setRegion(
							waitForElementInt(referenceZone, zoneNameOrImage, zoneIndex, clickTimeout, getWindow(),
									method, 0, null, textColor, null));
					if (getSt().getRegion() != null) {
						boolean line = false;
						if (x == 0 && y == 0 && !direction.equalsIgnoreCase("inside")) {
							line = true;
						}
						Rectangle[] retRect = calcPosition1(direction, x, y, 0, 0, line);
						getSt().setRegion(
								waitForElementInt(elementZone, elementImage, 0, 2000, retRect[0], elementMethod,
										line ? 4 : 0, null, textColor2, retRect[1]));
						// Status is true whenever the search ran; whether the element was found is
						// carried only by the found flag.
						getSt().setStatus(true);
						if (getSt().getRegion() == null) {
							getSt().setFound(false);
						} else {
							getSt().setFound(true);
						}

					} else {
						buildElementNotIdentifiedErrorMessage(zoneNameOrImage, null, "search element:");
						getSt().setStatus(false);
					}
				} catch (Exception e) {
					getSt().setErrorMessage("Failed to get zone: " + referenceZone + " text");
					getSt().setException(e);
				}
			}
			setStatusTextFound(getSt());
			return buildResponse(5);
		} catch (Throwable r) {
			return buildExceptionResponse(r, "Failed to get zone: " + referenceZone + " text", 5);
		}
	}

	public Map<String, ?> verifyIn(String referenceZone, String zoneNameOrImage, int zoneIndex, String direction,
			String elementZone, String elementImage, int x, int y) {
		try {
			// Unlike clickIn and isFoundIn, this method adjusts the element name rather than the
			// reference name.
			elementImage = modifyElementNameIfNeeded(elementImage);
			setCommandLogLine(getSt(), "Verify " + direction.toLowerCase() + " to " + zoneNameOrImage + " can find "
					+ elementImage);
			RecognitionMethod method;
			RecognitionMethod elementMethod;

			method = checkZoneAndElement(referenceZone, zoneNameOrImage);
			elementMethod = checkZoneAndElement(elementZone, elementImage);
			if (winActiveWait(getSt())) {
				try {
					getSt().setRegion(
							waitForElementInt(referenceZone, zoneNameOrImage, zoneIndex, clickTimeout, getWindow(),
									method, 0, null, textColor, null));
					if (getSt().getRegion() != null) {
						boolean line = false;
						if (x == 0 && y == 0 && !direction.equalsIgnoreCase("inside")) {
							line = true;
						}
						Rectangle[] retRect = calcPosition1(direction, x, y, 0, 0, line);
						getSt().setRegion(
								waitForElementInt(elementZone, elementImage, 0, clickTimeout, retRect[0], elementMethod,
										line ? 4 : 0, null, textColor2, retRect[1]));
						// Here a miss is a failure: status and found are both false, and an error
						// message is set.
						getSt().setStatus(getSt().getRegion() != null);
						getSt().setFound(getSt().isStatus());
						if (!getSt().isStatus()) {
							getSt().setErrorMessage("Could not find element");
						}

					} else {
						buildElementNotIdentifiedErrorMessage(zoneNameOrImage, null, "search element:");
						getSt().setStatus(false);
					}
				} catch (Exception e) {
					getSt().setErrorMessage("Failed to get zone: " + referenceZone + " text");
					getSt().setException(e);
				}
			}

			return buildResponse(5);
		} catch (Throwable r) {
			return buildExceptionResponse(r, "Failed to get zone: " + referenceZone + " text", 5);
		}
	}

	public Map<String, ?> clickTableCell(String zone, String row, int rowIndex, String column,
			int columnIndex) {

		try {
			row = modifyElementNameIfNeeded(row);
			setCommandLogLine(getSt(), "Click on cell: " + row + " / " + column);

			RecognitionMethod rowMethod;
			RecognitionMethod columnMethod;

			rowMethod = checkZoneAndElement(zone, row);
			columnMethod = checkZoneAndElement(zone, column);

			if (winActiveWait(getSt())) {
				try {
					ImageRegion rowR = waitForElementInt(zone, row, rowIndex, clickTimeout, getWindow(),
							rowMethod, 0, null, textColor, null);
					if (rowR != null) {
						ImageRegion columnR = waitForElementInt(zone, column, columnIndex, clickTimeout,
								getWindow(), columnMethod, 0, null, textColor2, null);
						if (columnR == null) {
							getSt().setRegion(zoneController.findZoneRegion(zone, getWindow()));
							getSt().setStatus(false);
							buildElementNotIdentifiedErrorMessage(column, zone);
						} else {
							// The cell is taken as the row's x and width combined with the
							// column's y and height, and it is clicked at the region's click
							// point.
							Rectangle region = new Rectangle(rowR.getLocation().x, columnR.getLocation().y, rowR
									.getWidth(), columnR.getHeight());
							getSt().setRegion(ImageRegion.fromRectangle(region)
									.setScreen(getScreen(false)).getTemplate());
							getUiHandler().click(getAppTitle(), currentWindowId,
									getSt().getRegion().getClickPoint().x, getSt().getRegion().getClickPoint().y, 1,
									false, defaultClickDownTime);
						}

						// Status is set to true after the column branch on both paths, which
						// overrides the false set just above when the column is missing.
						getSt().setStatus(true);
					} else {
						buildElementNotIdentifiedErrorMessage(row);
						getSt().setStatus(false);
					}
				} catch (Exception e) {
					getSt().setErrorMessage("Failed to get zone: " + zone + " text");
					getSt().setException(e);
				}
			}

			return buildResponse(1 | CHANGE_SCREEN_OPERATION | 4);
		} catch (Throwable r) {
			return buildExceptionResponse(r, "Failed to get zone: " + zone + " text", 5);
		}
	}

	public Map<String, ?> getTableCellText(String zone, String row, int rowIndex, String column,
			int columnIndex, int width, int height) {
		try {
			row = modifyElementNameIfNeeded(row);
			setCommandLogLine(getSt(), "Get cell content: " + row + " / " + modifyElementNameIfNeeded(column));

			RecognitionMethod rowMethod;
			RecognitionMethod columnMethod;

			rowMethod = checkZoneAndElement(zone, row);
			columnMethod = checkZoneAndElement(zone, column);

			if (winActiveWait(getSt())) {
				try {
					ImageRegion rowR = waitForElementInt(zone, row, rowIndex, clickTimeout, getWindow(),
							rowMethod, 0, null, textColor, null);
					if (rowR != null) {
						ImageRegion columnR = waitForElementInt(zone, column, columnIndex, clickTimeout,
								getWindow(), columnMethod, 0, null, textColor2, null);
						if (columnR == null) {
							getSt().setRegion(zoneController.findZoneRegion(zone, getWindow()));
							getSt().setStatus(false);
							buildElementNotIdentifiedErrorMessage(column, zone);
						} else {

							// A zero width or height defaults to three times the row element's
							// size, centred on the row's x and the column's y. Example: a 40x12
							// row gives a 120x36 box.
							int w = width == 0 ? rowR.getWidth() * 3 : width;
							int h = height == 0 ? rowR.getHeight() * 3 : height;

							Rectangle region = new Rectangle(rowR.getCenter().x - w / 2,
									columnR.getCenter().y - h / 2, w, h);

							// The box is shifted to stay on screen and then trimmed at the right
							// and bottom. The shifted side keeps its size, so the box can reach
							// past the centre.
							if (region.x < 0) {
								region.x = 0;
							}
							if (region.y < 0) {
								region.y = 0;
							}

							if (region.x + region.width > getSt().getScreen().getWidth()) {
								region.width = getSt().getScreen().getWidth() - region.x;
							}

							if (region.y + region.height > getSt().getScreen().getHeight()) {
								region.height = getSt().getScreen().getHeight() - region.y;
							}

							getSt().setRegion(ImageRegion.fromRectangle(region)
									.setScreen(getScreen(false)).getTemplate());

							// The text is read from the clamped rectangle, not from the rectangle
							// stored in the region.
							getSt().setText(zoneController.readZoneText(zone, region));
						}

						getSt().setStatus(true);
					} else {
						buildElementNotIdentifiedErrorMessage(row);
						getSt().setStatus(false);
					}
				} catch (Exception e) {
					getSt().setErrorMessage("Failed to get zone: " + zone + " text");
					getSt().setException(e);
				}
			}
			return buildResponse(5);
		} catch (Throwable r) {
			return buildExceptionResponse(r, "Failed to get zone: " + zone + " text", 5);
		}
	}

	public Map<String, ?> getPosition(String zone, String image) {
		try {
			// An empty zone name is normalised first, so the log line omits the zone when it
			// resolves to null.
			zone = checkEmptyZoneName(zone);
			image = modifyElementNameIfNeeded(image);

			setCommandLogLine(getSt(), "Get element " + image + " position" + (zone != null ? " in zone " + zone : ""));

			try {
				checkZoneAndElement(zone, image);
				if (winActiveWait(getSt())) {
					// isElementFoundInt is expected to store the match in the region. The position
					// is reported as "x,y" of the click point.
					getSt().setFound(isElementFoundInt(zone, image, 0, true));
					if (getSt().getRegion() != null) {
						getSt().setText(getSt().getRegion().getClickPoint().x + ","
								+ getSt().getRegion().getClickPoint().y);
						getSt().setStatus(true);
					} else {
						buildElementNotIdentifiedErrorMessage(image);
						getSt().setStatus(false);
					}
				}

			} catch (Exception e) {
				getSt().setException(e);
				getSt().setErrorMessage("Unexpected error");

			}
			return buildResponse(5);
		} catch (Throwable r) {
			return buildExceptionResponse(r, "Failed to get position of element " + image + " at zone " + zone, 5);
		}
	}

	public Map<String, ?> deviceAction(String name) {
		checkStop();
		setCommandLogLine(getSt(), "Device Action: " + name);
		DeviceDriver uiHandler = getUiHandler();
		try {
			// A device driver that returns false means the action is unsupported. The status stays
			// unset and the response is still built normally.
			if (!uiHandler.performDeviceAction(name)) {
				getSt().setErrorMessage("Unsupported Operation: " + name);
			} else {
				getSt().setStatus(true);
			}
			return buildResponse(1 | CHANGE_SCREEN_OPERATION | 4);
		} catch (Throwable r) {
			return buildExceptionResponse(r, "Failed to preform device action: " + name);
		}
	}

	public Map<String, ?> setNetworkConnection(String connectionName, Boolean bln) {
		checkStop();
		setCommandLogLine(getSt(), "setConnection: " + connectionName + " to " + bln);
		DeviceDriver uiHandler = getUiHandler();
		try {
			uiHandler.setNetworkConnection(connectionName, bln);
			getSt().setStatus(true);
			return buildResponse(1 | CHANGE_SCREEN_OPERATION | 4);
		} catch (Throwable r) {
			return buildExceptionResponse(r, "Failed to preform device setConnection: "
					+ connectionName + " to " + bln);
		}
	}

	public Map<String, ?> getNetworkConnection(String name) {
		checkStop();
		setCommandLogLine(getSt(), "get connection: " + name);
		DeviceDriver uiHandler = getUiHandler();
		try {
			boolean enabled = uiHandler.getNetworkConnection(name);
			// The connection state is returned as the text "true" or "false".
			getSt().setText(Boolean.toString(enabled));
			getSt().setStatus(true);
			return buildResponse(1 | CHANGE_SCREEN_OPERATION | 4);
		} catch (Throwable r) {
			return buildExceptionResponse(r, "Failed to preform device getConnection: " + name);
		}
	}

	@Override
	public Map<String, ?> sendText(String text) {
		try {
			checkStop();
			setCommandLogLine(getSt(), "Send text '" + text + "'");
			// The converted text is the one sent and used in later error messages, while the log
			// line shows the text as given.
			text = encryptConvert(text);
			DeviceDriver uiHandler = getUiHandler();
			// Text starting with "{" skips the input check. For other text, when no input field is
			// detected, the method waits 500 ms once and then sends anyway.
			if (!text.startsWith("{") && !uiHandler.hasTextInput()) {
				ThreadWaits.sleep(500L);
				log.debug("Could not find a text input element. Wait for half a second.");
			}
			String appTitle = getAppTitle();
			try {
				getSt().setScreen(getScreen(true));
				// When not focused, the method first waits for the window and passes true so the
				// driver brings focus itself.
				if (focused) {
					uiHandler.sendText(text, appTitle, currentWindowId, false, keySendDelay, keyToKeyDelay);
				} else {
					winActiveWait(getSt());
					uiHandler.sendText(text, appTitle, currentWindowId, true, keySendDelay, keyToKeyDelay);
				}
				getSt().setStatus(true);
				return buildResponse(1 | CHANGE_SCREEN_OPERATION | 4);
			} catch (Exception e) {
				getSt().setException(e);
				// An offline device is noted in the message, and internal exceptions are tagged as
				// device interaction errors before the rethrow.
				if (!verifyDeviceConnected(appTitle)) {
					getSt().setErrorMessage(getSt().getErrorMessage() + ". The device is offline");
                    if (e instanceof InternalException) {
                        ((InternalException) e).setCauseId(InternalException.DEVICE_INTERACTION);
                    }
                }
				String additionalInfo = textForNotSupportedOperationException(e);
				text = "'" + text + "'"
						+ (additionalInfo != null ? " - " + additionalInfo : "");
				getSt().setErrorMessage("Failed to send " + text);
				// Rethrowing lets the outer handler build the exception response with the message
				// set above.
				throw e;
			}
		} catch (Throwable r) {
			return buildExceptionResponse(r, "Failed to send text " + text);
		}
	}
}
