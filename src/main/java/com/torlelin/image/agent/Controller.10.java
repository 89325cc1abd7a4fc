package com.torlelin.image.agent;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceType;
import com.torlelin.device.DeviceUtils;
import com.torlelin.device.DumpWebElement;
import com.torlelin.device.HybridWebElement;
import com.torlelin.device.dump.DumpNode;
import com.torlelin.image.AgentCommands;
import com.torlelin.image.ComplexObject;
import com.torlelin.image.DeviceDriver;
import com.torlelin.image.ErrorOperationResult;
import com.torlelin.image.ImageOperationType;
import com.torlelin.image.ImageRegion;
import com.torlelin.image.OperationResult;
import com.torlelin.image.RecognitionMethod;
import com.torlelin.image.ZoneController;
import com.torlelin.image.agent.appiphone.uinative.ElementNotFoundException;
import com.torlelin.image.agent.appiphone.uinative.TextDumper;
import com.torlelin.image.agent.commands.ElementCommandContext;
import com.torlelin.image.agent.commands.picker.PickerHelper;
import com.torlelin.image.agent.commands.picker.PickerSetCommand;
import com.torlelin.imagestudio.model.ProjectManager;
import com.torlelin.utils.JSResult;
import com.torlelin.utils.ThreadWaits;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.List;
import java.util.Map;
import org.apache.log4j.Logger;

/**
 * Serves element property, table, picker and native-call commands. Each command records its
 * outcome on getSt() and returns the map built by buildResponse or buildExceptionResponse.
 */
public class Controller implements ElementQuery, AgentCommands {
	// Response flag bit, set only when images are posted in the report
	private static final int CHANGE_SCREEN_OPERATION = (ProjectManager.getInstance().isPostImagesInReportEnabled()?1:0) << 1;
	private static final Logger log = Logger.getLogger(Controller.class.getName());

	private ZoneController zoneController;
	private Integer clickTimeout = 10000;
	private String textColor;

