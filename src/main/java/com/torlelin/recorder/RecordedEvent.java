/*
 * Holds one recorded input event, such as a key, mouse button, mouse move or wheel step, with its
 * label, target region and timing in public fields that callers read and write directly. parseLine
 * fills an instance from a line split on DELIMITER. toString writes a different,
 * double-comma-separated layout, so its output is not the input parseLine reads. A region parsed
 * from a line is clamped to the screen size taken when the object was built.
 */
package com.torlelin.recorder;

import com.torlelin.device.dump.DumpNode;
import com.torlelin.image.locator.DumpSelector;
import com.torlelin.image.WindowsDevice;
import com.torlelin.imagecache.CachedImage;
import com.torlelin.imagestudio.ErrorLogger;
import com.torlelin.imagestudio.model.DeviceType;
import com.torlelin.logging.Log4jConfigurator;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;
import java.util.regex.Pattern;

public class RecordedEvent {
	
	/**
	 * Pattern.quote makes split treat the marker's regex characters, such as * and ?, as plain
	 * text.
	 */
	protected static String DELIMITER=Pattern.quote("%!#-?*");
	
	public RecordEventType eventType;
	public String keyName=null;
	public int eventExtraY=-1;
	public int modifiers=0;
	public int clickCount=1; 
	public int x=-1;
	public int y=-1;   
	public String button=null; 
	public int delta=-1;
	public CachedImage sourceInfo;
	public String label; 
	public Rectangle region;
	public long time=System.currentTimeMillis();
	public long eventTime = -1;
	public boolean enabled=false;
	public ScreenRecorderThread screenState=null;
	
	public DeviceType deviceModel;
	public boolean paused=false;
	public LinkedHashMap<String, String> properties=null;
	public String activityName = null;
	public Point position=null;
	public Point anchor=null;
	public long lastUpdate=0;  
	public boolean recording=false;
	public boolean ready=false;
	String hint=null;
	public long duration=-1;
	public DumpNode dumpTree;
	public int index=-1;
	public boolean complete;
	
	 /**
	  * Read once per instance when it is created; parseLine clamps the region corners against it.
	  */
	 Dimension screenSize =  Toolkit.getDefaultToolkit().getScreenSize();
	 public DumpSelector locator=null;
	
	public RecordedEvent(RecordEventType eType) {
		eventType = eType;
	}
	
	public RecordedEvent() {
	}

	@Override
	public String toString() {
		return toString("");
	}
	
	private static String separator = ","+","; 
	
	/**
	 * Writes the fields in a fixed order. A null button or label prints as null, and each of the
	 * four region values prints as -1 when region is null; notApplicableValue ends the line.
	 * Example: a KeyDown with keyName A and other fields at their defaults gives
	 * KeyDown,,A,,-1,,-1,,null,,null,,-1,,-1,,-1,,-1,,<time>,,-1,,false,, followed by the given
	 * value.
	 */
	public String toString(String notApplicableValue) {
		StringBuffer result = new StringBuffer();
		result.append(eventType.name());
		result.append(separator);
		result.append(keyName==null?"null":keyName);
		result.append(separator);
		result.append(Integer.toString(x));
		result.append(separator);
		result.append(Integer.toString(y));
		result.append(separator);
		result.append(button);
		result.append(separator);
		result.append(label);
		result.append(separator);
		result.append(region==null?-1:region.x);
		result.append(separator);
		result.append(region==null?-1:region.y);
		result.append(separator);
		result.append(region==null?-1:region.width);
		result.append(separator);
		result.append(region==null?-1:region.height);
		result.append(separator);
		result.append(time);
		result.append(separator);
		result.append(eventTime);
		result.append(separator);
		result.append(Boolean.toString(enabled));
		result.append(separator);
		result.append(notApplicableValue);
		return result.toString();
	}
	
	/**
	 * Expects the fields in the order type, type payload, eventTime, hex label, and the
	 * x1,y1,x2,y2 corners. Any exception, such as too few fields or a bad number, is logged and
	 * gives false, but fields set before the failure keep their new values. An unknown type is
	 * only printed, and the call still returns true with eventType null.
	 */
	public boolean parseLine(String line) {
		try {
			RecordEventType eType=null;
			String[] params=line.split(DELIMITER);
			if (params[0].equals("KeyDown")) {
				eType = (RecordEventType.KeyDown);
				keyName=params[1];
			}else if (params[0].equals("KeyUp")) {
				eType = (RecordEventType.KeyUp);
				keyName=params[1];
			}else if (params[0].equals("KeyPress")) {
				eType = (RecordEventType.KeyPress);
				keyName=params[1];
			}else if (params[0].equals("MouseMove")) {
				eType = (RecordEventType.MouseMoved);
				// MouseMove carries its point as x;y, e.g. 40;75.
				String[] xy=params[1].split("\\;");
				x=Integer.parseInt(xy[0]);
				y=Integer.parseInt(xy[1]);
			}else if (params[0].equals("MouseClick")) {
				eType = (RecordEventType.MouseClicked);
				button=params[1];
			}else if (params[0].equals("MouseUp")) {
				eType = (RecordEventType.MouseUp);
				button=params[1];
			}else if (params[0].equals("MouseDown")) {
				eType = (RecordEventType.MouseDown);
				button=params[1];
			}else if (params[0].equals("MouseDoubleClick")) {
				eType = (RecordEventType.MouseDoubleClick);
				button=params[1];
			}else if (params[0].equals("Wheel")) {
				eType = (RecordEventType.MouseWheel);
				delta=Integer.parseInt(params[1]);
			}else {
				System.out.println("Unknown event type "+params[0]);
			}
			eventType = eType;
			try {
				// The label arrives as hex of its UTF-8 bytes.
				label=new String(WindowsDevice.hexToBytes(params[3]),"utf8");
			} catch (UnsupportedEncodingException e) {
				ErrorLogger.getInstance().logError(e);
			}
			eventTime=Long.parseLong(params[2]);
			String[] rect=params[4].split("\\,");
			int x1, y1, x2, y2;
			x1 = Integer.parseInt(rect[0]);
			y1 = Integer.parseInt(rect[1]);
			x2 = Integer.parseInt(rect[2]);
			y2 = Integer.parseInt(rect[3]);
			// Corners are clamped into the screen and then turned into width and height. Example
			// on a 1920x1080 screen: -5,10,2000,50 gives x1 0 and x2 1919, so region is
			// (0,10,1919,40).
			if (x1 < 0) x1 = 0;
			if (y1 < 0) y1 = 0;
			if (x2 >= screenSize.getWidth()) x2 = (int)screenSize.getWidth() - 1;
			if (y2 >= screenSize.getHeight()) y2 = (int)screenSize.getHeight() - 1;
			region = new Rectangle(x1, y1, x2 - x1, y2 - y1);
			// A label of start menu, in any letter case, replaces the parsed region with the whole
			// screen.
			if ("start menu".equalsIgnoreCase(label)) {
				region = new Rectangle(screenSize);
			}
			return true;
		}catch (Exception e) {
			Log4jConfigurator.getLogger(this).warn("Failed to process line: "+line);
			ErrorLogger.getInstance().logError(e);
			return false;
		}
	}

}
