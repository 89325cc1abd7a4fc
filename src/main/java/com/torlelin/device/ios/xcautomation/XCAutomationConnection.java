/*
 * Drives an iOS device through a socket to a device-side test-automation agent: each gesture,
 * query or setting becomes a small JSON command, is sent through executeCommand and comes back as
 * the agent's result text. executeCommand checks that the connection is alive, serializes callers
 * with commandLock, counts failures per command name and turns agent errors into recovery or
 * operation exceptions. sendCommand runs the actual exchange on a TaskExecutor task and interprets
 * the JSON reply. Subclasses provide the socket, session setup and the close steps. init must run
 * before commands are accepted, and reinitConnection repeats it after a timeout. Frames on the
 * wire are a 4-byte little-endian length followed by the payload bytes.
 */
package com.torlelin.device.ios.xcautomation;

import com.torlelin.device.BaseDevice;
import com.torlelin.device.DeviceNeedsRecoveryException;
import com.torlelin.device.DeviceNeedsRecoveryException.DeviceRecoveryMethod;
import com.torlelin.device.dump.DumpOptions;
import com.torlelin.device.ios.IosDeviceManager;
import com.torlelin.device.ios.IosDeviceModel;
import com.torlelin.device.ios.usbmux.MuxConnection;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.LaunchFailedOnLockedDeviceException;
import com.torlelin.image.agent.OperationFailureException;
import com.torlelin.image.agent.commands.ArgumentMap;
import com.torlelin.image.agent.iphone.CodeSignatureException;
import com.torlelin.settings.ProductSettings;
import com.torlelin.utils.StringHelper;
import com.torlelin.utils.ThreadWaits;
import com.torlelin.utils.VersionUtils;
import com.torlelin.utils.concurrent.TaskExecutor;
import com.google.common.io.LittleEndianDataInputStream;
import com.google.common.io.LittleEndianDataOutputStream;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.awt.Dimension;
import java.awt.Point;
import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * Base for a connection to one device: it owns the agent socket, the liveness flag and the command
 * bookkeeping. It leaves session setup, automation start and both close variants to subclasses.
 */
public abstract class XCAutomationConnection implements IosDevice {
    protected final static Logger _log = Logger.getLogger(XCAutomationConnection.class);

    /**
     * Liveness flag read and written only under stateLock. While it is false, executeCommand drops
     * commands and returns null.
     */
    private boolean alive = false;
    /**
     * Read once, when the class loads, from the system property connect.to.palx, with false as the
     * default. When true, init skips the restart and initialize steps.
     */
    public final static boolean connectToPalx = Boolean.parseBoolean(System.getProperty("connect.to.palx", "false"));
    public static String runnerBundleId = "com.apple.test.PaltielX-Runner";

    protected final BaseDevice device;
	protected MuxConnection usbmuxClient;
    public String deviceId;

	/**
	 * Fair read/write lock over alive. reinitConnection holds the write side for the whole close
	 * and init, so isAlive callers wait until the reconnect finishes.
	 */
	protected ReadWriteLock stateLock = new ReentrantReadWriteLock(true);

	/**
	 * Extra milliseconds added to every command's own timeout to get the socket wait in
	 * sendCommand, and the SO timeout set on a newly opened socket.
	 */
	protected int socketTimeout = 20000;

	/**
	 * Last image quality, with -1 meaning none; reinitConnection acts on it only when it is above
	 * -1.
	 */
	protected int savedQuality = -1;
	protected Socket paltielSocket = null;

    protected String lastResult = null;
	/**
	 * Fair lock that lets only one command be in flight at a time; both executeCommand and init
	 * take it around sendCommand.
	 */
	protected Lock commandLock = new ReentrantLock(true);
	protected long lastCommandTime = System.currentTimeMillis();
	protected volatile boolean closed = false;
	/**
	 * Starts at 1, so the first command is numbered 2; the number only appears in the debug log.
	 */
	protected AtomicInteger commandCounter = new AtomicInteger(1);
    /**
     * Consecutive InternalException count per command name, guarded by synchronizing on the map
     * itself; a success resets the entry to 0.
     */
    protected final Map<String, Integer> failureCounts = new HashMap<>();

    protected String springboardBundle = "com.apple.springboard";
    private boolean escapeAttributes;
    /**
     * Dump settings: secondary ones come from setDumpParameters and win over the primary ones,
     * which dump reloads on every call.
     */
    DumpParameters primaryDumpSettings = new DumpParameters();
    DumpParameters secondaryDumpSettings = new DumpParameters();

    private static Properties bundleProperties;

    private String bundleId = null;

    protected String osVersion = null;
    /**
     * True when osVersion is older than 10.3; set in init and used by dump to choose the command.
     */
    boolean isLegacyIos = false;

    /**
     * Computed once in the constructor and never changed, so getScale is a plain read.
     */
    private final double deviceScale;
	/**
	 * Holds the monitor thread started at the end of init.
	 */
	protected AtomicReference<Thread> monitorThread = new AtomicReference<>();

	static {
        // Loaded once per class, shared by all connections; dump looks up a bundle id in it to
        // pick the node-based command.
        bundleProperties = DumpPropertiesStore.loadProperties();
    }

	public XCAutomationConnection(final BaseDevice device) {
		this.escapeAttributes = false;
	    this.device = device;
	    this.deviceId = device.getSerialNumber();
		this.osVersion = device.getPlatformId();
	    // The device's iOS model as a string feeds getScaleForDevice, and null is passed when the
	    // device reports no model.
	    deviceScale = getScaleForDevice(device.getIosDevice() == null ? null : device.getIosDevice().toString());
	}

	@Override
	public double getScale() {
		return deviceScale;
	}

	public void setBundleId(String bundleId) {
		this.bundleId = bundleId;
	}

	public String getBundleId() {
		return bundleId;
	}

	@Override
	public boolean isAlive() {
		stateLock.readLock().lock();
		try {
			return alive;
		} finally {
			stateLock.readLock().unlock();
		}
	}

	public void setAlive(boolean alive) {
		stateLock.writeLock().lock();
		try {
			this.alive = alive;
		} finally {
			stateLock.writeLock().unlock();
		}
	}