	public Map<String, ?> elementGetProperty(String zoneNameArg, String elementNameArg, int indexArg, String propertyNeeded) {
		if ("text".equalsIgnoreCase(propertyNeeded) && !elementNameArg.startsWith("xpath=")) {
			return elementGetText(zoneNameArg, elementNameArg, indexArg);
		}
		String elementName = modifyElementNameIfNeeded(elementNameArg);
		try {
			setCommandLogLine(getSt(), "Get " + propertyNeeded
					+ " from element " + zoneNameArg + ":"
					+ elementName + "[" + indexArg + "]");
			RecognitionMethod method = checkZoneAndElement(zoneNameArg, elementName);
			boolean windowActive = winActiveWait(getSt());
			DeviceDriver device = getUiHandler();
			if (windowActive) {
				String zoneName = checkEmptyZoneName(zoneNameArg);
				if (method == RecognitionMethod.COMPLEX) {
					ComplexObject complexObj = zoneController.getComplexObject(zoneName, elementName);
					DeviceType deviceType = device.getDeviceType();
					if (!complexObj.hasNativeValues(deviceType)) {
						throw new InternalException(null, "No native values for element: " + elementName, InternalException.USER_INPUT_ERROR);
					}
					boolean nclick = false;
					// This compares a DeviceType with a RecognitionMethod constant, so nclick is
					// set only when getDeviceType() returns an object equal to
					// RecognitionMethod.WEB.
					if(elementName != null && elementName.toLowerCase().startsWith("nclick:") && deviceType.equals(RecognitionMethod.WEB)){
						nclick = true;
						// Strips the seven-character "nclick:" prefix, so "nclick:btn" becomes
						// "btn".
						elementName = elementName.substring(7);
						log.debug("Will use nclick");
					}
					// Up to five attempts. An error from the property read sleeps 500 ms and
					// retries, while a missing element or a successful read ends the loop.
					for (int k = 0; k < 5; ++k) {
						ImageRegion elementResult = waitForElementInt("NATIVE", 
								complexObj.getNativeLocatorType(deviceType) + "=" + complexObj.getNativeLocatorValue(deviceType), indexArg, 
								clickTimeout, getWindow(), RecognitionMethod.NATIVE, nclick ? 2 : 0,null, textColor,null);
						getSt().setElementResult(elementResult);

						if (getSt().getElementResult() != null) {
							if (getSt().getSearchElement() != null) {
								OperationResult result = device.runOperation(getSt().getSearchElement(),
										ImageOperationType.GET_PROPERTY, propertyNeeded);
								// A null result is turned into an error, so status stays false and
								// the loop retries.
								if(result.getResult() == null) {
									result = new ErrorOperationResult("Wrong property '" + propertyNeeded + "'");
								}
								getSt().setText(result.getResult());
								getSt().setStatus(!result.isError());
								if(result.isError()){
									ThreadWaits.sleep(500L);
								} else {
									break;
								}
							} else {
								// With no dump node behind the match, the property is read from
								// the device state rather than from an element.
								getSt().setElementResult(device.getState(true));
								getSt().setText(device.getPropertyFor(propertyNeeded, null));
								getSt().setStatus(true);
								break;
							}
						} else {
							break;
						}
					}
				} else if (method == RecognitionMethod.NATIVE) {
					// Up to three attempts, retried only when the property operation reports an
					// error.
					for (int i = 0; i < 3; ++i) {
						ImageRegion elementResult = waitForElementInt("NATIVE", elementName, indexArg, 
								clickTimeout, getWindow(), RecognitionMethod.NATIVE, 0, null, textColor,null);
						getSt().setElementResult(elementResult);
						if (getSt().getElementResult() != null) {
							if (getSt().getSearchElement() != null) {
								OperationResult result = null;
								// Property names are matched case-insensitively against the node's
								// cached properties. The device is queried only when none match.
								for (String key : getSt().getSearchElement().getProperties().keySet()){
									if(key.equalsIgnoreCase(propertyNeeded)){
										result = new OperationResult(getSt().getSearchElement().getPropertyValue(key),false);
										break;
									}
								}

								if(result == null){
									result = device.runOperation(getSt()
											.getSearchElement(), ImageOperationType.GET_PROPERTY, propertyNeeded);
									if(result.getResult() == null) {
										result = new ErrorOperationResult("Wrong property '" + propertyNeeded + "'");
									}
								}
								getSt().setText(result.getResult());
								getSt().setStatus(!result.isError());
								if(result.isError()){
									ThreadWaits.sleep(500L);
								} else {
									break;
								}
							} else {
								getSt().setElementResult(device.getState(true));
								getSt().setText(device.getPropertyFor(propertyNeeded, null));
								getSt().setStatus(true);
								break;
							}
						} else {
							break;
						}
					}
				} else if (method == RecognitionMethod.WEB) {
					// Unlike the native branches, a null element result does not break out here,
					// so a missing web element is looked up all three times.
					for (int i = 0; i < 3; ++i) {
						ImageRegion elementResult = waitForElementInt("WEB", elementName, indexArg, 
								clickTimeout, getWindow(), RecognitionMethod.WEB, 0, null, textColor,null);
						getSt().setElementResult(elementResult);
						if (getSt().getElementResult() != null) {
							if (getSt().getSearchElement() != null) {
								getSt().setWebOperation(true);
								OperationResult result = null;
								for (String key : getSt().getSearchElement().getProperties().keySet()){
									// For "text", a cached "value" or "textContent" key is also
									// accepted. Whichever matching key the iteration reaches first
									// wins.
									if(key.equalsIgnoreCase(propertyNeeded) || (propertyNeeded.equalsIgnoreCase("text") && (key.equalsIgnoreCase("value")  || key.equalsIgnoreCase("textContent")))){
										result = new OperationResult(getSt().getSearchElement().getPropertyValue(key),false);
										break;
									}
								}
								if(result == null){
									// "locationSize" is matched case-sensitively and joins four
									// cached values as "x,y,width,height", for example
									// "10,20,100,40".
									if("locationSize".equals(propertyNeeded)){
										result = new OperationResult(getSt().getSearchElement().getPropertyValue("x") + ","
												+ getSt().getSearchElement().getPropertyValue("y") + "," 
												+ getSt().getSearchElement().getPropertyValue("width") + "," 
												+ getSt().getSearchElement().getPropertyValue("height"),false);
									} else {
										result = ((DumpWebElement) getSt().getSearchElement()).execute((Device) device, ImageOperationType.GET_PROPERTY, propertyNeeded);
									}
								}
								getSt().setStatus(!result.isError());
								getSt().setText(result.getResult());
								if(result.isError()){
									ThreadWaits.sleep(500L);
								} else {
									break;
								}
							} else if(getSt().getElementResult().getElement() instanceof HybridWebElement){
								if("x".equalsIgnoreCase(propertyNeeded)){
									getSt().setText(getSt().getElementResult().getElement().getLocation().x +"");
									getSt().setStatus(true);
									break;
								}
								if("y".equalsIgnoreCase(propertyNeeded)){
									getSt().setText(getSt().getElementResult().getElement().getLocation().y +"");
									getSt().setStatus(true);
									break;
								}
								if("width".equalsIgnoreCase(propertyNeeded)){
									getSt().setText(getSt().getElementResult().getElement().getSize().width +"");
									getSt().setStatus(true);
									break;
								}
								if("height".equalsIgnoreCase(propertyNeeded)){
									getSt().setText(getSt().getElementResult().getElement().getSize().height +"");
									getSt().setStatus(true);
									break;
								}
								JSResult jsResult = ((HybridWebElement)getSt().getElementResult().getElement()).getProperty(propertyNeeded);

								if(jsResult.isSucceed()){
									getSt().setText(jsResult.getResult());
									getSt().setStatus(true);
									break;
								}
								getSt().setText(jsResult.getMessage());
								getSt().setStatus(false);
								// A failed JS lookup is not retried. Its message becomes the
								// response text with status false.
								break;
							} else {
								getSt().setText(getSt().getElementResult().getElement().getAttribute(propertyNeeded));
								getSt().setStatus(true);
								break;
							}
						}
					}
				} else {
					throw new InternalException(
							null,
							"The ElementGetProperty command is supported only for native\\Web recognition methods.",
							InternalException.USER_INPUT_ERROR);
				}
				// When nothing was found, the response carries the zone region and an
				// element-not-identified error.
				if (getSt().getElementResult() == null) {
					getSt().setElementResult(zoneController.getZoneRegion(zoneName,
							getWindow()));
					getSt().setStatus(false);
					buildElementNotIdentifiedErrorMessage(elementName);
				}
			}
		} catch (Throwable e) {
			return buildExceptionResponse(e, "Failed to get property from '" + elementName + "'", 5);
		}
		// A failure with text becomes an exception response using that text as the message. The
		// text is cleared first so it is not also reported as the result.
		if(!getSt().isStatus() && getSt().getText() != null){
			String text = getSt().getText();

			getSt().setText(null);

			return buildExceptionResponse(null, text, 5);
		}
		return buildResponse(5);
	}

