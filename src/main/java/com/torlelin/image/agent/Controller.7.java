package com.torlelin.image.agent;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceType;
import com.torlelin.device.DumpWebElement;
import com.torlelin.device.HybridWebElement;
import com.torlelin.device.UIElementDumpNode;
import com.torlelin.device.dump.DumpNode;
import com.torlelin.dom.node.DomNode;
import com.torlelin.image.ComplexObject;
import com.torlelin.image.DeviceDriver;
import com.torlelin.image.ImageIdentifier;
import com.torlelin.image.ImageRegion;
import com.torlelin.image.ImageRegionBuilder;
import com.torlelin.image.ImageSearchState;
import com.torlelin.image.RecognitionMethod;
import com.torlelin.image.ZoneController;
import com.torlelin.image.agent.android.adb.screen.ui.WebDumpLoader;
import com.torlelin.image.agent.appiphone.uinative.ElementNotFoundException;
import com.torlelin.image.agent.commands.multitouch.GestureNotStartedException;
import com.torlelin.image.agent.commands.multitouch.generic.MultiGesture;
import com.torlelin.image.ocr.OcrHelper;
import com.torlelin.image.locator.ElementFinder;
import com.torlelin.image.locator.SearchOptionsFactory;
import com.torlelin.imagestudio.model.PlatformType;
import com.torlelin.imagestudio.model.Project;
import com.torlelin.imagestudio.model.StudioSettings;
import com.torlelin.imagestudio.model.XPathUtils;
import com.torlelin.licenseutil.LicenseManager;
import com.torlelin.utils.Resources;
import com.google.common.collect.Collections2;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.apache.log4j.Logger;
import org.python.google.common.collect.Lists;

public class Controller implements ElementQuery, com.torlelin.image.AgentCommands {
	
	/**
	 * Bit 1 of the response flags (value 2) is set only when posting images to the report is
	 * enabled in the studio settings; otherwise this is 0 and ORing it into a flag set changes
	 * nothing. It is read once, when the class loads.
	 */
	private static final int CHANGE_SCREEN_OPERATION = ((StudioSettings.getInstance().isPostImagesInReportEnabled() ? 1 : 0) << 1);
	private static final Logger log = Logger.getLogger(Controller.class.getName());
	private boolean nonGestureCommandExecutedDuringGestureBuilding = false;
	private boolean ignoreOcrRecommendation = false;
	private boolean ocrIgnoreKeySensitive = true;
	private Project project = null;
	private String language = null;
	private String defaultWebView = null;
	private ZoneController zoneController;
	private int appX = -1;
	private int appY = -1;
	private Integer clickTimeout = 10000;
	private int sensitivity = 0;
	private int ocrZoom = -1;
	private boolean ocrProcessAll = false;
	private String ocrTrainingPath = null;
	private String textColor = null;

	public Map<String, ?> getPickerValues(String zone, String element, int index, int pickerIndex) {
		element = modifyElementNameIfNeeded(element);
	
		setCommandLogLine(getSt(), "Get Picker Values for" + element);
        try {
            checkStop();
            RecognitionMethod recognitionMethod = checkZoneAndElement(zone, element);
            getSt().setFoundRegion(waitForElementInt(zone, element, index, clickTimeout,getWindow(), recognitionMethod, 0, null, textColor, null));
            if (getSt().getFoundRegion() != null) {
                DumpNode dumpNode = getSt().getSearchElement();
                getSt().setElementFound(true);
                getSt().setValues(getUiHandler().getFiles(dumpNode, pickerIndex));
                getSt().setStatus(true);
            } else {
                getSt().setElementFound(false);
                getSt().setStatus(false);
                getSt().setErrorMessage("Picker element " + element + "from zone" + zone + "was not found");
            }
            return buildResponse(1 | 4);
        } catch (Throwable ex) {
            return buildExceptionResponse(ex, "Failed to execute get picker values", 1 | 4);
        }
    }
	
