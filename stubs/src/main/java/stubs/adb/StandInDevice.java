// Stand-in for an Android device behind the adb server: a plain screen, a small UI tree, installed
// packages, files, a device log and the shell commands the program runs. What it is told (taps,
// keys, text, installs, launches) is recorded and read back through logcat, ps, pm and the dump.
package stubs.adb;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class StandInDevice {
	public final String serial;
	volatile String state = "device";
	final int width;
	final int height;
	final Map<String, String> props = new LinkedHashMap<>();
	final Set<String> packages = Collections.synchronizedSet(new LinkedHashSet<>());
	final Map<String, byte[]> files = new ConcurrentHashMap<>();
	final List<String> log = Collections.synchronizedList(new ArrayList<>());
	/** When each log line was recorded (same index as in log). */
	final List<Long> logTimes = new ArrayList<>();
	final Set<String> processes = Collections.synchronizedSet(new LinkedHashSet<>());
	/** Device-side ports that an agent listens on, and the agent's kind. */
	final Map<Integer, String> listening = new ConcurrentHashMap<>();
	/** Named (abstract) sockets on the device, such as Chrome's chrome_devtools_remote: who serves a connection forwarded to one. */
	public final Map<String, java.util.function.Consumer<java.net.Socket>> sockets = new ConcurrentHashMap<>();
	volatile String foreground = "com.android.launcher/.Launcher";
	volatile String lastText = "";
	/** The address that wlan0 shows (ip addr): -Dadb.wlan or a test may set another loopback address. */
	public volatile String wlanAddress = System.getProperty("adb.wlan", "127.0.0.1");
	final DeviceAgents agents = new DeviceAgents(this);
	/** The resident memory of each running process (ps, monitoring samples). */
	static final int RSS_KB = 100;

	public StandInDevice(String serial, int width, int height) {
		this.serial = serial;
		this.width = width;
		this.height = height;
		props.put("ro.product.model", "StandIn");
		props.put("ro.product.manufacturer", "StandIn");
		props.put("ro.build.version.release", "7.0");
		props.put("ro.build.version.sdk", "24");
		props.put("ro.product.cpu.abi", "x86_64");
		props.put("ro.serialno", serial);
		props.put("ro.kernel.qemu", "0");
		packages.add("com.android.launcher");
		packages.add("com.android.chrome");
		processes.add("com.android.launcher");
		listening.put(7365, "keyboard");
	}

	void record(String tag, String message) {
		synchronized (log) {
			log.add(String.format("I/%-8s( 1000): %s", tag, message));
			logTimes.add(System.currentTimeMillis());
		}
	}

	/** The log's lines from index from on, those of the tag after -s only; -v long as logcat -v long prints them. */
	String logcat(List<String> a, int from) {
		int s = a.indexOf("-s");
		String tag = s >= 0 && s + 1 < a.size() ? a.get(s + 1) : null;
		StringBuilder lc = new StringBuilder();
		synchronized (log) {
			for (int i = from; i < log.size(); i++) {
				String l = log.get(i);
				if (tag != null && !l.startsWith("I/" + tag + " ") && !l.startsWith("I/" + tag + "("))
					continue;
				if (a.contains("long")) // logcat -v long: a header line, the message, an empty line
					lc.append(String.format("[ %tm-%<td %<tH:%<tM:%<tS.%<tL  1000: 1000 I/%s ]%n%s%n%n", logTimes.get(i),
							l.substring(2, l.indexOf('(')).trim(), l.substring(l.indexOf("): ") + 3)));
				else
					lc.append(l).append('\n');
			}
		}
		return lc.toString();
	}

	/** logcat without -d or -c, as adb runs it: the log so far, then each new line as it is recorded, until the reader closes. */
	void streamLog(List<String> a, java.io.OutputStream out) throws IOException {
		int sent = 0;
		while (true) {
			String lines;
			synchronized (log) {
				lines = logcat(a, log.size() < sent ? 0 : sent); // from the start again once cleared (logcat -c)
				sent = log.size();
			}
			out.write(lines.getBytes(StandardCharsets.UTF_8));
			out.flush();
			try {
				Thread.sleep(200L);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/**
	 * A monitoring sample as the UIAutomator agent's screen frames carry it: per running process its CPU (%) and
	 * memory (RSS in kB, as ps shows it), "cpu:PKG" / "mem:PKG", and the device's totals "cpu" / "mem". The
	 * application in the foreground does the work: its CPU is 10% for each event the device recorded in the last
	 * second (taps, keys, text, launches), at most 100.
	 */
	Map<String, String> monitorSample() {
		long since = System.currentTimeMillis() - 1000L;
		int events = 0;
		synchronized (log) {
			for (Long t : logTimes)
				if (t >= since)
					events++;
		}
		Map<String, String> sample = new LinkedHashMap<>();
		int cpu = 0;
		int mem = 0;
		synchronized (processes) {
			for (String p : processes) {
				int c = p.equals(foreground.split("/")[0]) ? Math.min(100, 10 * events) : 0;
				sample.put("cpu:" + p, String.valueOf(c));
				sample.put("mem:" + p, String.valueOf(RSS_KB));
				cpu += c;
				mem += RSS_KB;
			}
		}
		sample.put("cpu", String.valueOf(Math.min(100, cpu)));
		sample.put("mem", String.valueOf(mem));
		return sample;
	}

	/** The UI tree in the uiautomator dump form; the last typed text stands in the edit field. */
	public String dump() {
		String pkg = foreground.split("/")[0];
		return "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><hierarchy rotation=\"0\">"
				+ node(0, "android.widget.FrameLayout", "", "", pkg, "[0,0][" + width + "," + height + "]", false, true)
				+ node(0, "android.widget.TextView", "Stand-in device", pkg + ":id/title", pkg, "[0,0][" + width + "," + height / 8 + "]", false, false)
				+ node(1, "android.widget.EditText", xml(lastText), pkg + ":id/input", pkg, "[0," + height / 8 + "][" + width + "," + height / 4 + "]", true, false)
				+ node(2, "android.widget.Button", "OK", pkg + ":id/ok", pkg, "[0," + height / 4 + "][" + width / 2 + "," + (height * 3 / 8) + "]", true, false)
				+ "</node></hierarchy>";
	}

	private static String node(int index, String cls, String text, String id, String pkg, String bounds, boolean clickable, boolean open) {
		return "<node index=\"" + index + "\" text=\"" + text + "\" resource-id=\"" + id + "\" class=\"" + cls + "\" package=\"" + pkg
				+ "\" content-desc=\"\" checkable=\"false\" checked=\"false\" clickable=\"" + clickable + "\" enabled=\"true\" focusable=\""
				+ clickable + "\" focused=\"false\" scrollable=\"false\" long-clickable=\"false\" password=\"false\" selected=\"false\" bounds=\""
				+ bounds + "\"" + (open ? ">" : " />");
	}

	private static String xml(String s) {
		return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
	}

	public BufferedImage screen() {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, width, height);
		g.dispose();
		return image;
	}

	public byte[] screenPng() {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(screen(), "png", out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** screencap without -p: width, height and format as little-endian ints, then RGBA pixels. */
	byte[] screenRaw() {
		BufferedImage image = screen();
		ByteBuffer b = ByteBuffer.allocate(12 + width * height * 4).order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(width).putInt(height).putInt(1);
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++) {
				int rgb = image.getRGB(x, y);
				b.put((byte) (rgb >> 16)).put((byte) (rgb >> 8)).put((byte) rgb).put((byte) 0xff);
			}
		return b.array();
	}

	/** Runs one shell command line: a pipe into grep filters the output; a trailing & is dropped. */
	public String shell(String line) {
		line = line.trim();
		// A trailing & is dropped and the command runs to its end before returning, unlike the
		// shell, which would run it in the background.
		if (line.endsWith("&"))
			line = line.substring(0, line.length() - 1).trim();
		String grep = null;
		int pipe = line.indexOf("|");
		if (pipe >= 0) {
			String right = line.substring(pipe + 1).trim();
			line = line.substring(0, pipe).trim();
			// Only one pipe into grep is honoured, and grep here matches a plain substring, unlike
			// grep, which takes a regular expression; after any other pipe the left side's output
			// comes back unfiltered.
			if (right.startsWith("grep "))
				grep = unquote(right.substring(5).trim());
		}
		String out = run(split(line));
		if (grep == null)
			return out;
		StringBuilder sb = new StringBuilder();
		for (String l : out.split("\n"))
			if (l.contains(grep))
				sb.append(l).append('\n');
		return sb.toString();
	}

	static List<String> split(String line) {
		List<String> args = new ArrayList<>();
		StringBuilder cur = new StringBuilder();
		char quote = 0;
		boolean any = false;
		for (char c : line.toCharArray()) {
			if (quote != 0) {
				if (c == quote)
					quote = 0;
				else
					cur.append(c);
			} else if (c == '\'' || c == '"') {
				quote = c;
				any = true;
			} else if (Character.isWhitespace(c)) {
				if (cur.length() > 0 || any)
					args.add(cur.toString());
				cur.setLength(0);
				any = false;
			} else
				cur.append(c);
		}
		if (cur.length() > 0 || any)
			args.add(cur.toString());
		return args;
	}

	private static String unquote(String s) {
		return s.replace("\"", "").replace("'", "");
	}

	private String run(List<String> a) {
		if (a.isEmpty())
			return "";
		String cmd = a.get(0);
		switch (cmd) {
		case "getprop":
			if (a.size() > 1)
				return props.getOrDefault(a.get(1), "") + "\n";
			StringBuilder sb = new StringBuilder();
			props.forEach((k, v) -> sb.append('[').append(k).append("]: [").append(v).append("]\n"));
			return sb.toString();
		case "ps":
			StringBuilder ps = new StringBuilder("USER      PID   PPID  VSZ    RSS   WCHAN  ADDR     S NAME\n");
			ps.append("root      1     0     1000   100   0      0        S init\n");
			int pid = 1000;
			synchronized (processes) {
				for (String p : processes)
					ps.append(String.format("u0_a1     %-5d 1     1000   %-5d 0      0        S %s\n", pid++, RSS_KB, p));
			}
			return ps.toString();
		case "pm":
			return pm(a);
		case "am":
			return am(a);
		case "uiautomator":
			return agents.runtest(a);
		case "input":
			return input(a);
		case "monkey": {
			int p = a.indexOf("-p");
			String pkg = p >= 0 && p + 1 < a.size() ? a.get(p + 1) : "";
			if (!packages.contains(pkg))
				return "** No activities found to run, monkey aborted.\n";
			foreground = pkg + "/.Main";
			processes.add(pkg);
			record("ActivityManager", "START u0 {cmp=" + foreground + "}");
			return "Events injected: 1\n";
		}
		case "screencap": {
			boolean png = a.contains("-p");
			String path = a.get(a.size() - 1);
			files.put(path, png ? screenPng() : screenRaw());
			return "";
		}
		case "logcat":
			if (a.contains("-c")) {
				synchronized (log) {
					log.clear();
					logTimes.clear();
				}
				return "";
			}
			return logcat(a, 0);
		case "netstat":
			StringBuilder ns = new StringBuilder("Proto Recv-Q Send-Q Local Address          Foreign Address        State\n");
			for (Integer port : listening.keySet())
				ns.append("tcp        0      0 127.0.0.1:").append(port).append("         0.0.0.0:*              LISTEN\n");
			return ns.toString();
		case "wm":
			// Every wm call answers with the physical size, whatever its subcommand, unlike wm,
			// where for example wm density prints the density.
			return "Physical size: " + width + "x" + height + "\n";
		case "dumpsys":
			return "  mCurrentFocus=Window{1 u0 " + foreground + "}\n  mFocusedApp=AppWindowToken{1 token=Token{1 ActivityRecord{1 u0 "
					+ foreground + "}}}\n  SurfaceOrientation: 0\n  mCurrentRotation=0\n";
		case "md5":
		case "md5sum": {
			byte[] data = files.get(a.get(a.size() - 1));
			return data == null ? a.get(a.size() - 1) + ": No such file or directory\n" : md5(data) + "  " + a.get(a.size() - 1) + "\n";
		}
		case "rm":
			files.remove(a.get(a.size() - 1));
			return "";
		case "ls": {
			String path = a.get(a.size() - 1);
			return files.containsKey(path) ? path + "\n" : "ls: " + path + ": No such file or directory\n";
		}
		case "cat": {
			byte[] data = files.get(a.get(a.size() - 1));
			// A missing file gives empty output here, unlike cat, which reports that there is no
			// such file.
			return data == null ? "" : new String(data, StandardCharsets.UTF_8);
		}
		case "echo":
			return String.join(" ", a.subList(1, a.size())) + "\n";
		case "ip":
			return "3: wlan0: <BROADCAST,UP> mtu 1500\n    inet " + wlanAddress + "/8 scope global wlan0\n";
		case "kill":
			// The arguments are ignored here: the agents and uiautomator are stopped whatever is
			// named, unlike kill, which signals the given process IDs.
			agents.stop();
			processes.remove("uiautomator");
			return "";
		case "mkdir":
		case "chmod":
		case "settings":
		case "svc":
			// These commands are only recorded and change nothing on the device, unlike the real
			// ones.
			record("Shell", String.join(" ", a));
			return "";
		default:
			return "/system/bin/sh: " + cmd + ": not found\n";
		}
	}

	private String pm(List<String> a) {
		String sub = a.size() > 1 ? a.get(1) : "";
		String last = a.get(a.size() - 1);
		switch (sub) {
		case "list": {
			boolean withPath = a.contains("-f");
			StringBuilder sb = new StringBuilder();
			synchronized (packages) {
				for (String p : packages)
					sb.append("package:").append(withPath ? "/data/app/" + p + "-1/base.apk=" : "").append(p).append('\n');
			}
			return sb.toString();
		}
		case "install": {
			if (!files.containsKey(last))
				return "Failure [INSTALL_FAILED_INVALID_URI]\n";
			// The package name comes from the file name here, unlike pm install, which reads it
			// from the APK's manifest.
			String name = last.substring(last.lastIndexOf('/') + 1).replaceAll("\\.apk$", "");
			packages.add(name);
			record("PackageManager", "installed " + name);
			return "Success\n";
		}
		case "uninstall":
			if (!packages.remove(last))
				return "Failure [DELETE_FAILED_INTERNAL_ERROR]\n";
			processes.remove(last);
			record("PackageManager", "uninstalled " + last);
			return "Success\n";
		case "clear":
			return packages.contains(last) ? "Success\n" : "Failed\n";
		case "path":
			return packages.contains(last) ? "package:/data/app/" + last + "-1/base.apk\n" : "";
		default:
			return "Error: unknown command '" + sub + "'\n";
		}
	}

	private String am(List<String> a) {
		String sub = a.size() > 1 ? a.get(1) : "";
		String last = a.get(a.size() - 1);
		switch (sub) {
		case "start": {
			int n = a.indexOf("-n");
			String component = n >= 0 ? a.get(n + 1) : last;
			String pkg = component.split("/")[0];
			if (!packages.contains(pkg))
				return "Error: Activity not started, unable to resolve Intent { cmp=" + component + " }\n";
			foreground = component.contains("/") ? component : component + "/.Main";
			processes.add(pkg);
			record("ActivityManager", "START u0 {cmp=" + foreground + "}");
			return "Starting: Intent { cmp=" + component + " }\n";
		}
		case "force-stop":
			processes.remove(last);
			if (foreground.startsWith(last + "/"))
				foreground = "com.android.launcher/.Launcher";
			record("ActivityManager", "Force stopping " + last);
			return "";
		case "instrument":
			// No instrumentation server runs in an application here.
			return "INSTRUMENTATION_FAILED: " + last + "\n";
		default:
			record("ActivityManager", String.join(" ", a));
			return "";
		}
	}

	private String input(List<String> a) {
		String sub = a.size() > 1 ? a.get(1) : "";
		List<String> rest = a.subList(Math.min(2, a.size()), a.size());
		if ("text".equals(sub))
			lastText = String.join(" ", rest).replace("%s", " ");
		record("Input", sub + " " + String.join(" ", rest));
		return "";
	}

	static String md5(byte[] data) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data))
				sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