	/**
	 * Finds the row element and the column element separately, then reads the text inside the cell
	 * where they cross.
	 */
	public Map<String, ?> elementGetTableValue(String tableName, int row,
			String colName) {
		String errorMessage = "Failed to get table value from '" + tableName + "' / '" + colName + "'";

		try {
			setCommandLogLine(getSt(),
					"Get table value for '" + tableName + "' / '" + colName
					+ "'");
			if (winActiveWait(getSt())) {
				ImageRegion rowResult = waitForElementInt("NATIVE", tableName,
						row, clickTimeout, getWindow(), RecognitionMethod.NATIVE, 0, null, textColor,null);
					if (rowResult != null) {
						ImageRegion colResult = waitForElementInt("NATIVE", colName, 0, clickTimeout, getWindow(),
								RecognitionMethod.NATIVE, 0, null, textColor,null);
						if (colResult != null) {
						// The cell rectangle takes its x and width from the column and its y and
						// height from the row.
						getSt().setElementResult(ImageRegion.newBuilder()
								.setPosition(new Point(colResult.getPosition().x, rowResult.getPosition().y))
								.setWidth(colResult.getWidth())
								.setHeight(rowResult.getHeight()).build());
						List<DumpNode> elements = getUiHandler().findElements(
								(String) null, (String) null);
						if (elements != null) {
							// The area is widened by 5 px on each side. For example, a cell at
							// (100,200) sized 50x30 is searched as (95,195) sized 60x40.
							getSt().setText(TextDumper.getTextInArea(
									elements,
									new Rectangle(getSt().getElementResult().getPosition().x - 5,
											getSt().getElementResult().getPosition().y
											- 5, getSt().getElementResult().getWidth() + 10,
											getSt().getElementResult().getHeight() + 10),
											false, null));
							getSt().setStatus(true);
						}
						// Status is true even when the dump is null, in which case no text is set.
						getSt().setStatus(true);
					} else {
						getSt().setErrorMessage(
								"Column location wasn't found: " + colName);
						getSt().setStatus(false);
					}
				} else {
					getSt().setErrorMessage(
							"Row location wasn't found: " + tableName + "["
									+ row + "]");
					getSt().setStatus(false);
				}
			}
		} catch (Throwable e) {
			return buildExceptionResponse(e, errorMessage, 5);
		}

		return buildResponse(5);
	}

