/*
 * Implements Selenium's WebElement over a remote BlackBerry UI, where an element is a locator
 * (method, value, index) rather than a live handle. Each device operation builds a
 * BBLocatorCommand from the current locator, sends it as Gson JSON through the BBDeviceAdaptor
 * and, for actions, checks the reply's ResponseCode. Bounds are computed lazily on first
 * getLocation or getSize, from a known BBField or a "locator" query, then rotated if needed and
 * cached. A failed text lookup can fall back to matchOption, which rewrites the locator in place
 * to target a field whose options contain that text.
 */
package com.torlelin.image.agent.bb.uinative;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.awt.Rectangle;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.openqa.selenium.By;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.Point;
import org.openqa.selenium.WebElement;

public class BBUIElement implements WebElement {

	/**
	 * buildCommand maps clazz to the wire name "class" and sends the others under their own names.
	 */
	public enum LocatorType {
		text,
		clazz,
		partial_text;
	}

	/**
	 * Cached screen rectangle; it stays null until getLocation or getSize (or matchOption) fills
	 * it, and afterwards it is reused as is.
	 */
	public Rectangle bounds;
	
	private BBField field;
	/**
	 * Multiplies a known field's origin and size; bounds from locateBounds or matchOption are not
	 * scaled.
	 */
	private double scale = 1.0;
	/**
	 * When true, computed bounds are turned by rotate, which reads screenBounds.height.
	 */
	boolean rotated = false;
	Rectangle screenBounds;
	BBDeviceAdaptor adaptor=null;
	
	LocatorType locatorType;
	String value;
	int index;
	
	/**
	 * Set by matchOption, so that click also sends the matched option text as newValue.
	 */
	boolean hasNewValue = false;
	String newValue = null;
	/**
	 * Added to x and y of bounds built from a field or by locateBounds, after scaling.
	 */
	int xOffset = 0;
	int yOffset = 0;
	
	
	
	/**
	 * field may be null; bounds are then located on the device by locator type, value and index.
	 */
	public BBUIElement(BBField field, LocatorType locatorType, String value, int index,double scale,boolean rotated,Rectangle screenBounds,final BBDeviceAdaptor adaptor, int xOffset, int yOffset) {
		this.rotated = rotated;
		this.scale = scale;
		this.screenBounds = screenBounds;
		this.locatorType = locatorType;
		this.value = value;
		this.index = index;
		this.field = field;
		this.adaptor=adaptor;
		this.xOffset = xOffset;
		this.yOffset = yOffset;
	}



	@Override
	public void clear() {
		// Clears by sending a single setvalue command with an empty value.
		this.sendKeys("");
	}

	/**
	 * Starts a command from the current locator; the caller fills operation and newValue. select
	 * and matchOption change the locator, so later commands follow the new target.
	 */
	public BBLocatorCommand buildCommand() {
		BBLocatorCommand command = new BBLocatorCommand();
		switch (locatorType) {
		case clazz:
			command.method = "class";
			break;
		case text:
			command.method = "text";
			break;
		case partial_text:
			command.method = "partial_text";
			break;
		}
		command.value = this.value;
		command.index = this.index;
		
		return command;
	}
	