	@Override
	public String getVersion() {
		// Returns the agent's reply text, or null when the connection is not alive.
		return executeCommand("{\"command\":\"version\"}", 1000);
	}

	@Override
	public abstract void close();

	@Override
	public void tapAt(int x, int y, boolean decorated) {
		// Screen coordinates are mapped to device points before the command is built, and the log
		// still shows the original values.
		Point devPoint = toDevicePoint(x, y);
		_log.debug(String.format("iOS XCAutomation click (%d, %d)", x, y));
		executeCommand(String.format("{\"command\":\"tap\",\"point1\":{\"x\":%d,\"y\":%d}}", devPoint.x, devPoint.y), 1000);
	}

	@Override
	public void tapAtWithDelay(int x, int y, boolean decorated, int count, int downTime, int timeBetweenClicks) {
		Point p = toDevicePoint(x, y);
		// The wait grows with the clicks: 3 clicks with downTime 100 and timeBetweenClicks 200
		// give 1000 + 3 * 300 = 1900 ms.
		long tm = 1000 + count * (downTime + timeBetweenClicks);
		_log.debug(String.format("iOS XCAutomation genericMultiClick (%d, %d)", x, y));
		executeCommand(String.format("{\"command\":\"repeated_click\",\"point1\":{\"x\":%d,\"y\":%d},\"numOfClicks\":%d,\"downTime\":%d,\"timeBetweenClicks\":%d}", p.x, p.y, count, downTime, timeBetweenClicks), tm);
	}

	@Override
	public void type(String value) {
		_log.debug(String.format("iOS XCAutomation type (%s)", value));
		// The text is JSON-escaped so quotes and backslashes in the value cannot break the command
		// string.
		executeCommand(String.format("{\"command\":\"type\",\"string\":\"%s\"}", StringEscapeUtils.escapeJson(value)), 2000);
	}

	/**
	 * Recognizes only the exact device-orientation script. Agent orientation 1 maps to "3", 0 maps
	 * to "1", and any other script or reply gives "N/A".
	 */
	@Override
	public String runScript(String command) {
		String LANDSCAPE_RIGHT = "1";
		String LANDSCAPE_LEFT = "3";
		String script = "UIATarget.localTarget().deviceOrientation();";
		if (script.equals(command)) {
			String result = executeCommand("{\"command\":\"orientation\"}", 1000);
			if ("{\"orientation\":1}".equals(result) || "1".equals(result)) {
				return LANDSCAPE_LEFT;
			}
			if ("{\"orientation\":0}".equals(result) || "0".equals(result)) {
				return LANDSCAPE_RIGHT;
			}
		}
		return "N/A";
	}

	@Override
	public String dump(DumpOptions dumpOptions) {

		String tempCommand = "{\"command\":\"dump\"}";
		// Overwrites the shared bundleId field with the device model, which addIncludeTypeOption
		// reads later in the same call.
		bundleId = getDeviceModel();
		primaryDumpSettings.loadParameters();
		// Choice order: configured secondary settings, then configured primary settings, then the
		// default. In each case the escape_attributes form is used when the field or the product
		// setting asks for it.
		if (secondaryDumpSettings.isConfigured()) {
			if (!escapeAttributes && !"true".equalsIgnoreCase(ProductSettings.getInstance().getSetting("ios.non-instrumented.dump.escape.attributes"))) {
				tempCommand = "{\"command\":\"dump\"," + secondaryDumpSettings.toParameterString() + "}";
			} else {
				tempCommand = "{\"command\":\"dump\",\"escape_attributes\":\"true\"," + secondaryDumpSettings.toParameterString() + "}";
			}
		} else {
			if (primaryDumpSettings.isConfigured()) {
				if (!escapeAttributes && !"true".equalsIgnoreCase(ProductSettings.getInstance().getSetting("ios.non-instrumented.dump.escape.attributes"))) {
					tempCommand = "{\"command\":\"dump\"," + primaryDumpSettings.toParameterString() + "}";
				} else {
					tempCommand = "{\"command\":\"dump\",\"escape_attributes\":\"true\"," + primaryDumpSettings.toParameterString() + "}";
				}
			} else {//default
				// Default path: a bundle id whose property value names node-based dumping gets
				// dump_node_based on iOS 10.3 and later. Safari on older iOS gets the default dump
				// parameters. Any other case keeps the bare dump command.
				if (!escapeAttributes && !"true".equalsIgnoreCase(ProductSettings.getInstance().getSetting("ios.non-instrumented.dump.escape.attributes"))) {
					if (StringUtils.isNotEmpty(bundleId)) {
						String bundleIdVal = bundleProperties.getProperty(bundleId);

						if (bundleIdVal != null && bundleIdVal.equals("ios.non-instrumented.dump.node-based.bundle".toString())) {
							if ("com.apple.mobilesafari".equalsIgnoreCase(bundleId) && isLegacyIos) {
								tempCommand = "{\"command\":\"dump\"," + DumpParameters.defaultParametersString() + "}";
							} else if(!isLegacyIos) {
								//node based dump
								tempCommand = "{\"command\":\"dump_node_based\"}";
							}
						}
					}
				} else {
					tempCommand = "{\"command\":\"dump\",\"escape_attributes\":\"true\"}";
				}
			}
		}

		// Caller options are merged first, and the type-include flag is decided last, so it is not
		// overwritten by the options.
		String command = addIncludeTypeOption(addOptionsToCommand(dumpOptions, tempCommand), dumpOptions);

		try {
			return executeCommand(command, 30000);
		} catch (DeviceNeedsRecoveryException e) {
			_log.error("Failed to get dump from XCT (PaltielX)", e);
			throw e;
		} catch (InternalException e) {
			_log.error("Failed to get dump from XCT (PaltielX), retry.", e);
			return executeCommand(command, 30000);
		}
	}