	public Map<String, ?> elementGetTableRowsCount(String tableName,
			int tableIndex, boolean includeHidden) {
		return elementGetTableRowsCount("NATIVE", tableName, tableIndex, includeHidden);
	}

	public  Map<String, ?> elementGetTableRowsCount(String zoneNameArg, String tableName, int tableIndex,
			boolean includeHidden) {
		// Operation flag 5 is used here. Scroll and set commands also OR in
		// CHANGE_SCREEN_OPERATION.
		final int OPERATION_TYPE = 5;
		String errorMessage = "Failed to get table rows count from '" + tableName + "' [" + tableIndex + "]";

		try {
			setCommandLogLine(getSt(), "Get table rows count for '" + tableName + "'");
			if (winActiveWait(getSt())) {
				RecognitionMethod method = checkZoneAndElement(zoneNameArg, tableName);
				String zoneName = checkEmptyZoneName(zoneNameArg);
				ImageRegion rowResult = waitForElementInt(zoneName, tableName, tableIndex,
						clickTimeout, getWindow(), method, 0, null, textColor,null);
				getSt().setElementResult(rowResult);

				if (getSt().getElementResult() != null) {
					int index = 0;
					DeviceDriver device = getUiHandler();
					if (getSt().getSearchElement() != null) {
						OperationResult result = device.runOperation(getSt()
								.getSearchElement(),
								ImageOperationType.TABLE_GET_ROWS,
								Boolean.toString(includeHidden));
						if(result.isError()) {
							getSt().setStatus(false);
							getSt().setErrorMessage(result.getResult());
							return buildResponse(OPERATION_TYPE);
						}
						// The device returns the count as text. A non-numeric value throws and is
						// reported through the catch block.
						index = Integer.parseInt(result.getResult());
					} else {
						// Without a dump node, the count comes from the device by table name and
						// index.
						index = device.getIndex(tableName, tableIndex,
								includeHidden);
					}
					getSt().setStatus(true);
					getSt().setText("Count: " + index);
					Map<String, Object> data = buildResponse(OPERATION_TYPE);
					data.put("count", index);
					return data;
				}
				getSt().setErrorMessage(
						"Table wasn't found: " + tableName + "[" + tableIndex
						+ "]");
				getSt().setStatus(false);
			}
		} catch (Throwable e) {
			return buildExceptionResponse(e, errorMessage, 5);
		}
		return buildResponse(OPERATION_TYPE);
	}