	public Map<String, ?> getElementCount(String zone, String element) {
		element = modifyElementNameIfNeeded(element);
	
		setCommandLogLine(getSt(), "Count the number of times '" + element + "' is found");
        try {
        	 checkStop();
        	 int count = getElementCountInt(zone, element, getWindow());
             getSt().setStatus(true);
             Map<String, Object> response = buildResponse(1 | 4);
             response.put("count", new Integer(count));
             response.put("text", "Count: " + count);
             return response; 
        } catch (Throwable ex) {
            return buildExceptionResponse(ex, "Failed to execute get element count", 1 | 4);
        }
    }
	
	/**
	 * returns all values with property of the specified zone and element
	 *
	 * @param zone    zone of element
	 * @param element element name to search
	 * @param property xpath property 
	 * @return all values with property of the specified zone and element
	 */
	public Map<String, ?> getAllValues(String zone, String element, String property) {		
		element = modifyElementNameIfNeeded(element);
	
		setCommandLogLine(getSt(), "Get all values with property - " + property + " - for " + element + "'" + ((zone != null) ? (" in zone " + zone): ""));
        
        List<String> values = null;
        getSt().setScreen(getScreen(true));
        checkZoneAndElement(zone, element);

        try {
        	DumpNode[] dumpNodeArr = null;
        	winActiveWait(getSt());       	
        	String[] xpathProp = getXPath(zone, element, 0);
			if (xpathProp == null) {
				throw new InternalException(null, Resources.getString("message.non.zone.support.error"), InternalException.USER_INPUT_ERROR);
			}
        	String locator = xpathProp[1];
        	DeviceDriver driver = getUiHandler();
        	// xpathProp[0] is the tree kind produced by getXPath ("WEB" or "NATIVE"), and
        	// xpathProp[1] is the locator, which may be null when valueToXPath got a null value.
        	if (xpathProp[0].equals("WEB")) {
        		if (locator != null) {
					if(locator.toLowerCase().startsWith("xpath=")) {
						locator = locator.substring("xpath=".length());
					}
					WebDumpLoader webTree = HybridWebElement.createWebDump((Device)driver, defaultWebView);
					DomNode root = new DomNode(null, null);
					DumpWebElement webRoot = new DumpWebElement(root, webTree, null);				
					Rectangle rect = null;
					// A locator mentioning "onscreen" limits the web query to the visible screen
					// bounds; otherwise the area is null and the whole web tree is searched.
					if(locator.toLowerCase().contains("onscreen")) {
						rect = driver.getScreenBounds();
					}					
					dumpNodeArr = ElementFinder.getInstance().queryElements(locator, webRoot, SearchOptionsFactory.withSorted(true).withArea(rect));
				}
        	} else {
        		DumpNode dumpTree = driver.getDump();
        		// fixElementName returns a locator starting with a six-character prefix ("xpath="
        		// is six characters); substring(6) strips it, so this assumes the native locator
        		// always carries that prefix.
        		String locatorName = fixElementName(driver, PlatformType.NATIVE, locator).substring(6);
        		dumpNodeArr = ElementFinder.getInstance().findArray(locatorName, dumpTree, false, true);
        	}
        	
        	List<DumpNode> values2 = new ArrayList<DumpNode>();
        	values = Lists.newArrayList();
        	String xPathProperty = property;
        	// When no nodes match the locator, values stays empty and the status below becomes
        	// false. When nodes match but none carries the property, the single string "NULL" is
        	// returned, so the status is still true.
        	if(dumpNodeArr != null && dumpNodeArr.length > 0) {
        		for (DumpNode dumpNode : dumpNodeArr) {
        			values2.addAll(getAllElementsWithProperty(xPathProperty, dumpNode));
        		}
        		if(values2.size() > 0) {
            		values.addAll(Collections2.transform(values2, new PropertyValueFunction(this, xPathProperty)));            		
            	} else {
            		values.add("NULL");
            	}
            }

			getSt().setStatus(values.size() > 0);
    		// The array is presized to the list length so toArray fills it in place. For example,
    		// with 3 values this gives a 3-element array, and the text is a newline followed by
    		// each value on its own line.
    		getSt().setValues(new String[values.size()]);
            getSt().setValues(values.toArray(getSt().getValues()));
            
            StringBuffer sb = new StringBuffer();
            for (String value : getSt().getValues()) {
            	sb.append(value + "\n");
            }
            getSt().setText("\n" + sb.toString());
            
        } catch (Throwable ex) {
            return buildExceptionResponse(ex, "Failed to get All values with property of '" + element + "'", 1 | 4);
        }
	    
	    return buildResponse(1 | 4);
	}
	