	/**
	 * Copies every dump option into the command JSON, overwriting keys it already has. Keys listed
	 * by DumpParameters.getKeys are forced to int with getInt. If parsing or conversion fails, the
	 * command is returned as it came in.
	 */
	private String addOptionsToCommand(DumpOptions dumpOptions, String command) {
		try {
			JSONObject json = new JSONObject(command);

			JSONObject optionsJson = dumpOptions.getOptionAsJson();
			Iterator iterator = optionsJson.keys();

			while (iterator.hasNext()) {
				String key = (String) iterator.next();
				if (DumpParameters.getKeys().contains(key)) {
					json.put(key, optionsJson.getInt(key));
				} else {
					json.put(key, optionsJson.get(key));
				}
			}
			command = json.toString();
		} catch (Exception e) {
			_log.warn("Failed to add dump properties to command", e);
		}

		return command;
	}

	/**
	 * An explicit option wins. Otherwise Safari excludes the type, and any other bundle follows
	 * the xcelement.type.include setting, which defaults to true. Only the exclude case changes
	 * the command, adding the key with the string "false".
	 */
	private String addIncludeTypeOption(String command, DumpOptions dumpOptions) {
		boolean includeType;
		if (dumpOptions.isIncludeXCElementType() != null) {
			includeType = dumpOptions.isIncludeXCElementType();
		} else if ("com.apple.mobilesafari".equalsIgnoreCase(bundleId)) {
			includeType = false;
		} else {
			includeType = Boolean.parseBoolean(ProductSettings.getInstance().getSettingOrDefault("xcelement.type.include", "true"));
		}

		if (!includeType) {
			try {
				JSONObject json = new JSONObject(command);
				json.put("xcelement.type.include".toString(), "false");
				command = json.toString();
			} catch (Exception e) {
				_log.warn("Failed to add dump properties to command", e);
			}
		}

		return command;
	}

	@Override
	public void swipe(int startX, int startY, int endX, int endY, long tm, boolean decorated, int downTimeBeforeDrag) {
		// The duration is raised to at least 50 ms and later capped at 10000 ms. A zero-length
		// swipe is sent as a press only.
		if (tm < 50) {
			tm = 50;
		}
		if (startX == endX && startY == endY) {
			pressAt(startX, startY, tm);
			return;
		}

		Point p1 = toDevicePoint(startX, startY);
		Point p2 = toDevicePoint(endX, endY);

		// The cap applies after the zero-length check: tm 15000 becomes 10000. With
		// downTimeBeforeDrag 500 the command may then wait 10000 + 500 + 2000 = 12500 ms.
		tm = Math.min(tm, 10000);
		_log.debug(String.format("iOS XCAutomation swipe (%d, %d) -> (%d,%d) %d", startX, startY, endX, endY, tm));
		if (downTimeBeforeDrag > 0) {
			executeCommand(String.format("{\"command\":\"drag\",\"point1\":{\"x\":%d,\"y\":%d},\"point2\":{\"x\":%d,\"y\":%d},\"duration\":" + tm + ",\"down_time_before_drag\":" + downTimeBeforeDrag + "}", p1.x, p1.y,
				p2.x, p2.y), tm + downTimeBeforeDrag + 2000);
		} else {
			executeCommand(String.format("{\"command\":\"drag\",\"point1\":{\"x\":%d,\"y\":%d},\"point2\":{\"x\":%d,\"y\":%d},\"duration\":" + tm + "}", p1.x, p1.y,
				p2.x, p2.y), tm + 2000);
		}

	}

	@Override
	public void pressAt(int x, int y, long tm) {
		Point p = toDevicePoint(x, y);
		tm = Math.min(tm, 40000);
		_log.debug(String.format("iOS XCAutomation long click (%d, %d) %d millis", x, y, tm));
		long timeBeforeDrag = System.currentTimeMillis();
		executeCommand(String.format("{\"command\":\"drag\",\"point1\":{\"x\":%d,\"y\":%d},\"point2\":{\"x\":%d,\"y\":%d},\"duration\":" + tm + "}", p.x, p.y, p.x + 1, p.y + 1),
			tm + 2000);
		long timeAfterDrag = System.currentTimeMillis();
		// Makes the call last at least tm. If tm is 3000 and the drag returned after 1200 ms, the
		// method sleeps another 1800 ms.
		long timeToWait = tm - (timeAfterDrag - timeBeforeDrag);
		if (timeToWait > 0) {
			ThreadWaits.sleep(timeToWait);
		}

	}

	@Override
	public void setCaptureEnabled(boolean enabled) {
		// Sends orientation 0 when enabled is true and 1 otherwise, with a 2000 ms wait.
		int orientation = enabled ? 0 : 1;
		_log.debug("iOS XCAutomation change orientation " + orientation);
		executeCommand(String.format("{\"command\":\"orientation\",\"orientation\":%d}", orientation), 2000);
	}

	@Override
	public String dumpUi(boolean applicationOrientation) {
		if (applicationOrientation) {
			// The application_orientation key asks the agent for the app's orientation instead of
			// the plain one.
			return executeCommand("{\"command\":\"orientation\",\"application_orientation\":\"application_orientation\"}", 2000);
		} else {
			return executeCommand("{\"command\":\"orientation\"}", 2000);
		}
	}

	@Override
	public void pinch(Point c1, Point c2, Point p1, Point p2, long tm) {
		// The duration is raised to at least 1000 ms and, for the command, capped at 10000 ms. The
		// command waits that duration plus 2000 ms.
		if (tm < 1000) {
			tm = 1000;
		}
		if (c1.x == c2.x && c1.x == c2.y && p1.x == p2.x && p1.y == p2.y && c1.x == p1.x && c2.y == p2.y) {
			tapAt(c1.x, c1.y, true);
			return;
		}

		Point c1AsPoint = toDevicePoint(c1.x, c1.y);
		Point c2AsPoint = toDevicePoint(c2.x, c2.y);

		Point p1AsPoint = toDevicePoint(p1.x, p1.y);
		Point p2AsPoint = toDevicePoint(p2.x, p2.y);

		long duration = Math.min(tm, 10000);
		_log.debug(String.format("simulating pinch from (%d,%d)-->(%d,%d) and from (%d,%d)-->(%d,%d)", c1AsPoint.x,
			c1AsPoint.y, c2AsPoint.x, c2AsPoint.y, p1AsPoint.x, p1AsPoint.y,
			p2AsPoint.x, p2AsPoint.y));

		String commandText = "\"command\":\"pinch_command\"";
		String pinch_section_1 = String.format("\"pair1_key\":{\"point1\":{\"x\":%d,\"y\":%d},\"point2\":{\"x\":%d,\"y\":%d}}", c1AsPoint.x, c1AsPoint.y, c2AsPoint.x, c2AsPoint.y);
		String pinch_section_2 = String.format("\"pair2_key\":{\"point1\":{\"x\":%d,\"y\":%d},\"point2\":{\"x\":%d,\"y\":%d}}", p1AsPoint.x, p1AsPoint.y, p2AsPoint.x, p2AsPoint.y);
		String duration_section = String.format("\"duration\":%d", duration);

		// Builds one JSON object that holds both finger paths, under pair1_key and pair2_key, and
		// the duration.
		String out = String.format("{" + commandText + ","
			+ pinch_section_1 + ","
			+ pinch_section_2 + ","
			+ duration_section + "}");

		this.executeCommand(out, duration + 2000);
	}

