// Stand-in for the on-device UIAutomator agent that `uiautomator runtest` starts: its command
// socket (one JSON line {"command","params"} in, {"status","result"} out) and its screen socket
// (frames of int length + JSON header + image bytes, each acknowledged by the client; the header's data
// carries a monitoring sample of the device, StandInDevice.monitorSample); and the
// keyboard socket on device port 7365 ({"text"} in, {"result"} out).
package stubs.adb;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class DeviceAgents {
	private final StandInDevice device;
	private final List<Socket> open = new ArrayList<>();

	DeviceAgents(StandInDevice device) {
		this.device = device;
	}

	/** uiautomator runtest ... -e screenServerPort N -e commandServerPort M -e monitorServerPort K */
	String runtest(List<String> args) {
		// Only the -e options are read here: the jar and test class are ignored and no test runs,
		// so the call returns at once, unlike uiautomator runtest, which blocks while the test
		// runs.
		String id = "";
		for (int i = 0; i + 2 < args.size(); i++) {
			if (!"-e".equals(args.get(i)))
				continue;
			String key = args.get(i + 1);
			if (key.equals("id"))
				id = " " + args.get(i + 2);
			if (key.endsWith("ServerPort"))
				device.listening.put(Integer.parseInt(args.get(i + 2)), key.replace("ServerPort", ""));
		}
		device.processes.add("uiautomator");
		device.record("Auto", "UIExecutor started" + id);
		return "";
	}

	void stop() {
		device.listening.values().removeIf(k -> k.equals("screen") || k.equals("command") || k.equals("monitor"));
		synchronized (open) {
			for (Socket s : open)
				try {
					s.close();
				} catch (Exception ignored) {
				}
			open.clear();
		}
	}

	/** Serves a connection that a forward made to a device port; false when nothing listens there. */
	boolean connect(int devicePort, Socket socket) {
		String kind = device.listening.get(devicePort);
		if (kind == null)
			return false;
		synchronized (open) {
			open.add(socket);
		}
		Thread t = new Thread(() -> {
			try (Socket s = socket) {
				if ("command".equals(kind))
					commands(s);
				else if ("screen".equals(kind))
					screen(s);
				else if ("keyboard".equals(kind))
					keyboard(s);
				else
					s.getInputStream().transferTo(java.io.OutputStream.nullOutputStream());
			} catch (Exception ignored) {
			}
		}, "stand-in " + kind + " agent");
		t.setDaemon(true);
		t.start();
		return true;
	}

	private void commands(Socket s) throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
		Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
		String line;
		while ((line = in.readLine()) != null) {
			JSONObject cmd = new JSONObject(line);
			JSONArray params = cmd.optJSONArray("params");
			List<String> p = new ArrayList<>();
			for (int i = 0; params != null && i < params.length(); i++)
				p.add(params.get(i).toString().replaceFirst("^i:", ""));
			String name = cmd.getString("command");
			if ("method".equals(name) && !p.isEmpty())
				name = p.remove(0).replaceFirst("^method:", "");
			JSONObject reply = new JSONObject();
			String result = execute(name, p);
			reply.put("status", result != null);
			reply.put("result", result != null ? result : "Unknown command " + name);
			if (!"false".equals(cmd.optString("response"))) {
				out.write(reply.toString() + "\n");
				out.flush();
			}
			if ("exit".equals(name))
				break;
		}
	}

	private String execute(String name, List<String> p) {
		switch (name) {
		case "newDump":
			return device.dump();
		case "foregroundPackage":
			return device.foreground.split("/")[0];
		case "getDeviceTime":
			return String.valueOf(System.currentTimeMillis());
		case "runADBCommand":
			return device.shell(String.join(" ", p));
		case "injectText":
			device.lastText = p.isEmpty() ? "" : p.get(0);
			device.record("Auto", "text " + device.lastText);
			return "true";
		case "exit":
			device.record("Auto", "exit");
			return "true";
		case "operate":
			// SEND_TEXT class x y w h text (UTF-8 in hex): the text stands in the edit field
			if (p.size() > 6 && "SEND_TEXT".equals(p.get(0)))
				device.lastText = new String(java.util.HexFormat.of().parseHex(p.get(6)), StandardCharsets.UTF_8);
			device.record("Auto", name + " " + String.join(" ", p));
			return "true";
		case "click": case "performClick": case "doubleClick": case "longClick": case "swipe": case "swipe2":
		case "touchDown": case "touchUp": case "touchMove": case "performTwoPointerGesture":
		case "pressBack": case "pressHome": case "pressEnter": case "pressMenu": case "pressDelete": case "pressSearch":
		case "pressRecentApps": case "pressKeyCode": case "pressKeyNew": case "pressDPadUp": case "pressDPadDown":
		case "pressDPadLeft": case "pressDPadRight": case "wakeUp": case "unlock": case "openNotification":
		case "openQuickSettings": case "portrait": case "landscape": case "unfreezeRotation": case "waitForIdle":
		case "setTracedLogTags": case "screenQuality": case "screenDeltaDelay": case "windowSize": case "appBlock":
		case "startBatteryMonitor": case "stopBatteryMonitor":
			device.record("Auto", name + " " + String.join(" ", p));
			if ("pressHome".equals(name))
				device.foreground = "com.android.launcher/.Launcher";
			return "true";
		default:
			return null;
		}
	}

	private void keyboard(Socket s) throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
		Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
		String line;
		while ((line = in.readLine()) != null) {
			String text = new JSONObject(line).optString("text", null);
			if (text != null) {
				device.lastText = text;
				device.record("Keyboard", "text " + text);
			}
			out.write(new JSONObject().put("result", String.valueOf(text != null)).toString() + "\n");
			out.flush();
		}
	}

	/** Sends a full frame, then one more each time the client acknowledges the previous one. */
	private void screen(Socket s) throws Exception {
		DataOutputStream out = new DataOutputStream(s.getOutputStream());
		BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
		int index = 0;
		while (true) {
			byte[] image = device.screenPng();
			JSONObject slice = new JSONObject().put("x", 0).put("y", 0).put("width", device.width)
					.put("height", device.height).put("size", image.length);
			JSONObject draw = new JSONObject().put("reset", true).put("index", index++).put("width", device.width)
					.put("height", device.height).put("orientation", 0).put("rate", 1).put("quality", 100)
					.put("currentApp", device.foreground.split("/")[0]).put("activity", device.foreground)
					.put("resetInstraction", slice).put("instractions", new JSONArray()).put("data", new JSONObject(device.monitorSample()));
			byte[] header = draw.toString().getBytes(StandardCharsets.UTF_8);
			out.writeInt(header.length);
			out.write(header);
			out.write(image);
			out.flush();
			String ack;
			do {
				ack = in.readLine();
				if (ack == null)
					return;
			} while (!ack.contains("screen_accept"));
			Thread.sleep(500L);
		}
	}
}