	/**
	 * Gson leaves null fields such as an unset newValue out of the JSON; an IOException is
	 * rethrown unchecked.
	 */
	private String sendCommand(BBLocatorCommand command) {
		Gson gson = new Gson();
		String json = gson.toJson(command);
		System.out.println(json);
		try {
			return adaptor.execute(json);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		
	}
	
	
	/**
	 * Fetches the output of the script uploaded by runScript, always asking for index 0.
	 */
	private String readScriptResult() {
		final BBLocatorCommand cmd = buildCommand(); 
		cmd.index = 0;
		cmd.operation = "script";
		String resp = sendCommand(cmd);
		int scriptResultIndex = resp.indexOf("ScriptResult\":\"");
		if(scriptResultIndex >= 0) {
			// skip past the ScriptResult":" prefix
			int beginIndex = scriptResultIndex + 15;
			// The result is cut from the raw reply text rather than parsed, so any JSON escapes
			// stay in it; null is returned if either marker is missing.
			int endIndex = resp.lastIndexOf("\"}]}");
			if(endIndex >= 0) {
				return resp.substring(beginIndex, endIndex);
			}
		}
		System.out.println(resp);
		return null;
	}
	
	
	
	/**
	 * Uploads in a plain key:value format, not JSON, then reads the result back; the upload
	 * replies are only printed. Only the first part sends resetBuffer:true. An empty script gives
	 * zero parts and takes the single-request branch.
	 */
	public String runScript(String script) {
		String resp = "";
		String resetBuffer = "true";
		
		// the script is sent in parts of at most 700 characters
		double partialResetBuffer = script.length() / 700.0;
		// E.g. a 1500-character script gives ceil(2.14) = 3 parts: 0–700, 700–1400 and 1400–1500.
		int numberOfRequestToSend = (int) Math.ceil(partialResetBuffer);
		if(numberOfRequestToSend > 1) {
			int start, end;
			String cmd = "";
			for(int i=0; i< numberOfRequestToSend; i++) {
				start = i * 700;
				end = start + 700;
				
				// The last part ends at the script's length, so it may be shorter than 700.
				if(i == numberOfRequestToSend -1 ) {
					end = script.length();
				}
				
				String scriptPart = script.substring(start, end);
				cmd = "operation:scriptAggregator" + ",resetBuffer:" + resetBuffer + ",scriptPart:" + scriptPart + "";
				resetBuffer = "false";
				System.out.println("sending -->" + cmd);
				try {
					resp = adaptor.execute(cmd);
					System.out.println("itr - scriptAggregator resp" + resp);
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
				System.out.println("scriptAggregator resp" + resp);
			}
		}else {
			String cmd = "operation:scriptAggregator" + ",resetBuffer:" + resetBuffer + ",scriptPart:" + script + "";
			try {
				resp = adaptor.execute(cmd);
				System.out.println("itr - scriptAggregator resp" + resp);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			System.out.println("scriptAggregator resp" + resp);
		}
		return readScriptResult();
		
	}
	
	@Override
	public void click() {
		final BBLocatorCommand cmd = buildCommand();
		cmd.operation = "click";
		// newValue is only attached after matchOption has redirected this element to an options
		// field, so the click carries the option text.
		if(hasNewValue) {
			cmd.newValue = newValue;
		}
		parseResponse(sendCommand(cmd));
	}
	
	
	/**
	 * Retargets this element to the text equal to option, keeping the current index, then clicks
	 * it.
	 */
	public void select(String option) {
		this.locatorType = LocatorType.text;
		this.value = option;
		click();
	}

	@Override
	public WebElement findElement(By by) {
		return null;
	}

	@Override
	public List<WebElement> findElements(By by) {
		return null;
	}

	@Override
	public String getAttribute(String key) {
		// Only "location" and "size" are answered, and both may trigger a device lookup; any other
		// key, including "text", gives null.
		if(key.equals("location")) {
			return getLocation().toString();
		}
		if(key.equals("size")) {
			return getSize().toString();
		}
		return null;
	}

	@Override
	public String getCssValue(String propertyName) {
		return null;
	}

	
	@Override
	public Point getLocation() {
		if(bounds == null) {
			if(this.field != null) {
				// Field coordinates are scaled first and then offset.
				bounds = new Rectangle((int)(field.origin.x * scale + xOffset), (int)(field.origin.y * scale + yOffset) ,(int)(field.size.width * scale), (int)(field.size.height * scale));
			} else {
				// With no field, the device is queried; a failed text lookup falls back to
				// matchOption and throws only if no option matches either.
				try {
					bounds = this.locateBounds();
				} catch (Exception e) {
					if(locatorType == LocatorType.text) {
						if(!matchOption()) {
							throw new RuntimeException(e);
						}
					}
					else {
						throw new RuntimeException(e);
					}
				}
			}
			// Rotation runs only inside the null check, so cached bounds are turned once.
			if(rotated) {
				rotate();
			}
		}
		return new Point(bounds.x, bounds.y);
	}
	
	// looks for the text among the options of the screen's fields and, if found, targets that field instead
	private boolean matchOption() {
		// Searches the adaptor's last response instead of sending a new request; only a "00"
		// response is searched.
		final BBResponse resp = adaptor.getResponse();
		int count = 0;
		if(resp!=null && "00".equals(resp.ResponseCode)) {
			final ArrayList<BBField> array = new ArrayList<BBField>();
			for(BBField f : resp.Fields) {
				f.poplateScroll(0, 0);
				BBUtils.collectFields(f, array);
			}
			// At most one match counts per field because of the break, until count reaches index;
			// e.g. index 1 skips the first field that offers the text and takes the second.
			for(BBField f : array) {
				if(f.options != null) {
					for(String s : f.options ) {
						if(value != null && value.equals(s)) {
							if(count == index) {
								System.out.println("found in options");
								this.field = f;
								if(f.options != null) {
									// Bounds come from the raw field origin and size, without
									// scale or offsets.
									bounds = new Rectangle(field.origin.x, field.origin.y, field.size.width, field.size.height);
								} else {
									bounds = new Rectangle();
								}
								// The locator becomes the field's class at index 0 and the option
								// text is kept, so later clicks target the options field.
								locatorType = LocatorType.clazz;
								newValue = value;
								value = f.clazz;
								hasNewValue = true;
								index = 0;
								return true;
							} else {
								count++;
								break;
							}
						}
					}
				}
			}
		}
		return false;
	}



	public BBField getField() {
		return field;
	}



	/**
	 * Expects {"response":{"value":...}}, where value is an object or an array whose first entry
	 * is used. A code other than "00" throws with ResponseDesc, and a missing code throws with the
	 * value's message.
	 */
	private JsonElement parseResponse(String sjResponse) {
		System.out.println("To Verify: " + sjResponse);
		JsonReader jr = new JsonReader(new StringReader(sjResponse));
		JsonParser jp = new JsonParser();
		JsonObject root = jp.parse(jr).getAsJsonObject();
		
		JsonElement resp = root.get("response").getAsJsonObject().get("value");
		if(resp.isJsonArray()) {
			resp = resp.getAsJsonArray().get(0);
		}
		if(resp.getAsJsonObject().get("ResponseCode") != null) {
			if(!"00".equals(resp.getAsJsonObject().get("ResponseCode").getAsString())) {
				throw new RuntimeException(resp.getAsJsonObject().get("ResponseDesc").getAsString());
			} else {
				try {
					System.out.println(resp.getAsJsonObject().get("ResponseDesc").getAsString());
				} catch (Exception e) { }
			}
		} else {
			String msg = resp.getAsJsonObject().get("message").getAsString();
			throw new RuntimeException(msg);
		}
		
		return resp; 
	}
	
	// turns the bounds by 90 degrees for a rotated screen
	private void rotate() {
		if(bounds == null) return;
		int x = bounds.x;
		int y = bounds.y;
		int w = bounds.width;
		int h = bounds.height;
		// Swaps axes and measures the new y from the bottom edge: on a screen of height 480,
		// bounds (10,20,100,30) become (20,370,30,100).
		bounds.x = y;
		bounds.y = screenBounds.height - x - w;
		bounds.width = h;
		bounds.height = w;
	}
	 

	@Override
	public Dimension getSize() {
		// Same lazy computation as getLocation, except that a failed lookup always throws, with no
		// matchOption fallback.
		if(bounds == null) {
			if(this.field != null) {
				bounds = new Rectangle((int)(field.origin.x * scale + xOffset), (int)(field.origin.y * scale + yOffset) ,(int)(field.size.width * scale), (int)(field.size.height * scale));
			} else {
				try {
					bounds = this.locateBounds();
				} catch (Exception e) {
					e.printStackTrace();
					throw new RuntimeException(e);
				}
			}
			if(rotated) {
				rotate();
			}
		}
		return new Dimension(bounds.width, bounds.height);
	}

	@Override
	public org.openqa.selenium.Rectangle getRect() {
		// Location is read first, so that call is the one that fills and rotates the cached
		// bounds.
		return new org.openqa.selenium.Rectangle(getLocation(), getSize());
	}

	@Override
	public <X> X getScreenshotAs(org.openqa.selenium.OutputType<X> target) {
		throw new UnsupportedOperationException("Screenshots of BlackBerry fields are not supported");
	}

	/**
	 * Sends a "locator" query and takes Fields[index], unwrapping a nested array to its first
	 * element. Offsets are added but scale is not. A field without an origin yields an empty
	 * rectangle at 0,0.
	 */
	private Rectangle locateBounds() {
		Gson gson = new Gson();
		String resp;
		BBLocatorCommand command = buildCommand();
		command.operation = "locator";
		resp = sendCommand(command);
		System.out.println(resp);
		JsonElement root = parseResponse(resp);
		BBField f;
		JsonElement el = root.getAsJsonObject().get("Fields").getAsJsonArray().get(this.index);
		if(el.isJsonArray()) {
			el = el.getAsJsonArray().get(0);
		}
		f = gson.fromJson(el, BBField.class);
		if(f.origin == null) {
			System.out.println("found element with no location, can be menu item");
			return new Rectangle();
		}
		return new Rectangle(f.origin.x + xOffset , f.origin.y + yOffset, f.size.width, f.size.height);
	}

	@Override
	public String getTagName() {
		return null;
	}

	@Override
	public String getText() {
		// Prefers the field's text, then its label; without a field it falls through to
		// getAttribute, which gives null for "text".
		if(this.field != null) {
			if(field.text != null) {
				return field.text;
			}
			else {
				return field.label;
			}
		}
		return this.getAttribute("text");
	}

	@Override
	public boolean isDisplayed() {
		return false;
	}

	@Override
	public boolean isEnabled() {
		return false;
	}

	@Override
	public boolean isSelected() {
		return false;
	}

	@Override
	public void sendKeys(CharSequence... keys) {
		// One setvalue command per argument, in order; each reply is checked, so a code other than
		// "00" stops the remaining keys.
		for(final CharSequence cs : keys) {
			String key = cs.toString();
			final BBLocatorCommand cmd = buildCommand();
			cmd.operation = "setvalue";
			cmd.newValue = key;
			parseResponse(sendCommand(cmd));
		}
	}

	@Override
	public void submit() {
	}

	
	
	/**
	 * Sends a click on the current locator carrying value as newValue, then checks the reply.
	 */
	public void setProperty(String property, String value) {
		BBLocatorCommand cmd = buildCommand();
		cmd.operation = "click";
		cmd.newValue = value;
		parseResponse(sendCommand(cmd));
	}



	public LocatorType getLocatorType() {
		return locatorType;
	}

	public String getValue() {
		return value;
	}
	
	public int getIndex() {
		return index;
	}
	

}