	/**
	 * Depth-first, pre-order walk: a node holding the property is added before its descendants, so
	 * the result keeps tree order. It recurses once per nesting level, so a very deep dump uses
	 * stack in proportion.
	 */
	private List<DumpNode> getAllElementsWithProperty(String property, DumpNode dumpNode) {
		List<DumpNode> returnList = Lists.newArrayList();
		if(dumpNode.getPropertyValue(property) != null) {
			returnList.add(dumpNode);
		}
		for (DumpNode child : dumpNode.getChildren()) {
			List<DumpNode> childMatches = getAllElementsWithProperty(property, child);
			returnList.addAll(childMatches);
		}
		return returnList;
	}
	
	/**
	 * Returns {kind, locator} only for NATIVE, WEB and COMPLEX elements that have a native or web
	 * value; ELEMENT, COMPOSE, OCR and other methods return null, and getAllValues reports that as
	 * unsupported user input. The flag parameter is not read here.
	 */
	private String[] getXPath(String zone, String element, int flag) {
		RecognitionMethod recognitionMethod = checkZoneAndElement(zone, element);
		winActiveWait(getSt());
		switch (recognitionMethod) {
		case ELEMENT:
			return null;
		case COMPLEX:
			ComplexObject co;
			DeviceDriver uiHandler = getUiHandler();
			DeviceType devType = uiHandler.getDeviceType();
			co = zoneController.getComplexObject(zone, element);
			// For a complex object, a native value for the current device type is preferred over
			// its web property and value.
			if (co != null && co.supportsDevice(devType) && co.getNativeValue(devType) != null)
				return new String[] { "NATIVE", valueToXPath(co.getNativeValue(devType), null) };
			else if (co != null && co.isWeb())
				return new String[] { "WEB", valueToXPath(co.getWebProperty() + "=" + co.getWebValue(), null) };
			else
				return null;
		case NATIVE:
			return new String[] { "NATIVE", valueToXPath(element, null) };
		case WEB:
			return new String[] { "WEB", valueToXPath(element, null) };
		case COMPOSE:
			return null;
		case OCR:
			return null;
		default:
			return null;
		}
	}
	
	private String valueToXPath(String value, String extraCondition) {
		if (value == null)
			return value;
		
		if (extraCondition == null)
			extraCondition = "";
		
		if(value.toLowerCase().startsWith("xpath=")) {
			return value;
		}
		
		int separator = value.indexOf('=');
		
		// With no '=', the whole value is matched against the text attribute;
		// generateConcatForXPath is used so the text can be quoted inside the XPath.
		if (separator == -1) {
			return "xpath=//*[@text=" + XPathUtils.generateConcatForXPath(value) + " " + extraCondition + "]";
		} else {
			if(value.toLowerCase().startsWith("/")) {
				return value;
			}
			// The split is at the first '=', so in "text=a=b" the attribute is "text" and the
			// value is "a=b".
			String attributeValue = value.substring(separator + 1);
			String attribute = value.substring(0, separator);
			if ("text".equals(attribute)) {
				return "xpath=//*[@" + attribute + "=" + XPathUtils.generateConcatForXPath(attributeValue) + " " + extraCondition + "]";
			} else {
				// Attributes other than text are wrapped in single quotes directly, so their
				// values are inserted without any quote escaping.
				return "xpath=//*[@" + attribute + "='" + attributeValue + "' " + extraCondition + "]";
			}
		}
	}
	