	protected void setSavedQuality(int savedQuality) {
		this.savedQuality = savedQuality;
	}

	@Override
	public void sendInput(String locator, int ox, int oy, int sx, int sy, String wheel, String value, boolean useTargetValue, boolean async) {
		// With useTargetValue the value goes as a quoted targetValue string. Otherwise it is
		// parsed as an int, 0 if it cannot be parsed, and sent as target_index. The wheel text is
		// parsed the same way.
		executeCommand(String.format("{\"command\":\"picker_set_value\",\"x\":%d,\"y\":%d,\"width\":%d," +
			"\"height\":%d,\"wheel\":%d,\"class\":\"%s\"," + (useTargetValue ? "\"targetValue\":\"%s\"" :
			"\"target_index\":\"%d\"") + "}", ox, oy, sx, sy, StringHelper.toInt(wheel, 0), locator,
			useTargetValue ? value : StringHelper.toInt(value, 0)), 10000);
	}

	@Override
	public void moveWheel(String locator, int ox, int oy, int sx, int sy, String wheel, int steps, String direction) {
		// The direction gets a prefix, so "up" is sent as "direction_up"; steps is sent as a
		// quoted string.
		executeCommand(String.format("{\"command\":\"picker_move_by_steps\",\"x\":%d,\"y\":%d," +
			"\"width\":%d,\"height\":%d,\"wheel\":%d,\"class\":\"%s\"," +
			"\"steps\":\"%s\",\"direction\":\"direction_%s\"}", ox, oy, sx, sy, StringHelper.toInt(wheel, 0),
			locator, steps, direction), 10000);
	}

	@Override
	public String[] queryElements(String locator, int ox, int oy, int sx, int sy, int wheelIndex) {
		// Expects the returned text to be a JSON object with a "result" array. Any parse failure
		// is logged and null is returned.
		String response = executeCommand(String.format("{\"command\":\"picker_values\",\"x\":%d,\"y\":%d,\"width\":%d,\"height\":%d," +
		"\"wheel\":%d,\"class\":\"%s\"}", ox, oy, sx, sy, wheelIndex, locator), 5000);
		String[] wheelPossibleValues = null;
		try {
			JsonElement jsonElement = new JsonParser().parse(response).getAsJsonObject().get("result");
			wheelPossibleValues = new Gson().fromJson(jsonElement, String[].class);
		} catch (Exception e) {
			_log.warn("Failed to parse data picker values, with message: " + e.getMessage(), e);
		}
		return wheelPossibleValues;
	}

	@Override
	public void setQuality(int quality) {
		_log.info("will set image quality to: " + quality);
		// Each quality change is followed by resending the image scale factor from
		// readScaleFactor.
		executeCommand(String.format("{\"command\":\"set_image_quality\",\"image_quality\":%d}", quality), 2000);
		applyScaleFactor();
	}

	@Override
	public String getDeviceTime() {
		String result = executeCommand("{\"command\":\"get_device_time\"}", 2000);
		_log.debug(String.format("device time for device id: %s  is: %s", deviceId, result));
		return result;
	}

	@Override
	public void handleAllAlerts(final Map<String, Object> rules) {
		// A null or empty map sends the command without rules, so the agent's defaults apply.
		if (MapUtils.isNotEmpty(rules)) {
			String jsonString = new Gson().toJson(rules);
			_log.debug("will close all alerts with rules: " + rules);
			executeCommand(String.format("{\"command\":\"handle_alerts\",\"rules\":%s}", jsonString),
				TimeUnit.SECONDS.toMillis(10));
		} else {
			_log.debug("will close all alerts with default rules");
			executeCommand(String.format("{\"command\":\"handle_alerts\"}"),
				TimeUnit.SECONDS.toMillis(10));
		}
	}

	@Override
	public void setAlertsHandlingRules(final Map<String, Object> rules) {
		// Unlike handleAllAlerts, only null falls back to the default form; an empty map is sent
		// as "rules":{}.
		if (null != rules) {
			String jsonString = new Gson().toJson(rules);
			_log.debug("will close all alerts with rules: " + rules);
			executeCommand(String.format("{\"command\":\"set_alert_handling_rules\",\"rules\":%s}", jsonString),
					TimeUnit.SECONDS.toMillis(10));
		} else {
			_log.debug("will close all alerts with default rules");
			executeCommand(String.format("{\"command\":\"set_alert_handling_rules\"}"),
					TimeUnit.SECONDS.toMillis(10));
		}
	}

	/**
	 * Builds a fragment to splice into a JSON object: each entry becomes a leading comma, the
	 * quoted key and the Gson value. For example {"a":1} gives ,"a":1, and an empty map gives "".
	 */
	private String toExtraParams(Map<String, Object> extraParams) {
		String extraParamsAsJson = "";
		final Gson gson = new Gson();
		for (Map.Entry<String, Object> extraParam : extraParams.entrySet()) {
			extraParamsAsJson += ",\"" + extraParam.getKey() + "\":" + gson.toJson(extraParam.getValue());
		}
		return extraParamsAsJson;
	}

	@Override
	public void setImageRate(long rate) {
		// The rate is ignored only when it is 0 or at least 30000 and the device also restricts
		// image rates. For example, 30000 on a restricted device is dropped, while the same rate
		// elsewhere is sent.
		if (!(rate != 0 && 30000 > rate) && com.torlelin.device.ios.support.ImageRateSupport.restrictsImageRate(device)) {
			_log.warn("Ignoring setImageRate with rate of " + rate + " - value might cause socket timeouts.");
			return;
		}
		_log.info("will set image rate to: " + rate);
		executeCommand(String.format("{\"command\":\"set_image_rate\",\"image_rate_key\":%d}",
			rate), 2000);
	}