	public Map<String, ?> elementScrollToTableRow(String zoneNameArg,
			String tableName, int index, int row) {
		// Evaluates to 5, or 7 when images are posted in the report.
		final int OPERATION_TYPE = 1 | CHANGE_SCREEN_OPERATION | 4;
		String errorMessage = "Failed to get table rows count from '" + tableName + "' [" + index + "]";

		try {
			setCommandLogLine(getSt(), "Scroll table '" + tableName + "[" + index + "]" + "' to row " + row);
			if (winActiveWait(getSt())) {
				RecognitionMethod method = checkZoneAndElement(zoneNameArg, tableName);
				String zoneName = checkEmptyZoneName(zoneNameArg);
				ImageRegion tableResult = waitForElementInt(zoneName, tableName, index,
						clickTimeout, getWindow(), method, 0, null, textColor,null);
				getSt().setElementResult(tableResult);
				if (getSt().getElementResult() != null) {
					Point point = null;
					DeviceDriver device = getUiHandler();
					OperationResult result = null;
					if (getSt().getSearchElement() != null) {
						result = device.runOperation(getSt()
								.getSearchElement(),
								ImageOperationType.TABLE_SCROLL_TO_ROW,
								Integer.toString(row));
					} else {
						result = device.performOnElement(tableName, index, row, getSt().getElementResult().getElement());
					}
					if(result.isError()) {
						getSt().setStatus(false);
						getSt().setErrorMessage(result.getResult());
						return buildResponse(OPERATION_TYPE);
					}
					getSt().setStatus(true);
					return buildResponse(OPERATION_TYPE);
				}
				getSt().setErrorMessage("Table wasn't found: " + tableName + "[" + index + "]");
				getSt().setStatus(false);
			}
		} catch(Throwable e) {
			return buildExceptionResponse(e, errorMessage, 5);
		}
		return buildResponse(OPERATION_TYPE);
	}

	public Map<String, ?> elementScrollToTableRow(String tableName, int index,
			int row) {
		return elementScrollToTableRow("NATIVE", tableName, index, row);
	}

	@Override
	public Map<String, ?> runNativeAPICall(String zoneNameArg, String elementNameArg, int index, String text) {
		String errorMessage = "Failed to perform native API call";
		try {
			final String elementName = modifyElementNameIfNeeded(elementNameArg);
			// Only the first line of the script is logged.
			setCommandLogLine(getSt(), "Run native API call, element '" + elementName + "'" + (zoneNameArg!=null ? " in zone " + zoneNameArg : "") + ", index: " + index + " script: " + text.split("[\\r\\n]+")[0]);
			if (winActiveWait(getSt())) {
				DeviceDriver device = getUiHandler();
				DumpNode root = device.getDump();
				// Rejects an installed app whose dump root is native and clickable.
				if (device.isInstalled() && root != null && !root.isWeb() && root.isClickable()) {
					throw new InternalException(null, "The RunNativeAPICall command is supported only on instrumented applications.", InternalException.USER_INPUT_ERROR);
				}
				// Up to five attempts. A script error sleeps 500 ms and retries, while a missing
				// element throws at once.
				for (int i = 0; i < 5; i++) {
					ImageRegion elementResult = waitForElementInt(zoneNameArg, elementName, index, clickTimeout, getWindow(),
							RecognitionMethod.NATIVE, 0, null, textColor,null);
					getSt().setElementResult(elementResult);

					if (getSt().hasSearchElement()) {

						// The script is sent as a GET_PROPERTY call with the "jsExe:" prefix.
						OperationResult result = device.runOperation(getSt().getSearchElement(), ImageOperationType.GET_PROPERTY, "jsExe:" + text);
						// Status is optimistically set to true, then cleared if the operation
						// reports an error.
						getSt().setStatus(true);
						getSt().setText(result.getResult());
						if (result.isError()) {
							getSt().setStatus(false);
							ThreadWaits.sleep(500L);
						} else {
							break;
						}
					} else {
						getSt().setElementResult(zoneController.getZoneRegion(zoneNameArg, getWindow()));
						getSt().setStatus(false);
						buildElementNotIdentifiedErrorMessage(elementName);
						throw new ElementNotFoundException(getSt().getErrorMessage());
					}
				}
			}
		} catch (Throwable e) {
			return buildExceptionResponse(e, errorMessage, 5);
		}
		return buildResponse(5);
	}

