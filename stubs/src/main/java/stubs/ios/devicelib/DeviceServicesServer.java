// Stand-in for the services of a USB iOS device that the native device library uses (pairing and
// developer mode, screenshots, app installation, the app list, launching and ending processes,
// resource usage sampling, the device log), behind the library's stand-in (stubs/native/experidevice.c), which
// reaches it through the usbmuxd stand-in at device port 62079. One request a connection: a line
// "command\targ", answered by a 4-byte big-endian status, a 4-byte big-endian length and the bytes.
// Installing reads the ipa's Info.plist; the screen is a plain one showing the app in front; the
// usage sums the CPU and memory it was told each running app takes; the log (after a 0 status and
// length, a stream until the client leaves) tells what the device did. It records every request.
// Start: stubs.ios.devicelib.DeviceServicesServer [port] (give the usbmuxd stand-in SERIAL/62079=<its port>)
package stubs.ios.devicelib;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import stubs.ios.LoopbackServer;

public class DeviceServicesServer extends LoopbackServer {
    public volatile boolean paired = true;
    public volatile boolean developerMode = true;
    public final int width, height;
    /** Installed apps by bundle id: their Info.plist with the install Path added. */
    public final Map<String, NSDictionary> apps = new ConcurrentHashMap<>();
    /** Running apps: bundle id to pid. */
    public final Map<String, Integer> running = new ConcurrentHashMap<>();
    /** CPU percent and resident bytes that an app takes while it runs (as a test tells it). */
    public final Map<String, double[]> load = new ConcurrentHashMap<>();
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    final List<BlockingQueue<String>> logReaders = new CopyOnWriteArrayList<>();
    volatile String front = "com.apple.springboard";
    int nextPid = 300;

    public DeviceServicesServer(int port, int width, int height) throws IOException {
        super(port, 20, "device services");
        this.width = width;
        this.height = height;
    }

    @Override
    protected void serve(Socket s) {
        try (Socket socket = s) {
            String line = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
            requests.add(line);
            String[] r = line.split("\t", 2);
            String arg = r.length > 1 ? r[1] : "";
            if (r[0].equals("syslog")) {
                streamLog(new DataOutputStream(socket.getOutputStream()));
                return;
            }
            int status = 0;
            byte[] body;
            try {
                body = answer(r[0], arg);
            } catch (IllegalArgumentException e) {
                status = -4;
                body = e.getMessage().getBytes(StandardCharsets.UTF_8);
            }
            if (r[0].equals("pid")) {
                status = running.getOrDefault(arg, 0);
            }
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeInt(status);
            out.writeInt(body.length);
            out.write(body);
            out.flush();
        } catch (Exception e) {
            // client gone
        }
    }

    synchronized byte[] answer(String command, String arg) throws Exception {
        switch (command) {
            case "paired":
                return text(paired ? "1" : "0");
            case "developerMode":
                return text(developerMode ? "1" : "0");
            case "screen":
                return screen(Integer.parseInt(arg));
            case "install": {
                NSDictionary info = readInfoPlist(arg);
                String executable = info.objectForKey("CFBundleExecutable").toString();
                info.put("Path", "/private/var/containers/Bundle/Application/" + UUID.randomUUID() + "/" + executable + ".app");
                apps.put(info.objectForKey("CFBundleIdentifier").toString(), info);
                log("installd", 45, "Installed " + info.objectForKey("CFBundleIdentifier"));
                return text("");
            }
            case "uninstall":
                if (apps.remove(arg) == null) {
                    throw new IllegalArgumentException("ApplicationNotInstalled: " + arg);
                }
                running.remove(arg);
                log("installd", 45, "Uninstalled " + arg);
                return text("");
            case "path":
                return text(installed(arg).objectForKey("Path").toString());
            case "apps":
                return text(new NSArray(apps.values().toArray(new NSDictionary[0])).toXMLPropertyList());
            case "launch":
                installed(arg);
                running.computeIfAbsent(arg, b -> nextPid++);
                front = arg;
                log("SpringBoard", 57, "Launched " + arg + " with pid " + running.get(arg));
                return text("");
            case "pid":
                return text("");
            case "kill":
                if (running.values().remove(Integer.parseInt(arg))) {
                    log("SpringBoard", 57, "Killed pid " + arg);
                }
                if (!running.containsKey(front)) {
                    front = "com.apple.springboard";
                }
                return text("");
            case "usage":
                return text(usage());
            default:
                throw new IllegalArgumentException("Unknown request " + command);
        }
    }