	private void clickDeviceButton(DeviceButton deviceButton, Long duration) {
		if (duration != null) {
			_log.debug("will click " + deviceButton + " for duration: " + duration);
			// The wait treats duration as seconds: a duration of 2 gives 2 * 1000 + 3000 = 5000
			// ms.
			executeCommand(String.format("{\"command\":\"device_event\",\"button\":\"%s\",\"duration\":%d}",
				deviceButton.toString(), duration), duration * 1000 + 3000);
		} else {
			_log.debug("will click " + deviceButton);
			executeCommand(String.format("{\"command\":\"device_event\",\"button\":\"%s\"}",
				deviceButton.toString()), 3000);
		}
	}

	@Override
	public void pressVolume(boolean volumeUp) {
		if (volumeUp) {
			clickDeviceButton(DeviceButton.UP, null);
		} else {
			clickDeviceButton(DeviceButton.DOWN, null);
		}
	}

	@Override
	public void clickVolume() {
		_log.debug("will click power");
		// Sends the "power" button event with a 3000 ms wait.
		executeCommand(String.format("{\"command\":\"device_event\",\"button\":\"%s\"}",
			"power"), 3000);
	}

	@Override
	public Dimension getScreenSize() {
		// Expects a JSON object with integer width and height. Any command or parse failure ends
		// in null rather than an exception.
		try {
			final String screenSize = executeCommand("{\"command\":\"get_screen_size\"}",
				1000);
			JsonParser pars = new JsonParser();
			JsonObject json = pars.parse(screenSize).getAsJsonObject();
			int width = json.get("width").getAsInt();
			int height = json.get("height").getAsInt();
			return new Dimension(width, height);
		} catch (Exception ex) {
			_log.error("Failed to get screen size from PaltielX - invalid dimensions.");
			return null;
		}
	}

	/**
	 * Returns true once the command returns; this includes a null result when the connection is
	 * not alive. Recovery exceptions pass through unchanged. Known open-application error codes 3,
	 * 4 and 7 become a code-signature error, a not-installed user error and a locked-device error.
	 * Any other failure returns false when notAllowReboot is set and is rethrown otherwise.
	 */
	public boolean launchApplication(String bundleId, long timeout, Map<String, Object> extraParams, boolean killIfRunning, boolean notAllowReboot) {
		_log.info("Will launch application with bundle ID: " + bundleId);

		try {
			String additionalFields = toExtraParams(extraParams);
			if (killIfRunning) {
				// The extra parameters are appended inside the object, and the command waits 2000
				// ms beyond the launch timeout.
				executeCommand(String.format("{\"command\":\"kill_and_launch\",\"bundleID\":\"%s\",\"timeout\":%d" +
					"%s}", bundleId, timeout, additionalFields), timeout + 2000);
			} else {
				executeCommand(String.format("{\"command\":\"launch\",\"bundleID\":\"%s\",\"timeout\":%d" +
					"%s}", bundleId, timeout, additionalFields), timeout + 2000);
			}
			return true;
		} catch (DeviceNeedsRecoveryException dnrEx) {
			throw dnrEx;
		} catch (Exception ex) {
			if (ex.getMessage() != null && ex.getMessage().contains("Error Domain=FBSOpenApplicationErrorDomain Code=3")) {
				throw new CodeSignatureException(bundleId);
			} else if (ex.getMessage() != null && ex.getMessage().contains("Error Domain=FBSOpenApplicationErrorDomain Code=4")) {
				throw new InternalException(null, "The application: " + bundleId + " is not installed on the device", InternalException.USER_INPUT_ERROR);
			} else if (ex.getMessage() != null && ex.getMessage().contains("Error Domain=FBSOpenApplicationErrorDomain Code=7")) {
				throw new LaunchFailedOnLockedDeviceException();
			} else {
				if (notAllowReboot) {
					return false;
				}
			}

			throw ex;
		}
	}

	@Override
	public void launchApp(String bundleId, long timeout, ArgumentMap extraParams) {
		boolean killIfRunning = extraParams.getBoolean("relaunch");
		int trialNum = 1;
		while (trialNum >= 0) {
			if (launchApplication(bundleId, timeout, extraParams.toMap(), killIfRunning, trialNum > 0)) {
				break;
			}

			trialNum--;
		}

	}

    private void applyScaleFactor() {
        int scale_factor = readScaleFactor();
        setImageScaleFactor(scale_factor);
    }

	/**
	 * Only remote devices read the setting, and only 1, 2 or 4 are accepted. "2" gives 2, while
	 * "3", "abc" or a missing setting give 1, and a local device always gets 1.
	 */
	private int readScaleFactor() {
		int scale_factor = 1;
		if (device.isRemote()) {
			String scale_factorStr = ProductSettings.getInstance().getSetting("ios.paltielx.screenshoter.scale.factor");
			//check settings - if not exists return 1
			if (scale_factorStr != null && !scale_factorStr.isEmpty()) {
				//check this string is an int and value is [1, 2, 4] - or return 1.
				try {
					int scaleFactorInt = Integer.parseInt(scale_factorStr);

					if (scaleFactorInt == 1 || scaleFactorInt == 2 || scaleFactorInt == 4) {
						scale_factor = scaleFactorInt;
						_log.debug("Set scale factor : will use scale factor of : " + scale_factor);
					} else {
						_log.warn("Got scale factor of : " + scaleFactorInt + " but scale factor can only be 1 / 2 / 4 will use scale factor of : " + scale_factor);
					}

				} catch (NumberFormatException e) {
					_log.warn("Got scale factor of : " + scale_factorStr + " , but scale factor can only be Integer value(1 / 2 / 4), will use scale factor of : " + scale_factor);
				}
			} else {
				_log.debug("Set scale factor : will use scale factor of : " + scale_factor);
			}
		}
		return scale_factor;
	}