	@Override
	public int getElementCountInt(String zone, String element, java.awt.Rectangle window) {
	    return getElementCountInt(zone, element, window, 1);
	}

	public int getElementCountInt(String zone, String element, java.awt.Rectangle window, int flag) {
		// Bit 0 is always forced on, whatever flag the caller passes in.
		flag |= 1;
		RecognitionMethod recognitionMethod = checkZoneAndElement(zone, element);		
		getSt().setScreen(getScreen(false));
		DeviceDriver uiHandler = getUiHandler();
		if (recognitionMethod == RecognitionMethod.COMPOSE){
		    // COMPOSE elements cannot be counted; -1 signals this to callers such as
		    // getElementCountIn, which then leaves the status unset.
		    return -1;
		} else if (recognitionMethod == RecognitionMethod.OCR) {
			boolean activeWindowExist = winActiveWait(getSt());
			if (activeWindowExist) {
				if (LicenseManager.getInstance().isOcrEnabled()) {
					return OcrHelper.getInstance().findText(element,
							getScreenInFullQuality(false).getImage(),
							window, ocrIgnoreKeySensitive, ocrZoom,
							ocrProcessAll, (textColor != null), ocrTrainingPath, textColor,
							sensitivity, language, false, null, ignoreOcrRecommendation).length;
				}
			}
			// Reached when no active window exists or the OCR license is disabled; both cases
			// surface as the same internal OCR error.
			throw new InternalException(null, "Failed to operate OCR", InternalException.INTERNAL_ERROR);
		} else if (recognitionMethod == RecognitionMethod.NATIVE) {	
			winActiveWait(getSt());
			int count = 0;
			String locator = fixElementName(uiHandler, PlatformType.NATIVE, element);
        	if (locator != null && locator.toLowerCase().startsWith("xpath=")) {
    			if(locator.toLowerCase().startsWith("xpath=")) {
    				locator = locator.substring("xpath=".length());
    			}
    			DumpNode dumpTree = uiHandler.getDump();
    			if(dumpTree != null) {
    				count = ElementFinder.getInstance().findArray(locator, dumpTree, false, true).length;
    			}
    		} else {
    			// A short 2000 ms wait gives the element time to appear before findElements takes
    			// its snapshot; its result is not used.
    			waitForElementInt("NATIVE", locator, 0, 2000, getWindow(), RecognitionMethod.NATIVE, flag, null, textColor, null);
    			List list = uiHandler.findElements(null, locator);
    			if(list != null) {
    				count = getElementsIn(list).size();		
    			}
    		}
        	return count;
		} else if (recognitionMethod == RecognitionMethod.COMPLEX) {
			ComplexObject co;
			DeviceType devType = uiHandler.getDeviceType();
			co = zoneController.getComplexObject(zone, element);
			if (co != null && co.supportsDevice(devType) && co.getNativeValue(devType) != null) {
				try {
					// This wait only gives the native element time to appear before
					// identification; a failure or timeout here is swallowed so the image-based
					// identify below still runs.
					waitForElementInt("NATIVE", co.getNativeValue(devType),0, 2000, getWindow(), RecognitionMethod.NATIVE, flag, null, textColor, null);
				} catch (Throwable ignore) {}
			}
			ImageSearchState state = new ImageIdentifier().identify(zoneController, uiHandler, zone, element, getScreen(false).getImage(), window, 
					0, true, 6000L,false, true,language, false, null, project, defaultWebView, this);			
			// Several OCR counters are folded into one count by taking the largest; a value of -1
			// from all of them means nothing was found, so it is reported as 0.
			int count = Math.max(Math.max(Math.max(state.ocrFirst, state.ocrLast), state.ocrCount),state.ocrPriority);
			// Every counter at -1 means no match; a count is never returned negative from this
			// branch.
			if(count ==-1)
				count=0;
			return count; 
		} else if (recognitionMethod == RecognitionMethod.WEB) {
			String attribute = "text";
			int count = 0;
			String locator = fixElementName(uiHandler, PlatformType.WEB, element);
			// XPath web locators are evaluated against a fresh web dump whose nodes are first
			// marked for on-screen position and top-most state, so XPath predicates on those marks
			// can work.
			if (locator != null && locator.toLowerCase().startsWith("xpath=")) {
				String xpath = locator.substring("xpath=".length());
				WebDumpLoader webTree = HybridWebElement.createWebDump((Device)uiHandler, defaultWebView);
				DomNode dElem = new DomNode(null, null);
				DumpWebElement hwe = new DumpWebElement(dElem, webTree, null);
				
				Rectangle screenRect = ((Device)uiHandler).getScreenBounds();				
				UIElementDumpNode.markOnScreen(hwe, screenRect);
				UIElementDumpNode.markTop(hwe);
				
				DumpNode[] list = ElementFinder.getInstance().findArray(xpath, hwe, false, true);
				count = list.length;
			} else {
				String value = locator;
				// A non-XPath web locator such as "id=ok" is split at the first '=' into attribute
				// and value; a locator without '=' is matched against the text attribute.
				int index = locator.indexOf('=');
				if (index >= 0) {
					attribute = locator.substring(0, index);
					value = locator.substring(index + 1);
				}
				count = uiHandler.countMatches(defaultWebView, 0, attribute, value);
			}
			return count;
		} else {
			boolean appExist = winActiveWait(getSt());
			if (appExist) {
				int count = zoneController.countElements(getScreen(false).getImage(), element, zone, getWindow()); 
		        return count;
		      } else {
		        throw new InternalException(null, "Failed to init device", InternalException.DEVICE_INTERACTION);
		      }
		}
	}	

	
	/**
	 * return number of time a element appears in comparison to an anchor
	 * @param anchorZone
	 * 			anchor zone
	 * @param anchorElement
	 * 			anchor element
	 * @param anchorIndex
	 *            index of anchor if several matches
	 * @param direction
	 *            direction relative to the anchor
	 * @param zone
	 *           zone of element
	 * @param elementName
	 *           element name to search
	 * @param minDist
	 *            minimal distance
	 * @param maxDist
	 *            maximum distance
	 * @return return number of time a element appears in comparison to an anchor
	 */	
	public Map<String, ?> getElementCountIn(String anchorZone ,String anchorElement, int anchorIndex, String direction, String zone, String elementName, int minDist, int maxDist) {
		anchorElement = modifyElementNameIfNeeded(anchorElement);
	
		setCommandLogLine(getSt(), "Count the number of times '" + elementName + " : " + zone + "' is found " + direction.toLowerCase() + " relative to '" + anchorElement + " : " + anchorZone +"'");
		int count = getElementCountForInCmd(anchorZone, anchorElement, direction, zone, elementName, minDist, maxDist, anchorIndex);
		
		// The status is set to true only for a non-negative count; for -1 it keeps whatever value
		// it already had.
		if(count  > -1) {
			getSt().setStatus(true);
		}
    	Map<String, Object> response = buildResponse(1 | 4);
        response.put("count", new Integer(count));
        response.put("text", "Count: " + count);
        return response;		
	}
	
	
	/**
	 * Perform TouchDown on element in specified zone
	 */
	public Map<String, ?> touchDown(String zone, String element, int timeout) {
		element = modifyElementNameIfNeeded(element);
		
		setCommandLogLine(getSt(), "Hold Touch on element '" + element + "'" + ((zone != null) ? (" in zone " + zone): ""));
		 try {
			 checkStop();
	         RecognitionMethod recognitionMethod = checkZoneAndElement(zone, element);
	         // The timeout argument is passed in the index position, and the click timeout is
	         // fixed at 10000 ms.
	         getSt().setFoundRegion(waitForElementInt(zone, element, timeout, 10000, getWindow(), recognitionMethod, 0, null, textColor, null));
	         if (getSt().getFoundRegion() != null) {
	        	 // The region's corner point is tapped, as in the other element-based touch
	        	 // commands.
	        	 Point center = getSt().getFoundRegion().getCorner();
	        	 getUiHandler().tap(center.x, center.y);
	        	 getSt().setElementFound(true);
	        	 getSt().setStatus(true);
	         } else {
	        	 getSt().setElementFound(false);
	        	 getSt().setStatus(false);
	        	 
	         }
	         return buildResponse(1 | 4 | CHANGE_SCREEN_OPERATION); 
	     } catch (Throwable ex) {
	            return buildExceptionResponse(ex, "Failed to touch down on element.", 1 | 4);
	     } 
	}