    void streamLog(DataOutputStream out) throws Exception {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        logReaders.add(lines);
        try {
            out.writeInt(0);
            out.writeInt(0);
            while (true) {
                out.write(lines.take().getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } finally {
            logReaders.remove(lines);
        }
    }

    /** A line of the device log, in the device's syslog form. */
    void log(String process, int pid, String message) {
        // The host is always iPhone and the pids of installd and SpringBoard are fixed, while a
        // device's log shows its own name and the processes' real pids.
        String line = new SimpleDateFormat("MMM d HH:mm:ss", Locale.US).format(new Date()) + " iPhone " + process + "[" + pid + "] <Notice>: "
                + message + "\n";
        logReaders.forEach(q -> q.add(line));
    }

    NSDictionary installed(String bundleId) {
        NSDictionary app = apps.get(bundleId);
        if (app == null) {
            throw new IllegalArgumentException("ApplicationNotInstalled: " + bundleId);
        }
        return app;
    }

    static NSDictionary readInfoPlist(String ipa) {
        try (ZipFile zip = new ZipFile(ipa)) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                if (e.getName().matches("Payload/[^/]+\\.app/Info\\.plist")) {
                    return (NSDictionary) PropertyListParser.parse(zip.getInputStream(e));
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Could not read " + ipa + ": " + e);
        }
        throw new IllegalArgumentException("No Payload/*.app/Info.plist in " + ipa);
    }

    /** The plist of one resource usage sample: the running apps' told CPU and memory, and their sums. */
    String usage() {
        double cpu = 0, memory = 0;
        NSArray processes = new NSArray(running.size());
        int i = 0;
        for (Map.Entry<String, Integer> app : running.entrySet()) {
            double[] taken = load.getOrDefault(app.getKey(), new double[2]);
            cpu += taken[0];
            memory += taken[1];
            NSDictionary process = new NSDictionary();
            process.put("Command", apps.get(app.getKey()).objectForKey("CFBundleExecutable").toString());
            process.put("Pid", app.getValue());
            process.put("CPUUsage", taken[0]);
            process.put("ResidentSize", (long) taken[1]);
            processes.setValue(i++, process);
        }
        NSDictionary sample = new NSDictionary();
        sample.put("CPUTotalLoad", cpu);
        // Wired memory is always 0 here, and CPU and memory are only what was put in load, never
        // measured.
        sample.put("PhysicalMemoryWired", 0L);
        sample.put("PhysicalMemoryActive", (long) memory);
        sample.put("Processes", processes);
        return sample.toXMLPropertyList();
    }

    /** The plain screen with the name of the app in front: JPEG at the quality asked, PNG when none is. */
    byte[] screen(int quality) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.setColor(Color.BLACK);
        g.drawString(front, 10, 40);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (quality < 1 || quality > 100) {
            ImageIO.write(image, "png", bytes);
            return bytes.toByteArray();
        }
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(quality / 100f);
        try (MemoryCacheImageOutputStream out = new MemoryCacheImageOutputStream(bytes)) {
            writer.setOutput(out);
            writer.write(null, new IIOImage(image, null, null), param);
        }
        writer.dispose();
        return bytes.toByteArray();
    }

    static byte[] text(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    public static void main(String[] args) throws Exception {
        DeviceServicesServer device = new DeviceServicesServer(args.length > 0 ? Integer.parseInt(args[0]) : 0, 375, 667);
        System.out.println("device services stand-in on 127.0.0.1:" + device.start());
        Thread.currentThread().join();
    }
}