    public void setImageScaleFactor(int scale_factor) {
        _log.info("will set image scale factor to: " + scale_factor);
        executeCommand(String.format("{\"command\":\"set_image_scale_factor\",\"image_scale_factor_key\":%d}",
            scale_factor), 2000);
    }

	/**
	 * Runs one exchange on a TaskExecutor task and waits the command timeout plus socketTimeout;
	 * 1000 ms becomes 21000 ms. The method is synchronized and is also called with commandLock
	 * held. It returns lastResult.
	 */
	protected synchronized String sendCommand(long timeout, String command, int counter)
			throws ExecutionException, InterruptedException, TimeoutException {
		try {
			long socketTimeout = timeout + this.socketTimeout;
			CommandCallable callable = new CommandCallable(this, command, socketTimeout, timeout);
			_log.debug("Sending command :" + counter);
			Future result = TaskExecutor.instance().submit("UIAutomationCommand", callable);
			// Cleared before waiting, so a failed exchange cannot leave the previous command's
			// result behind.
			lastResult = null;
			String response = (String) result.get(socketTimeout, TimeUnit.MILLISECONDS);

			// Only replies that start with "{" are parsed. Any other reply, including null, is
			// returned as it is.
			if (response != null && response.startsWith("{")) {
				try {
					JsonObject isTrueOrErrorJsonResult = new JsonParser().parse(response).getAsJsonObject();
					JsonPrimitive resultString = isTrueOrErrorJsonResult.getAsJsonPrimitive("result");
					// result_dict takes precedence over result; otherwise the raw response is kept
					JsonElement resultDict = isTrueOrErrorJsonResult.get("result_dict");
					if (resultDict != null) {
						lastResult = resultDict.toString();
					} else {
						lastResult = resultString != null ? resultString.getAsString() : response;
					}

					// The status is checked after lastResult is set, so lastResult holds the
					// result of this reply when checkStatus throws.
					checkStatus(response, isTrueOrErrorJsonResult);

					JsonPrimitive launchCounterObject = isTrueOrErrorJsonResult.getAsJsonPrimitive("launchCounter");
					if ((null != launchCounterObject) && (launchCounterObject.isNumber())) {
						_log.debug(deviceId + ": PaltielX last launch counter = " + launchCounterObject);
						// A launch counter at or above getMaxLaunchCounter triggers recovery. For
						// a local device, an automation restart is requested from the device
						// manager first, and the exception carries lastResult.
						if (launchCounterObject.getAsInt() >= getMaxLaunchCounter()) {
							if (!device.isRemote()) {
								IosDeviceManager.forDevice(deviceId).requestAutomationRestart();
							}
							throw new DeviceNeedsRecoveryException(DeviceRecoveryMethod.RestartAutomation, "Too many successive launch operations.", lastResult);
						}
					}
				} catch (DeviceNeedsRecoveryException e) {
					_log.trace(e.getMessage(), e);
					throw e;
				} catch (InternalException e) {
					throw e;
				} catch (Exception e) {
					_log.error(e.getMessage(), e);
					throw new ExecutionException(e);
				}
			} else {
				lastResult = response;
			}
			return lastResult;
		} catch (Throwable t) {
			// sneakyThrow rethrows the original throwable unwrapped, so the declared checked
			// exceptions and unchecked ones reach the caller as they are.
			throw sneakyThrow(t);
		}
	}

	/**
	 * Acts only when status is a JSON string other than "true", ignoring case; a missing or
	 * non-string status passes. An error field wins over a warn field. For example,
	 * {"status":"false","warn":"x"} throws OperationFailureException with "x".
	 */
	private void checkStatus(String response, JsonObject isTrueOrErrorJsonResult) {
		JsonPrimitive booleanResult = isTrueOrErrorJsonResult.getAsJsonPrimitive("status");
		if (booleanResult != null && booleanResult.isString() && !booleanResult.getAsString().equalsIgnoreCase("true")) {
			JsonPrimitive errorMsg = isTrueOrErrorJsonResult.getAsJsonPrimitive("error");
			JsonPrimitive warnMsg = isTrueOrErrorJsonResult.getAsJsonPrimitive("warn");
			if (null != errorMsg) {
				_log.error("Got error on connection:" + response);
				throw new InternalException(null, errorMsg.getAsString(), InternalException.OPERATION_FAILURE);
			} else if (null != warnMsg) {
				_log.warn("Got warning on operation:" + response);
				throw new OperationFailureException(null, warnMsg.getAsString());
			} else {
				_log.warn("Got error on operation - status was false, but severity is unknown. " +
					"Result was: " + response);
				throw new InternalException(null, "Operation failed.", InternalException.OPERATION_FAILURE);
			}
		}
	}

	/**
	 * Launch-counter limit checked in sendCommand; subclasses may override it.
	 */
	public int getMaxLaunchCounter() {
		return 64;
	}

