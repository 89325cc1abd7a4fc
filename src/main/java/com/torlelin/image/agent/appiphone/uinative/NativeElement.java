/*
 * Adapts one on-device iOS UI element to Selenium's WebElement interface by turning each call into
 * a string command sent through a CommandDriver built from the USB transformer, host, device and
 * session. An element is addressed by a locator plus an index. Reads prefer an attached UIElement
 * snapshot, then a DumpNode, and otherwise query the device. Location and size are computed once
 * and cached in bounds until clearLocation, and resolving them can replace actualIndex, which
 * later scroll, script, picker and property commands target. The static picker and property
 * helpers take the driver, index and locator as arguments and need no instance.
 */
package com.torlelin.image.agent.appiphone.uinative;

import com.torlelin.device.BaseDevice;
import com.torlelin.device.dump.DumpNode;
import com.torlelin.device.ios.UsbmuxTransformer;
import com.torlelin.image.agent.iphone.iosbridge.IosDevice;
import com.torlelin.logging.Log4jConfigurator;
import com.torlelin.settings.ProductSettings;

import java.awt.Rectangle;
import java.lang.reflect.Field;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.openqa.selenium.By;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.Point;
import org.openqa.selenium.WebElement;
import org.python.jline.internal.Log;

public class NativeElement implements WebElement {
	private static Logger _log = Logger.getLogger(NativeElement.class);
	
    /**
     * Command-language selector for the target view; percent signs are doubled on construction,
     * but setLocator stores its argument as given.
     */
    String locator;
    CommandDriver driver;
    /**
     * Cached on-screen rectangle, filled lazily by getLocation and reset by clearLocation; getSize
     * and getRect read it too.
     */
    public Rectangle bounds;
    /**
     * Snapshot of the element's properties; when set, attribute, text, visibility and location
     * reads use it instead of querying the device.
     */
    private UIElement element;
    /**
     * Multiplier from device frame units to screen pixels, applied to snapshot frames and passed
     * to hit tests.
     */
    private double scale = 1;
    boolean refreshOnLocate = false;
    Rectangle screenBounds; 
    /**
     * Occurrence requested by the caller; actualIndex starts equal and is replaced by the depth a
     * hit test reports, and every runCommand call here uses actualIndex.
     */
    int index = 0;
    int actualIndex = 0;

    DumpNode dump = null;
    BaseDevice device;
    
    /**
     * The driver is built first because the scale is computed through it; that runs only for a
     * non-null locator and reads screenBounds' width and height, so screenBounds must not be null
     * then. With no locator the given scale is kept as is.
     */
    public NativeElement(UsbmuxTransformer trans, BaseDevice dev, String locator, int index, double scale, boolean refreshOnLocate, Rectangle screenBounds, IosDevice device, int sessionId, String appBundle) {
        driver = new CommandDriver(trans, dev.getHost(), device, sessionId, refreshOnLocate, appBundle);
        this.device = dev;
        this.locator = escapePercent(locator);
    	this.refreshOnLocate = refreshOnLocate;
    	if (locator!=null) {
    		this.scale = driver.computeScale(scale, screenBounds.width, screenBounds.height, dev);
    	} else {
    		this.scale = scale;
    	}
    	this.screenBounds = screenBounds;
    	this.index = index;
    	this.actualIndex = index;
    }

    /**
     * Same as the main constructor but also attaches a dump node, which getLocation then prefers
     * over a device hit test.
     */
    public NativeElement(UsbmuxTransformer trans, BaseDevice dev, String locator, int index, double scale, boolean refreshOnLocate, Rectangle screenBounds, IosDevice device2, int sessionId, DumpNode dumpNode, String appTag) {
        this(trans, dev, locator, index, scale, refreshOnLocate, screenBounds, device2, sessionId, appTag);
    	this.dump = dumpNode;
    }

    /**
     * Clearing types an empty string, which takes the plain-text path of sendKeys (resolveIndex,
     * then typeText).
     */
    public void clear() {
    	sendKeys("");
    }

    public void click() {
        driver.clickElement(locator, index);
    }

    public WebElement findElement(final By by) {
        return null;
    }

    public List<WebElement> findElements(final By by) {
        return null;
    }