	/**
	 * Perform TouchMove on element in specified zone
	 */
	public Map<String, ?> touchMove(String zone, String element, int timeout) {
		element = modifyElementNameIfNeeded(element);
		
		setCommandLogLine(getSt(), "TouchMove to element '" + element + "'" + ((zone != null) ? (" in zone " + zone): ""));
		 try {
			 checkStop();
	         RecognitionMethod recognitionMethod = checkZoneAndElement(zone, element);
	         getSt().setFoundRegion(waitForElementInt(zone, element, timeout, 10000, getWindow(), recognitionMethod, 0, null, textColor, null));
	         if (getSt().getFoundRegion() != null) {
	        	 Point center = getSt().getFoundRegion().getCorner();
	        	 // A move requires an active touch from touchDown; otherwise it is rejected as
	        	 // user input error rather than starting a new touch.
	        	 if(getUiHandler().isTouchActive()) {
	        		 getUiHandler().moveTo(center.x, center.y);
	        	 } else {
	        		 throw new InternalException(null, "TouchDown should be performed before touchMove", InternalException.USER_INPUT_ERROR);
	        	 }	        	
	        	 getSt().setElementFound(true);
	        	 getSt().setStatus(true);
	         } else {
	        	 getSt().setElementFound(false);
	        	 getSt().setStatus(false);
	        	 
	         }
	         return buildResponse(1 | 4 | CHANGE_SCREEN_OPERATION); 
		 } catch (Throwable ex) {
	            return buildExceptionResponse(ex, "Failed to TouchMove to element.", 1 | 4);
		 } 
	}
	