	protected String executeCommand(String command, long timeout) {
		String commandName;
		try {
			// The command name is the key for failure counting. Text that is not JSON with a
			// command field uses the whole text as its key.
			commandName = new JsonParser().parse(command).getAsJsonObject().get("command").getAsString();
		} catch (Exception ex) {
			_log.error("Command does not look like expected command JSON", ex);
			commandName = command;
		}
		final String commandNameShorthand = commandName;
		if (!isAlive()) {
            _log.warn("XCAutomation command will be ignored - no connection to PaltielX.");
            return null;
        }
        String result = null;
		int i = 1;
		// At most two attempts, and only a TimeoutException leads to the second. Success,
		// execution errors and interrupts leave the loop with break, and every other error throws.
		while (i <= 2) {
			try {
				commandLock.lock();
				int counter = commandCounter.incrementAndGet();
				_log.info("send command: " + command);
				result = sendCommand(timeout, command, counter);
				resetFailureCount(commandNameShorthand);
				_log.info("result: " + result);
				break;
			} catch (OperationFailureException e) {
				_log.debug(e);
				throw e;
            } catch (DeviceNeedsRecoveryException dnre) {
                // A recovery exception that carries a suppressed result is turned into a normal
                // return of that result.
                if (dnre.suppressedResult != null) {
                    _log.warn("Suppressing suggestion to restart automation process for device " + deviceId + ".");
                    _log.trace("DeviceNeedsRecoveryException", dnre);
                    return dnre.suppressedResult;
                } else {
                    throw dnre;
                }
            } catch (InternalException ex) {
				_log.error("XCAutomation command: " + command + " failed!", ex);
				int failCount = incrementFailureCount(commandNameShorthand);
				final int MAX_FAILURES_BEFORE_CLOSE = 1;
				// The second consecutive InternalException for the same command name forcibly
				// closes the connection before the message checks below.
				if (failCount > 1) {
					_log.error("Closing connection to XCAutomation for " + deviceId + " after "
							+ MAX_FAILURES_BEFORE_CLOSE + "" + 1 + " sequential failures in " + commandNameShorthand, ex);

					closeForcibly();
				}
				// These two agent messages force a close and turn into a recovery exception that
				// reports the automation as restarted. Any other message is rethrown as it is.
				if (ex.getMessage().contains("Code=14") && ex.getMessage().contains("Timed out waiting for key event to complete")) {
					closeForcibly();
					throw new DeviceNeedsRecoveryException(DeviceRecoveryMethod.AutomationRestarted, "Timed out waiting for key event to complete." +
							" This indicates testmanager connection is probably unstable and should be restarted." +
							" It is recommended to release used devices occasionally during long tests.");
				} else if (ex.getMessage().contains("setShouldHaltWhenReceivesControl(YES)")) {
					closeForcibly();
					throw new DeviceNeedsRecoveryException(DeviceRecoveryMethod.AutomationRestarted, "Operation failed with unexpected reason." +
							" See stack trace in log for more information (Search for 'setShouldHaltWhenReceivesControl')." +
							" If this issue persists, the connection should be restarted.");
				} else {
					throw ex;
				}
			} catch (ExecutionException e) {
				_log.error("Closing connection to XCAutomation for " + deviceId + ", " + e.getMessage(), e);
				// The connection is closed and the loop ends, so the caller receives null rather
				// than an exception.
				close();
				break;
			} catch (InterruptedException e) {
				_log.error(deviceId + " XCAutomation " + e.getMessage(), e);
				break;
			} catch (TimeoutException e) {
				// A timeout rebuilds the connection under the state write lock. A failed rebuild
				// becomes an InternalException, and a connection still marked closed ends with a
				// RuntimeException. Otherwise the same command is sent once more, and a second
				// timeout leaves result null.
				_log.error(deviceId + " XCAutomation " + e.getMessage() + " will ping device side.", e);

				try {
					reinitConnection();
				} catch (Throwable th) {
					throw new InternalException(th, "Failed to re initialize XCAutomation after timeout.", InternalException.INTERNAL_ERROR);
				}

				if (closed) {
					throw new RuntimeException("Command timed out");
				}
				i++;
			} finally {
				// Released on every path, including throws and returns from the catch blocks
				// above.
				commandLock.unlock();
			}
		}

        // Updated only when the loop ends by break; paths that throw or return early leave it
        // unchanged.
        lastCommandTime = System.currentTimeMillis();
        return result;
    }

	private void resetFailureCount(String commandName) {
		synchronized (failureCounts) {
			failureCounts.put(commandName, 0);
		}
	}

	/**
	 * Starts a name at 1 and adds 1 per call, so the second failure in a row returns 2. If
	 * counting fails, 1 is returned so no close is triggered.
	 */
	private int incrementFailureCount(String commandName) {
		try {
			synchronized (failureCounts) {
				if (!failureCounts.containsKey(commandName)) {
					failureCounts.put(commandName, 1);
					return failureCounts.get(commandName);
				}
				failureCounts.put(commandName, failureCounts.get(commandName) + 1);
				return failureCounts.get(commandName);
			}
		} catch (Exception ex) {
			_log.warn("Didn't increment failure counter", ex);
			return 1;
		}
	}

    /**
     * Takes the state write lock for the whole rebuild, so isAlive blocks until init finishes. The
     * flag closed is reset to false only after init returns.
     */
    protected void reinitConnection() {
        stateLock.writeLock().lock();
        try {
            _log.info("Reinit of PaltielX connection to " + deviceId);
            close();
            init();
            closed = false;
            if (savedQuality > -1) {
                setSavedQuality(savedQuality);
            }
        } finally {
            stateLock.writeLock().unlock();
        }
    }

	protected abstract void configureSession();

	protected abstract String getClassName();

    /**
     * Order: OS check, session setup, agent start, then a pid command and the monitor thread. With
     * connectToPalx the connection is marked alive at once. Otherwise the agent is restarted,
     * started and initialized, and a recovery request for an automation restart ends in a forced
     * close and a restart.
     */
    protected void init()  {
        isLegacyIos = VersionUtils.isOlderThan(osVersion, "10.3");
        configureSession();
        if (connectToPalx) {
	        startAutomation();
	        setAlive(true);
        } else {
	        restartPaltiel();
	        startAutomation();
	        try {
		        initialize();
	        } catch (DeviceNeedsRecoveryException dnrEx) {
		        if (dnrEx.suggestedRecoveryMethod == DeviceRecoveryMethod.RestartAutomation) {
			        closeForcibly();
			        restartPaltiel();
		        } else {
		        	throw dnrEx;
		        }
	        }
        }
	    try {
		    commandLock.lock();
		    // Sent with sendCommand directly, bypassing the alive check and retries. Any failure
		    // closes the connection and is rethrown unwrapped.
		    sendCommand(1000, "{\"command\":\"pid\"}", commandCounter.incrementAndGet());
	    } catch (Throwable th) {
		    close();
		    throw sneakyThrow(th);
	    } finally {
		    commandLock.unlock();
	    }

	    // Any earlier monitor thread reference is simply replaced by the new thread, which is then
	    // started.
	    monitorThread.getAndSet(new DeviceMonitorThread(this, "XCDeviceMonitor " + getClassName() + ": " + deviceId));
        monitorThread.get().start();
    }

	protected abstract void closeForcibly();

	/** Waits until the device is stable; only a remote device has something to wait for. */
	public void checkDeviceStable() {
	}

	/** Makes sure the connection to the XCTest agent stands; returns the runner's bundle id when it restarted it. */
	public String ensureXcConnection() {
		return null;
	}

