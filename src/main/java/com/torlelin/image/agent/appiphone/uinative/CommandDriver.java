package com.torlelin.image.agent.appiphone.uinative;

import com.torlelin.device.BaseDevice;
import com.torlelin.device.ios.UsbmuxTransformer;
import com.torlelin.device.ios.usbmux.Port;
import com.torlelin.image.agent.iphone.iosbridge.IosDevice;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

/**
 * Commands to the UI query server inside an instrumented app (port 37265, through the usbmux tunnel
 * for "usb" devices, else plain HTTP to the host). Each command is a MapCommand posted to /map: a
 * UIQuery selector, the method called on every view it matches and its arguments. The answer is
 * JSON: "outcome" ("SUCCESS" or a failure with "reason") and "results", one per matched view; the
 * index picks among them. A touch or a typed text narrows the query with "index:" to the view it is for.
 */
public class CommandDriver {
	/** The server's version; unknown counts as the newest. */
	public int versionCode = Integer.MAX_VALUE;

	private final HttpCommandClient client;
	private final String url;

	public CommandDriver(UsbmuxTransformer trans, String host, IosDevice device, int sessionId, boolean refreshOnLocate, String appBundle) {
		Port port = trans == null ? Port.OLD_UI : trans.transform(Port.OLD_UI);
		boolean usb = "usb".equals(host);
		client = UsbHttpClient.createUsbClient(device, port, host);
		url = "http://" + (usb ? "localhost" : host + ":" + port.getPort()) + "/map";
	}

	public int getVersion() {
		return versionCode;
	}

	/** The results of calling method (with the arguments) on every view the query matches. */
	JsonArray map(String query, String method, Object... arguments) {
		MapCommand command = new MapCommand();
		command.query = query;
		command.selector_engine = "uiquery";
		command.operation.method_name = method;
		command.operation.arguments = arguments;
		String answer = client.sendFormRequest(url, new Gson().toJson(command));
		JsonObject reply = new JsonParser().parse(answer).getAsJsonObject();
		if (!"SUCCESS".equals(reply.get("outcome").getAsString())) {
			JsonElement reason = reply.get("reason");
			throw new RuntimeException("Command " + method + " on " + query + " failed: " + (reason == null ? "" : reason.getAsString()));
		}
		return reply.getAsJsonArray("results");
	}

	/** The result for the index-th matched view, as text; null when the view gave none. */
	public String runCommand(String query, int index, String method) {
		JsonArray results = map(query, method);
		if (index < 0 || index >= results.size()) {
			throw new ElementNotFoundException("No element " + query + " at index " + index);
		}
		JsonElement result = results.get(index);
		return result.isJsonNull() ? null : result.isJsonPrimitive() ? result.getAsString() : result.toString();
	}

	public String readAttribute(String query, int index, String attribute) {
		return runCommand(query, index, attribute);
	}

	/** The index of the element among the query's matches; it must exist. */
	public int resolveIndex(String query, int index) {
		if (index >= map(query, "accessibilityFrame").size()) {
			throw new ElementNotFoundException("No element " + query + " at index " + index);
		}
		return index;
	}

	public void clickElement(String query, int index) {
		runCommand(query + " index:" + index, 0, "touch");
	}

	public void typeText(String query, int index, String text) {
		JsonArray results = map(query + " index:" + index, "setText:", text);
		if (results.size() == 0) {
			throw new ElementNotFoundException("No element " + query + " at index " + index);
		}
	}

	public void selectPickerRow(String picker, String query, int component, int row) {
		map(query == null ? "pickerView" : query, "selectRow:inComponent:animated:", row, component, false);
	}

	/** Where the index-th match is on the screen (its frame in points times scale). */
	public ElementHit hitElement(String query, double scale, int index) {
		List<ElementHit> hits = findHits(query, scale);
		if (index < 0 || index >= hits.size()) {
			throw new ElementNotFoundException("No element " + query + " at index " + index);
		}
		return hits.get(index);
	}

	/** Every view of the class, with its frame (in points) and its index among the matches. */
	public List<ElementHit> findHits(String viewClass) {
		return findHits("view:'" + viewClass + "'", 1);
	}

	private List<ElementHit> findHits(String query, double scale) {
		List<ElementHit> hits = new ArrayList<>();
		JsonArray frames = map(query, "accessibilityFrame");
		for (int i = 0; i < frames.size(); i++) {
			JsonObject frame = frames.get(i).getAsJsonObject();
			JsonObject origin = frame.getAsJsonObject("origin");
			JsonObject size = frame.getAsJsonObject("size");
			ElementHit hit = new ElementHit();
			hit.rec = new Rectangle((int) (origin.get("x").getAsDouble() * scale), (int) (origin.get("y").getAsDouble() * scale),
					(int) (size.get("width").getAsDouble() * scale), (int) (size.get("height").getAsDouble() * scale));
			hit.depth = i;
			hits.add(hit);
		}
		return hits;
	}

	/** Screen pixels per point: the screen's width over the app window's; the given scale when unknown. */
	public double computeScale(double scale, int screenWidth, int screenHeight, BaseDevice device) {
		List<ElementHit> windows = findHits("view:'UIWindow'", 1);
		if (windows.isEmpty() || windows.get(0).rec.width <= 0) {
			return scale;
		}
		Rectangle window = windows.get(0).rec;
		int pixels = window.width > window.height == screenWidth > screenHeight ? screenWidth : screenHeight;
		return (double) pixels / window.width;
	}
}