	public Map<String, ?> setPickerValues(String zoneName, String elementName, int indexOfElement, int itemToSelect, String expectedValue) {
		int actions = 1 | CHANGE_SCREEN_OPERATION | 4;
		try {
			if (!winActiveWait(getSt())) {
				getSt().setText("");
				return buildResponse(actions);
			}

			ElementCommandContext commandContext = generateCommandProperties(zoneName, elementName, indexOfElement, actions);

			return setPickerValues(commandContext, itemToSelect, expectedValue);
		} catch (Throwable e) {
			return buildExceptionResponse(e, e.getMessage(), 5);
		}
	}


	/**
	 * Web elements are handled by hybridSelect. Everything else waits for the native element and
	 * runs a PickerSetCommand.
	 */
	private Map<String, ?> setPickerValues(ElementCommandContext commandContext, int itemToSelect, String expectedValue) {
		if (commandContext.getRecognitionMethod() ==RecognitionMethod.WEB) {
			return hybridSelect(commandContext, expectedValue);
		} else {
			ImageRegion elementResult = waitForElementInt("NATIVE", commandContext.getLocator(), commandContext.getIndex(),
					clickTimeout, getWindow(), RecognitionMethod.NATIVE, 0, null, textColor,null);
			getSt().setElementResult(elementResult);
			return executeCommand(new PickerSetCommand(getSt(), commandContext, expectedValue, itemToSelect).build());
		}
	}

	@Override
	public Map<String, ?> elementSetProperty(String zoneNameArg,
			String elementNamArg, int index,
			String property, String value) {

		String errorMessage = "Failed to set property for '" + elementNamArg + "'";
		int actions = 1 | CHANGE_SCREEN_OPERATION
				| 4;
		try {
			ElementCommandContext commandContext = generateCommandProperties(zoneNameArg, elementNamArg, index, actions);
			setCommandLogLine(zoneNameArg, elementNamArg, index, property, value);
			DeviceDriver device = commandContext.getUiHandler();

			// An invalid property or value returns at once, before the window is checked.
			if (!validateProperty(property, value)) return buildResponse(actions);

			// "uiautomation" is resolved by the device without locating any element or waiting for
			// the window.
			if (property.equals("uiautomation")) {
				getSt().setText(device.resolveValue(property, value));
				getSt().setStatus(true);
				return buildResponse(actions);
			}

			if (!winActiveWait(getSt())) {
				getSt().setText("");
				return buildResponse(actions);
			}

			if (commandContext.getRecognitionMethod() == RecognitionMethod.WEB) {
				executeWebCommand(commandContext, property, value);
				return buildResponse(actions);
			} else {
				// Only an error from SET_PROPERTY loops. Every other path reaches the break at the
				// end of the first pass.
				for (int i = 0; i < 5; i++) {
					ImageRegion elementResult = waitForElementInt("NATIVE", commandContext.getLocator(), commandContext.getIndex(), clickTimeout,
							getWindow(), RecognitionMethod.NATIVE, 0, null, textColor,null);
							getSt().setElementResult(elementResult);
							if (getSt().getElementResult() != null) {
								if (getSt().getSearchElement() != null) {
									getSt().setStatus(true);
									DumpNode element = getSt().getSearchElement();

									// Native "text" on a non-picker is routed to elementSendText,
									// except on instrumented iOS, which uses SET_PROPERTY.
									if(property.equalsIgnoreCase("text") && !PickerHelper.isPicker(element)
											&& (!DeviceUtils.isIos(device) || !getSt().isInstrumented())) {
										// This returns elementSendText's response in place of this
										// command's.
										return elementSendText(zoneNameArg, elementNamArg, index, value);
									}

									OperationResult result = device.runOperation(element, ImageOperationType.SET_PROPERTY, new String[]{property, value});
									if(result.isError()){
										getSt().setStatus(false);
										ThreadWaits.sleep(500L);
										continue;
									} else {
										break;
									}
								} else {
									getSt().setElementResult(device.getState(true));
									getSt().setText(device.resolveValue(property, value));
									getSt().setStatus(true);
								}
							}
							if (getSt().getElementResult() == null) {
								getSt().setElementResult(zoneController.getZoneRegion(zoneNameArg, getWindow()));
								getSt().setStatus(false);
								buildElementNotIdentifiedErrorMessage(elementNamArg);
							}
							break;
				}
				// The response text is cleared for native set operations.
				getSt().setText("");
			}
		} catch (Throwable e) {
			return buildExceptionResponse(e, errorMessage);
		}

		return buildResponse(actions);
	}
	