	/** Closes the agent socket; the simulator keeps none. */
	public void closeSocket() {
		// An IOException on close is only logged; the field keeps the socket object.
		try {
			if (paltielSocket != null) {
				paltielSocket.close();
			}
		} catch (IOException e) {
			_log.debug("Closing the agent socket of " + deviceId, e);
		}
	}

	protected abstract void startAutomation();

	@Override
	public void performGesture(String op, int timeout) {
		_log.debug("Perform gesture - convert points for UiAutomation.");
		long startTime = System.currentTimeMillis();
        try {
            executeCommand(op, timeout);
        } catch (InternalException ex) {
            if (null != ex.getMessage()) {
                // The "device busy" error code is mapped to a device-interaction error with a
                // fixed message; every other InternalException is rethrown unchanged. The timing
                // is logged only on success.
                if (ex.getMessage().contains("Error Domain=XCTestManagerErrorDomain Code=8")) {
                    _log.error(ex);
                    throw new InternalException(null, "Error - device is busy with a previous operation.", InternalException.DEVICE_INTERACTION);
                } else if ("touch-move without touch-down".equals(ex.getMessage())) {
                    throw ex;
                }
            }
            throw ex;
        }
		long endTime = System.currentTimeMillis();
		_log.debug("iOS XCAutomation - perform gesture took " + String.valueOf(endTime - startTime) + "ms.");
	}

	@Override
	public void resetDevice() {
		// Sends the home command with a 1000 ms wait.
		executeCommand("{\"command\":\"home\"}", 1000);
	}

	@Override
	public void lockDevice() {
		// Sends the double_home command.
		executeCommand("{\"command\":\"double_home\"}", 1000);
	}

	@Override
    public String getServerVersion() {
        // Sends the local_ip command and returns its reply text.
        return executeCommand("{\"command\":\"local_ip\"}", 1000);
    }

	@Override
	public String getDeviceName() {
		// Sends get_lock_status and returns its reply text.
		return executeCommand("{\"command\":\"get_lock_status\"}", 1000);
	}

	protected void openConnection() {
        try {
            paltielSocket = createSocket();
            // New sockets get socketTimeout, 20000 ms, as their read timeout. A failure to connect
            // closes the connection instead of throwing.
            paltielSocket.setSoTimeout(socketTimeout);
            _log.info("created Paltiel connection");
        } catch (Exception e) {
            _log.warn("Could not create permanent connection to PaltielX on " + deviceId, e);
            _log.error("Closing connection to PaltielX on " + deviceId, e);
            close();
        }
    }

	/**
	 * Subclasses may override this; here the socket comes from the usbmux client.
	 */
	protected Socket createSocket() throws IOException {
		return usbmuxClient.getSocket();
	}

	/**
	 * Loops until all 4 bytes arrive, because one read may return fewer. For example, bytes 10 00
	 * 00 00 give a length of 16. Returns -1 when there is no open socket, and throws EOFException
	 * if the stream ends early.
	 */
	protected int readFrameLength() throws IOException {
		if (paltielSocket != null && !paltielSocket.isClosed()) {
			byte[] buff = new byte[4];
			int i = 0;
			while (i < 4) {
				int read = paltielSocket.getInputStream().read(buff, i, 4 - i);
				if (read < 0) {
					throw new EOFException("Connection closed while reading frame length");
				}
				i += read;
			}
			final ByteBuffer bb = ByteBuffer.wrap(buff);
			bb.order( ByteOrder.LITTLE_ENDIAN );
			return bb.getInt();
		}
		return -1;
	}

	/**
	 * Reads one frame using at most an 8192-byte buffer. A 20000-byte frame arrives as 8192, 8192
	 * and 3616 bytes. The socket timeout is set to readTimeout for the body and restored after.
	 * The bytes are decoded with the platform default charset, and "" is returned when no socket
	 * is open.
	 */
	protected String readResponse(int readTimeout) {
		try {
			if (paltielSocket != null && !paltielSocket.isClosed()) {
				int responseSize = readFrameLength();
				if (responseSize < 0) {
					throw new IOException("Invalid frame length: " + responseSize);
				}
				final byte[] chunk = new byte[Math.min(responseSize, 8192)];
				final ByteArrayOutputStream buff = new ByteArrayOutputStream(chunk.length);
				int soTimeout = paltielSocket.getSoTimeout();
				paltielSocket.setSoTimeout(readTimeout);
				final LittleEndianDataInputStream eis = new LittleEndianDataInputStream(paltielSocket.getInputStream());
				int remaining = responseSize;
				while (remaining > 0) {
					int len = Math.min(remaining, chunk.length);
					eis.readFully(chunk, 0, len);
					buff.write(chunk, 0, len);
					remaining -= len;
				}
				paltielSocket.setSoTimeout(soTimeout);
				return new String(buff.toByteArray());
			}
			return "";
		} catch (Throwable th) {
			throw sneakyThrow(th);
		}
	}

	/**
	 * Writes the length prefix and the payload in a single write. "{}" becomes a length of 2 and 6
	 * bytes in all. The text is encoded with the platform default charset, and nothing is written
	 * when the socket is missing or closed.
	 */
	protected void writeCommand(String command) {
		try {
			if (paltielSocket != null && !paltielSocket.isClosed()) {
				final byte[] bytes = command.getBytes();
				ByteArrayOutputStream eos = new ByteArrayOutputStream(bytes.length + 4);
				final DataOutput df = new LittleEndianDataOutputStream(eos);
				df.writeInt(bytes.length);
				df.write(bytes);
				paltielSocket.getOutputStream().write(eos.toByteArray());
			}
		} catch (Throwable th) {
			throw sneakyThrow(th);
		}
	}

	/**
	 * When true, dump always sends escape_attributes, whatever the product setting says.
	 */
	public void setEscapeAttributes(boolean escape) {
		this.escapeAttributes = escape;
	}

    @Override
    public void setDumpParameters(String parameters) {
        secondaryDumpSettings.setParameters(parameters);
    }

	/**
	 * Because of erasure, the cast does nothing at run time, so the original throwable, checked or
	 * not, leaves the method unwrapped. The RuntimeException return type only lets callers write
	 * throw sneakyThrow(t); the method never returns.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