	/**
	 * Perform Touch up from last element connected to TouchDown
	 */
	public Map<String, ?> touchUp() {
		setCommandLogLine(getSt(), "Touch Up from last coordinate touched down.");
		 try {
	         if(getUiHandler().isTouchActive()) {
	        		 getUiHandler().touchUp();
	        	 } else {
	        		 throw new InternalException(null, "TouchDown should be performed before touchUp", InternalException.USER_INPUT_ERROR);
	        	 }	        	
	        	 getSt().setElementFound(true);
	        	 getSt().setStatus(true);
	         return buildResponse(1 | 4 | CHANGE_SCREEN_OPERATION); 
		 } catch (Throwable ex) {
	            return buildExceptionResponse(ex, "Failed to Touch Up from last coordinate touched down.", 1 | 4);
		 }	
	}
	/**
	 * Start a touch down on the app at X,Y coordinates, relative to the upper-left corner of the application window, in pixels.
	 * @param x coordinate from left
	 * @param y coordinate from top
	 */
	public Map<String, ?> touchDownCoordinate(int x, int y) {
		setCommandLogLine(getSt(), "Hold Touch down at X,Y coordinates related to the device screen");
        try {
			boolean appExist = winActiveWait(getSt());
			getSt().setScreen(getScreen(true));
			if (appExist) {
				// The click point is offset by the application origin appX and appY, which are -1
				// unless they have been set. It must fall inside the device screen size.
				Point clickPoint = new Point(this.appX + x, this.appY + y);
				Rectangle r = new Rectangle(getUiHandler().getScreenSize2());
				if (!r.contains(clickPoint))
					throw new InternalException(null, "The screen dimension doesn't contain the X, Y point",InternalException.USER_INPUT_ERROR);
				// A 9x9 region centred on the point is recorded as the found region; the position
				// is the point minus 4 on each axis.
				ImageRegionBuilder builder = ImageRegion.newBuilder().withScreen(getScreen(true)).withCenter(clickPoint).cornerAtCenter().withHeight(9).withWidth(9).
						withPosition(new Point(this.appX + x - 4, this.appY + y - 4));
				getSt().setFoundRegion(builder.build());
				// The tap uses the raw x and y, while the bounds check and the region use the
				// offset point.
				getUiHandler().tap(x, y);
				getSt().setStatus(true);
			} else {
				throw new InternalException(null, "Failed to winActiveWait", InternalException.UNKNOWN);
			}
		}catch (Throwable e) {
			 return buildExceptionResponse(e, "Failed to touch down at x: " + x + ", y: " + y);
		}
        return buildResponse(1 | CHANGE_SCREEN_OPERATION | 4);
    }

	
	/**
	 * Move the last touched down point to specified x,y coordinates
	 * @param x destination coordinate from left
	 * @param y destination coordinate from top
	 */
	public Map<String, ?> touchMoveCoordinate(int x, int y) {
		setCommandLogLine(getSt(), "Move from last Touched down element/coordinate to specified coordinate location");
        try {
			boolean appExist = winActiveWait(getSt());
			getSt().setScreen(getScreen(true));
			if (appExist) {
				Point clickPoint = new Point(this.appX + x, this.appY + y);
				Rectangle r = new Rectangle(getUiHandler().getScreenSize2());
				if (!r.contains(clickPoint))
					throw new InternalException(null, "The screen dimension doesn't contain the X, Y point",InternalException.USER_INPUT_ERROR);
				ImageRegionBuilder builder = ImageRegion.newBuilder().withScreen(getScreen(true)).withCenter(clickPoint).cornerAtCenter().withHeight(9).withWidth(9).
						withPosition(new Point(this.appX + x - 4, this.appY + y - 4));
				getSt().setFoundRegion(builder.build());
				if(getUiHandler().isTouchActive()) {
	        		 // Unlike touchDownCoordinate, the move goes to the offset point.
	        		 getUiHandler().moveTo(clickPoint.x, clickPoint.y);
	        	 } else {
	        		 throw new InternalException(null, "TouchDown should be performed before touchMove", InternalException.USER_INPUT_ERROR);
	        	 }
				getSt().setStatus(true);
			} else {
				throw new InternalException(null, "Failed to winActiveWait", InternalException.UNKNOWN);
			}
		}catch (Throwable e) {
			 return buildExceptionResponse(e, "Failed to touch move to x: " + x + ", y: " + y);
		}
        return buildResponse(1 | CHANGE_SCREEN_OPERATION | 4);
	}
	