	private ElementCommandContext generateCommandProperties(String zoneNameArg, String elementNamArg, int index) {
		return generateCommandProperties(zoneNameArg, elementNamArg, index, 5);
	}

	private ElementCommandContext generateCommandProperties(String zoneNameArg, String elementNamArg, int index, int mode) {
		final String elementName = modifyElementNameIfNeeded(elementNamArg);
		DeviceDriver device = getUiHandler();
		RecognitionMethod method = checkZoneAndElement(zoneNameArg, elementName);
		String zoneName = checkEmptyZoneName(zoneNameArg);
		// COMPLEX elements resolve to the "type=value" native locator for the current device type.
		// WEB and NATIVE use the element name as it is.
		String locator = getLocator(zoneName, elementName, device, method);
		return new ElementCommandContext(device, zoneName, elementName, method, locator, index, mode);
	}

	private String getLocator(String zoneName, String elementName, DeviceDriver device, RecognitionMethod method) {
		switch (method) {
			case COMPLEX: return getComplexNativeLocator(zoneName, elementName, device);
			case WEB: 
			case NATIVE: return elementName;
			// Any other recognition method is rejected as a user input error.
			default: throw new InternalException(null, "The ElementSetProperty command is supported only for native\\Web recognition methods.", InternalException.USER_INPUT_ERROR);
		}
	}

	private void setCommandLogLine(String zoneNameArg, String elementNamArg, int index, String property, String value) {
		setCommandLogLine(getSt(), "Set " + property + "=" + value + " from element " + zoneNameArg + ":"
				+ elementNamArg + "[" + index + "]");

	}
	
	/**
	 * Converts an empty zone name to null. A null name passes through unchanged.
	 */
	private String checkEmptyZoneName(String zoneNameArg) {
		if (zoneNameArg != null && zoneNameArg.isEmpty()) return null;
		return zoneNameArg;
	}

	private String getComplexNativeLocator(String zoneNameArg, String elementNamArg, DeviceDriver device) {
		ComplexObject complexObj = zoneController.getComplexObject(zoneNameArg, elementNamArg);
		DeviceType deviceType = device.getDeviceType();
		if (!complexObj.hasNativeValues(deviceType)) {
			throw new InternalException(null, "No native values for element: " + elementNamArg, InternalException.USER_INPUT_ERROR);
		}

		// Produces "type=value", for example "xpath=//a" for type "xpath" and value "//a".
		return complexObj.getNativeLocatorType(deviceType) + "=" + complexObj.getNativeLocatorValue(deviceType);
	}


	private void executeWebCommand(ElementCommandContext commandContext, String property, String value) {
		ImageRegion elementResult;
		elementResult = waitForElementInt("WEB", commandContext.getElementName(), commandContext.getIndex(), clickTimeout,
				getWindow(), RecognitionMethod.WEB, 0, null, textColor,null);

		getSt().setElementResult(elementResult);
		// A dump web element is set through an operation. A hybrid element is set directly. If
		// neither is found, an identification error is thrown.
		if (getSt().hasSearchElement()) {
			OperationResult result = ((DumpWebElement) getSt().getSearchElement()).execute(commandContext.getDevice(), ImageOperationType.SET_PROPERTY, property, value);
			if(result.isError()) {
				getSt().setStatus(false);
			} else {
				getSt().setWebOperation(true);
				getSt().setStatus(true);
			}
		} else if(getSt().hasHybridElement()) {
			((HybridWebElement)getSt().getElementResult().getElement()).setProperty(commandContext.getElementName(), property, value);
			getSt().setWebOperation(true);
			getSt().setStatus(true);
		} else {
			throw new InternalException(null, "Element " + commandContext.getElementName() + "was not found", InternalException.ELEMENT_IDENTIFICATION);
		}
	}
}