    /**
     * Names are checked in order: location and size come from the cached bounds (possibly
     * triggering a device lookup), enabled and all use the snapshot, other names are read by
     * reflection from a public UIElement field, and only with no snapshot is the device asked,
     * after resolving the index.
     */
    public String getAttribute(final String name) {
    	if (name.equals("location"))
    		return getLocation().toString();
    	
    	if (name.equals("size"))
    		return getSize().toString();
    	
    	// Without a snapshot, enabled falls through to the device query at the end.
    	if (name.equals("enabled") && element!=null)
    		return String.valueOf(element.isEnabled==1);
    	
    	// Returns the first non-null of text, accessibility label, accessibility identifier and
    	// tag.
    	if ("all".equals(name)) {
    		if (this.element==null) {
    			return null;
    		}
    		if (this.element.text!=null) {
    			return this.element.text;
    		} else if (this.element.accessibilityLabel!=null) {
    			return this.element.accessibilityLabel;
    		} else if (this.element.accessibilityIdentifier!=null) {
    			return this.element.accessibilityIdentifier;
    		} else if (this.element.tag!=null) {
    			return "" + this.element.tag;
    		}
    		return null;
    	}
    	
    	// Once a snapshot is attached the device is not consulted here: a name that is not a
    	// public UIElement field, or any reflection failure, prints the stack trace and yields
    	// null.
    	if (element!=null) {
			try {
				Field f = UIElement.class.getField(name);
				Object value = f.get(element);
				if(value == null) {
					return null;
				}else {
					return value.toString();
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

    	int newIndex = driver.resolveIndex(locator, index);
    	return driver.readAttribute(locator, newIndex, name);
    }
    
    /**
     * A null locator targets the tableView command prefix; either way the command goes to
     * actualIndex.
     */
    public void scrollToEdge(boolean top) {
    	if (locator==null) {
    		if (top) {
    			driver.runCommand("tableView", actualIndex, "scrollToTop");
    		} else {
    			driver.runCommand("tableView", actualIndex, "scrollToBottom");
    		}
    	} else {
        	if (top) 
    			driver.runCommand(locator, actualIndex, "scrollToTop");
    		else 
    			driver.runCommand(locator, actualIndex, "scrollToBottom");
    	}
    }
    
    public String evaluateJs(String query) {
    	query = escapePercent(query);
    	// Web-kit views are addressed by the WKWebView prefix with a one-second timeout, even when
    	// the locator names WKContentView; everything else uses webView. The query is placed
    	// inside single quotes as is.
    	if (locator!=null && !locator.isEmpty() && (locator.contains("WKWebView") || locator.contains("WKContentView"))) {
        	return driver.runCommand("view:'WKWebView' timeout:1", actualIndex, "evalJS:'"+query+"'");
    	} else {
        	return driver.runCommand("webView", actualIndex, "evalJS:'"+query+"'");
    	}
    }    

    /**
     * Example: attr title and value Done with a null locator send view all title:'Done' with
     * scrollTo; with a locator the all clause plus scrollTo becomes the command on that locator.
     */
    public void scrollToValue(String attr, String value) {
    	value = escapePercent(value);
    	if (locator==null) {
    		driver.runCommand("view all " + attr + ":'" + value + "'", actualIndex, "scrollTo");
    	} else {
        	driver.runCommand(locator, actualIndex, "all " + attr + ":'" + value + "'" + " scrollTo");
    	}
    }    

    public String getCssValue(final String propertyName) {
        return null;
    }

    
    /**
     * Shared by all instances; getLocation sleeps until at least 500 ms have passed since this
     * timestamp before a device hit test.
     */
    static long lastCallTime = 0;
    /**
     * Resolves bounds only when none are cached, from the first available of: the snapshot's
     * accessibility frame times scale, the dump node's screen bounds (re-checked on the device
     * when refreshOnLocate is set), or a throttled device hit test. A hit test also sets
     * actualIndex and rotates the rectangle when the hit is marked dirty.
     */
    public Point getLocation() {
    	if (bounds==null) {
    		if (element!=null) {
    			// Example: a frame at (10, 20) sized 100x40 with scale 2 becomes (20, 40, 200,
    			// 80); each value is truncated to int after scaling.
    			bounds = new Rectangle((int)(element.accessibilityFrame.origin.x * scale), 
    					(int)(element.accessibilityFrame.origin.y * scale), 
    					(int)(element.accessibilityFrame.size.width * scale), 
    					(int)(element.accessibilityFrame.size.height * scale));
    		} else {
    			if (dump!=null) {
    				bounds = dump.getScreenBounds();
    				if (this.refreshOnLocate) {
    					ElementHit hint = driver.hitElement(locator, scale, index);
        				bounds = hint.rec;
        				actualIndex = hint.depth;
        				if (hint.dirty) {
        					rotateLocation();
        				}
    				}
    			} else {
        			try {
        				long now = System.currentTimeMillis();
        				// Example: if 200 ms passed since lastCallTime, delay is 300 and the
        				// thread sleeps 300 ms; if 600 ms passed, delay is negative and there is
        				// no sleep.
        				long delay = 500 - (now-lastCallTime);
      					if (delay>0) {
       						Thread.sleep(delay);
       						Log4jConfigurator.getLogger(getClass()).debug("Add delay " + delay);
        				}
        				ElementHit hint = driver.hitElement(locator, scale, index);
        				bounds = hint.rec;
        				actualIndex = hint.depth;
        				if (hint.dirty) {
        					rotateLocation();
        				}
        			} catch (Exception e) {
        				// ElementNotFoundException keeps its type when rethrown; other failures,
        				// including an interrupted sleep, are wrapped in RuntimeException.
        				if (e instanceof ElementNotFoundException) {
        					throw (ElementNotFoundException)e;
        				} else {
        					throw new RuntimeException(e);
        				}
        			}
    			}
        	}
    	}
    	
    	return new Point(bounds.x, bounds.y);
    }

    /**
     * Re-runs a hit test only to refresh actualIndex; bounds stay as cached. Unless the setting is
     * exactly "false", a locator naming WKContentView is rewritten to WKWebView before the hit
     * test.
     */
    public void updateActualIndex() {
    	String loc = locator;
    	if (driver==null) {
    		Log.warn("Failed to update actual index");
    		return;
    	}

    	if (!"false".equals(ProductSettings.getInstance().getSetting("ios.replace.target.view.for.getting.location")) && loc.contains("\'WKContentView\'")) {
    		loc = loc.replace("view:\'WKContentView", "view:\'WKWebView");
    	}
		ElementHit hint = driver.hitElement(loc, scale, index);
		_log.trace("updateActualIndex for element - index before: " + actualIndex + ", after:" + hint.depth 
				+ ", rec before: " + bounds + ", location after : " + hint.rec);
		actualIndex = hint.depth;
    }

    // Turns the bounds by 90 degrees within the screen
    private void rotateLocation() {
    	if (bounds==null) return;
    	
    	int origX = bounds.x;
    	int origY = bounds.y;
    	int origW = bounds.width;
    	int origH = bounds.height;
    	
		bounds.x = origY;
		// Example: bounds (10, 20, 30, 40) on a screen 800 high become x 20, y 800 - 10 - 30 =
		// 760, width 40, height 30.
		bounds.y = screenBounds.height - origX - origW;
    	bounds.width =  origH;
    	bounds.height = origW;
	}

	/**
	 * Dropping the dump as well makes the next getLocation hit-test the device, unless a snapshot
	 * is set, rather than reuse the dump's bounds.
	 */
	public void clearLocation() {
    	bounds = null;
    	dump = null;
    }
    
    /**
     * Calls getLocation when nothing is cached, so it can sleep or query the device and throw the
     * same exceptions.
     */
    public Dimension getSize() {
    	if (bounds==null) {
    		getLocation();
    	}
    	return new Dimension(bounds.width, bounds.height);
    }

    public org.openqa.selenium.Rectangle getRect() {
        return new org.openqa.selenium.Rectangle(getLocation(), getSize());
    }

    public <X> X getScreenshotAs(org.openqa.selenium.OutputType<X> target) {
        throw new UnsupportedOperationException("Screenshots of single native elements are not supported");
    }

    /** The element reports a size of its own (not an empty frame). */
    public boolean hasOwnSize() {
        Dimension size = getSize();
        return size.width > 0 && size.height > 0;
    }

    public String getTagName() {
        return null;
    }

    public String getText() {
    	// Without a snapshot the text is fetched through getAttribute, which asks the device.
    	if (element==null)
    		return getAttribute("text");
    	return element.text;
    }

    public boolean isDisplayed() {
    	if (element==null) return true;
    	// Returns the negation of isHidden; no element always counts as displayed.
    	return !UIElement.isHidden(element);
    }

    public boolean isEnabled() {
        return false;
    }

    public boolean isSelected() {
        return false;
    }
    
    /**
     * Each sequence is percent-escaped and then matched: {date:a.b.c} selects rows in picker
     * components 0, 1 and 2; {select:...} selects each dotted number in the component at its
     * position; anything else is typed as text at the resolved index.
     */
    public void sendKeys(CharSequence... keysToSend) {
        for (CharSequence cs : keysToSend) {
            String keysText = escapePercent(cs.toString());
            if (keysText.startsWith("{date:") && keysText.endsWith("}")) {
                keysText = keysText.substring("{date:".length(), keysText.length() - 1);
                // The whole payload must be three dot-separated numbers, e.g. {date:5.3.7} selects
                // row 5, row 3 and row 7; any other form throws.
                Matcher m = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)").matcher(keysText);
                if (m.matches()) {
                    driver.selectPickerRow(null, locator, 0, Integer.parseInt(m.group(1)));
                    driver.selectPickerRow(null, locator, 1, Integer.parseInt(m.group(2)));
                    driver.selectPickerRow(null, locator, 2, Integer.parseInt(m.group(3)));
                } else {
                    throw new RuntimeException("Failed to identify: " + cs);
                }

            } else if (keysText.startsWith("{select:") && keysText.endsWith("}")) {
                keysText = keysText.substring("{select:".length(), keysText.length() - 1);
                String[] vals = keysText.split("\\.");
                for (int i=0; i<vals.length; i++) {
                    // Non-numeric or negative parts leave selection below zero and skip that
                    // component; e.g. {select:2.x.4} sets components 0 and 2 only.
                    int selection = -1;
                    try {
                        selection = Integer.parseInt(vals[i]);
                    } catch (Exception x) {
                    }
                    if (selection>=0) {
                        driver.selectPickerRow(null, locator, i, selection);
                    }
                }
            } else {
            	int newIndex = driver.resolveIndex(locator, index);
                driver.typeText(locator, newIndex, keysText);
            }
        }
    }

    public void submit() {
    }

    public String getLocator() {
        return locator;
    }

	public void setLocator(final String locator) {
		this.locator = locator;
	}

	public void setElement(UIElement element) {
		this.element = element;
	}
	
	public String selectPickerValue(String action, String brand) {
		return performPickerAction(action, brand, driver, actualIndex, locator);
	}
	
	/**
	 * Maps a named action to one device command and returns its reply. Date, time and datetime use
	 * datePicker, or pickerView when the driver version is below 260; index and text always use
	 * pickerView; slide and on use the locator; any other action is sent as action:'value' on the
	 * locator.
	 */
	public static String performPickerAction(String action, String brand, CommandDriver driver, int actualIndex, String locator) {
		String cmdPrefix = "datePicker";
		if (driver.getVersion()<260) 
			cmdPrefix = "pickerView";
		
		String res = null;
		if ("index".equalsIgnoreCase(action)) {
			// A value like 4,1 selects row 4 in component 1; without a comma component 0 is used,
			// and parts after the second are ignored.
			if (brand.split(",").length>1) {
				String tmp[] = brand.split(",");
				res = driver.runCommand("pickerView", actualIndex, "selectRow:" + tmp[0] + " inComponent:" + tmp[1]);
			} else
				res = driver.runCommand("pickerView", actualIndex, "selectRow:" + brand + " inComponent:0");
		} else if ("date".equalsIgnoreCase(action)) {
			// Slashes become dots, so 5/3/7 is sent as 5.3.7.
			res = driver.runCommand(cmdPrefix, actualIndex, "selectDate:'" + brand.replace('/', '.') + "'");
		} else if ("time".equalsIgnoreCase(action)) {
			res = driver.runCommand(cmdPrefix, actualIndex, "selectTime:'" + brand + "'");
		} else if ("datetime".equalsIgnoreCase(action)) {
			res = driver.runCommand(cmdPrefix, actualIndex, "selectDateTime:'" + brand.replace('/', '.') + "'");
		} else if ("slide".equalsIgnoreCase(action)) {
			// A UISlider view selector is swapped for the slider prefix; otherwise every
			// occurrence of view in the locator is replaced with slider.
			if (locator.contains("view:'UISlider'")) {
				res = driver.runCommand(locator.replace("view:'UISlider'", "slider"), actualIndex, "setValue:'" + brand + "'");
			} else {
				res = driver.runCommand(locator.replace("view", "slider"), actualIndex, "setValue:'" + brand + "'");
			}
		} else	if ("on".equalsIgnoreCase(action)) {
			// Only true, in any letter case, turns the switch on; any other value turns it off.
			res = driver.runCommand(locator, actualIndex, "true".equalsIgnoreCase(brand)?"setOn":"setOff");
		} else if ("text".equalsIgnoreCase(action)) {
			if (brand.split(",").length>1) {
				String tmp[] = brand.split(",");
				res = driver.runCommand("pickerView", actualIndex, "selectRowByText:'" + tmp[0] + "'" + " inComponent:" + tmp[1]);
			} else
				res = driver.runCommand("pickerView", actualIndex, "selectRowByText:'" + brand + "'" + " inComponent:0");
		} else {
			res = driver.runCommand(locator, actualIndex, action+":'" + brand + "'");
		}
		
    	return res;
	}
	
	public boolean isRefreshOnLocate() {
		return refreshOnLocate;
	}

	public String getProperty(String key) {
		return readProperty(key, driver, actualIndex, locator);
	}
	
	/**
	 * Reads one named property with the device command that fits it; unknown keys are sent
	 * verbatim as the command on the locator.
	 */
	public static String readProperty(String key, CommandDriver driver, int actualIndex, String locator) {
		String res = null;
		// A reply of 1 or 0 maps to true or false; any other reply, null included, becomes the
		// exception message.
		if ("on".equalsIgnoreCase(key)) {
			res = driver.runCommand(locator, actualIndex, "isOn");
			if ("1".equals(res)) {
				return "true";
			} else if ("0".equals(res)) {
				return "false";
			}
			throw new RuntimeException(res);
			
		} else if ("slide".equalsIgnoreCase(key)) {
			// getValue failures are ignored and a null or empty reply falls back to the value
			// command; surrounding double quotes are stripped, and a quoted reply of two or fewer
			// characters becomes empty.
			try {
				res = driver.runCommand(locator, actualIndex, "getValue");
			} catch (Exception e) {}
			
			if (res==null||res.isEmpty()) {
				res = driver.runCommand(locator, actualIndex, "value");
			}
			
			if (res!=null && res.startsWith("\"") && res.endsWith("\"")) {
				int len = res.length();
				res = len>2?res.substring(1, len-1):"";
			}
			return res; 
			
		} else if ("enabled".equalsIgnoreCase(key)) {
			// Falls back to the enabled command on a null or empty reply; only a reply of 1 counts
			// as true.
			res = driver.runCommand(locator, actualIndex, "isEnabled");
			if (res==null||res.isEmpty())
				res = driver.runCommand(locator, actualIndex, "enabled");
			
			return String.valueOf("1".equalsIgnoreCase(res));

		} else if (key.toLowerCase().startsWith("script:")) {
			String script = key.substring("script:".length());
			res = driver.runCommand(script, actualIndex, "");
			return res;
			
		} else if ("date".equalsIgnoreCase(key) && driver.versionCode >= 488) {
			res = driver.runCommand(locator, actualIndex, "dateString");
			
		}else if ("reflect:".equalsIgnoreCase(key) || "reflect".equalsIgnoreCase(key)) {
			res = driver.runCommand(locator, actualIndex, "reflect");
			
		}else {
			res = driver.runCommand(locator, actualIndex, key);
		}
		return res;
	}

	// Doubles every '%' unless the string starts with one
	private static String escapePercent(String query) {
		// Example: 50% done becomes 50%% done, while %d with its percent first is left as is, even
		// if more percent signs follow.
		if (query!=null && query.indexOf('%')>0) {
			query = query.replaceAll("\\%", "%%");
		}
		return query;
	}

	public DumpNode getDump() {
		return dump;
	}
}