	/** gesture being built between startMultiGesture and performMultiGesture */
	private MultiGesture multiGesture;
    
	/*
	 * Starts building a new gesture under the given name.
	 * If another gesture was already started and was not finished via performMultiGesture() then an error is returned.
	 */
    public Map<String, ?> startMultiGesture(String gestureName) {
    	checkStop();
    	
    	// Only one gesture can be built at a time; a second start before perform is rejected, and
    	// the pending gesture is kept.
    	if (null != multiGesture) {
    		getSt().setStatus(false);
    		String parallelStartMultiGestureMsg = "A previous multi gesture has not been performed yet.\n" +
    					"Please finish previous multi gesture before starting a new one.";
    		log.error("Gesture can't be started, since a previous gesture hasn't been performed yet.");
    		return buildExceptionResponse(new InternalException(null, parallelStartMultiGestureMsg, InternalException.USER_INPUT_ERROR),
    				parallelStartMultiGestureMsg);
    	}

    	// A null or empty name gets a default, so later log lines always show a name.
    	gestureName = (null == gestureName || gestureName.isEmpty()) ? "Unnamed gesture" : gestureName;
    	
    	multiGesture = new MultiGesture(gestureName);
    	setCommandLogLine(getSt(), "Start gesture steps - " + gestureName);
    	getSt().setStatus(true);
    	return this.buildResponse(0);
    }

	/*
	 * Performs the gesture that was started with startMultiGesture().
	 * Returns an error if no gesture was started or if non-gesture commands ran in between.
	 */
	public Map<String, ?> performMultiGesture() {
    	checkStop();
    	String msg = null;
    	if (null == multiGesture) {
    		getSt().setStatus(false);
    		msg = "Gesture can't be performed, since it was not started!";
    		setCommandLogLine(getSt(), msg);
    		getSt().setErrorMessage(msg);
    		log.error(msg);
    		return buildExceptionResponse(new GestureNotStartedException(),
    				"Gesture should be started before it's performed.");
    	} else
    		if (nonGestureCommandExecutedDuringGestureBuilding) {
    			// some non-gesture command was executed in between the gesture's commands
    			nonGestureCommandExecutedDuringGestureBuilding = false;
    			
    			getSt().setStatus(false);
    			msg = "Gesture not performed - non-gesture commands are not allowed between start- and perform- gesture commands.";
    			setCommandLogLine(getSt(), "Gesture not performed");
    			getSt().setErrorMessage(msg);
        		return buildExceptionResponse(new InternalException(null, msg, InternalException.USER_INPUT_ERROR),
        				msg);
    		}
	    
		log.debug("Perform Gesture command - will get position of any element that was not given with coordinates.");
		try {
			// resolve the position of every step given by element, zone and timeout instead of fixed coordinates
			List allGestureSteps = multiGesture.resolve(
					(zone, elementName, timeout) -> getElementCenterFromLastDump(zone, elementName, timeout));
					
			// keep the name for logging
			String gestureName = multiGesture.getName();
			
			// and clear for next commands (command finished)
			multiGesture = null;
			
			this.getUiHandler().applyGestures(allGestureSteps);
			
			setCommandLogLine(getSt(), "Perform gesture: " + gestureName);
			
			getSt().setStatus(true);
		} catch (Throwable e) {
			String errorMsg = "Error encountered while building gesture" + 
					((null != e.getMessage()) ? (" : " + e.getMessage()) : "");
			log.error(errorMsg, e);
			setCommandLogLine(getSt(), "Failed to perform gesture. " + errorMsg);
			getSt().setErrorMessage(errorMsg);
			getSt().setException(e);

			getSt().setStatus(false);
			return buildExceptionResponse(e, errorMsg);
		}
		
		return this.buildResponse(1 | CHANGE_SCREEN_OPERATION | 4);
	}
	
	private Point getElementCenterFromLastDump(String elementZone, String elementName, int elementTimeout) {
		// Flag 8 and a fixed 1000 ms click timeout are used for element lookup during gesture
		// resolution.
		ImageRegion elementRegionPoint = waitForElementInt(elementZone, elementName, elementTimeout, 
				1000, //clicktimeout,
				getWindow(), checkZoneAndElement(elementZone, elementName), 8, null, textColor, null);
		
		if (null == elementRegionPoint) {
			String errorMsg = "Unable to find element " + elementName + " from zone " + elementZone;
			log.error(errorMsg);
				
			// An element that is not found aborts the whole gesture resolution; the exception
			// reaches performMultiGesture's catch block.
			throw new ElementNotFoundException(errorMsg);
		}
		
		return elementRegionPoint.getCorner();
	}
}
