package stubs.ios.xctest;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import stubs.ios.LoopbackServer;

/**
 * Stand-in for the XCTest agent that runs on an iOS device or simulator (port 6670): frames of a
 * 4-byte little-endian length and a JSON command, answered the same way. It holds a small UI tree
 * (a label, a text field, a button) on a plain screen: taps hit-test the tree (a tapped field takes
 * the focus, a tapped button counts), typed text goes into the focused field, dumps describe the
 * tree as it is (JSON, as the agent's dump), launches change the app in front, the home button brings the springboard back. It records every command it gets. On its image
 * port (6671) it streams that screen, drawn from the tree, as PNG frames of a 4-byte little-endian
 * length and the image, one every image-rate milliseconds (none while the rate is 0), scaled
 * down by the image scale factor.
 */
public class XcTestAgentServer extends LoopbackServer {
    static class Element {
        final String type, label;
        final int x, y, width, height;
        String value = "";
        int taps;

        Element(String type, String label, int x, int y, int width, int height) {
            this.type = type;
            this.label = label;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        boolean contains(int px, int py) {
            return px >= x && py >= y && px < x + width && py < y + height;
        }
    }

    final int width = 375, height = 667;
    final List<Element> elements = new ArrayList<>();
    final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private Element focused;
    private String frontBundle = "com.apple.springboard";
    private int orientation = 0;
    private volatile long imageRate = 500;
    private volatile int imageScale = 1;
    private ServerSocket screenServer;

    public XcTestAgentServer(int port) throws IOException {
        super(port, 10, "xctest");
        elements.add(new Element("XCUIElementTypeStaticText", "Name", 20, 100, 100, 30));
        elements.add(new Element("XCUIElementTypeTextField", "nameField", 130, 100, 220, 30));
        elements.add(new Element("XCUIElementTypeButton", "OK", 140, 300, 100, 44));
    }

    @Override
    public void stop() throws IOException {
        super.stop();
        if (screenServer != null) {
            screenServer.close();
        }
    }

    /** Serves the screen stream on the image port; returns the port. */
    public int startScreen(int port) throws IOException {
        screenServer = new ServerSocket(port, 10, InetAddress.getLoopbackAddress());
        return accept(screenServer, "xctest-screen", this::streamScreen);
    }

    private void streamScreen(Socket s) {
        try (Socket socket = s) {
            OutputStream out = socket.getOutputStream();
            while (true) {
                if (imageRate <= 0) {
                    Thread.sleep(200);
                    continue;
                }
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(drawScreen(), "png", png);
                out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(png.size()).array());
                png.writeTo(out);
                out.flush();
                Thread.sleep(imageRate);
            }
        } catch (IOException | InterruptedException e) {
            // client gone
        }
    }

    /** The plain screen: white, each element a grey frame with its label or value in it; scaled down by the scale factor. */
    synchronized BufferedImage drawScreen() {
        BufferedImage image = new BufferedImage(width / imageScale, height / imageScale, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.scale(1.0 / imageScale, 1.0 / imageScale);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        for (Element e : elements) {
            g.setColor(Color.GRAY);
            g.drawRect(e.x, e.y, e.width, e.height);
            g.setColor(Color.BLACK);
            g.drawString(e.value.isEmpty() ? e.label : e.value, e.x + 4, e.y + e.height - 8);
        }
        g.dispose();
        return image;
    }

    public List<String> getReceived() {
        return received;
    }

    @Override
    protected void serve(Socket s) {
        try (Socket socket = s) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            byte[] len = new byte[4];
            while (true) {
                in.readFully(len);
                byte[] body = new byte[ByteBuffer.wrap(len).order(ByteOrder.LITTLE_ENDIAN).getInt()];
                in.readFully(body);
                byte[] answer = handle(new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                ByteBuffer frame = ByteBuffer.allocate(4 + answer.length).order(ByteOrder.LITTLE_ENDIAN);
                frame.putInt(answer.length).put(answer);
                out.write(frame.array());
                out.flush();
            }
        } catch (IOException e) {
            // client gone
        }
    }

    synchronized String handle(String text) {
        received.add(text);
        JsonObject cmd = JsonParser.parseString(text).getAsJsonObject();
        JsonObject r = new JsonObject();
        r.addProperty("status", "true");
        String name = cmd.get("command").getAsString();
        switch (name) {
            case "version":
                r.addProperty("result", "1.0-stand-in");
                break;
            case "pid":
                r.addProperty("result", String.valueOf(ProcessHandle.current().pid()));
                break;
            case "local_ip":
                r.addProperty("result", "127.0.0.1");
                break;
            case "tap":
            case "repeated_click": {
                JsonObject p = cmd.getAsJsonObject("point1");
                int x = p.get("x").getAsInt(), y = p.get("y").getAsInt();
                int count = cmd.has("numOfClicks") ? cmd.get("numOfClicks").getAsInt() : 1;
                focused = null;
                for (Element e : elements) {
                    if (e.contains(x, y)) {
                        e.taps += count;
                        if (e.type.endsWith("TextField")) {
                            focused = e;
                        }
                    }
                }
                break;
            }
            case "type":
                if (focused == null) {
                    r.addProperty("status", "false");
                    r.addProperty("error", "No element has the keyboard focus");
                } else {
                    focused.value += cmd.get("string").getAsString();
                }
                break;
            case "dump":
            case "dump_node_based":
                r.addProperty("result", dump(!cmd.has("xcelement.type.include") || cmd.get("xcelement.type.include").getAsBoolean()));
                break;
            case "get_screen_size": {
                JsonObject size = new JsonObject();
                size.addProperty("width", orientation == 0 ? width : height);
                size.addProperty("height", orientation == 0 ? height : width);
                r.add("result_dict", size);
                break;
            }
            case "orientation":
                if (cmd.has("orientation")) {
                    orientation = cmd.get("orientation").getAsInt();
                }
                r.addProperty("result", String.valueOf(orientation));
                break;
            case "launch":
            case "kill_and_launch":
                frontBundle = cmd.get("bundleID").getAsString();
                break;
            case "home":
                frontBundle = "com.apple.springboard";
                break;
            case "set_image_rate":
                if (cmd.has("image_rate_key")) {
                    imageRate = cmd.get("image_rate_key").getAsLong();
                }
                break;
            case "set_image_scale_factor":
                imageScale = Math.max(1, cmd.get("image_scale_factor_key").getAsInt());
                break;
            case "drag":
            case "device_event":
            case "set_image_quality":
            case "handle_alerts":
                break;
            default:
                r.addProperty("status", "false");
                r.addProperty("error", "Unknown command " + name);
        }
        return r.toString();
    }

    /**
     * The tree as the XCTest agent dumps it (JSON): the application as the root object, its elements as
     * subviews, each with its UIA class, XCUIElementType (unless the command leaves it out), description,
     * label, value, visibility and accessibility frame in points.
     */
    private String dump(boolean includeType) {
        JsonObject root = node("XCUIElementTypeApplication", frontBundle, null, 0, 0, width, height, includeType);
        JsonArray subviews = new JsonArray();
        for (Element e : elements) {
            subviews.add(node(e.type, e.label, e.value, e.x, e.y, e.width, e.height, includeType));
        }
        root.add("subviews", subviews);
        return root.toString();
    }

    private static JsonObject node(String type, String label, String value, int x, int y, int w, int h, boolean includeType) {
        String shortType = type.substring("XCUIElementType".length());
        JsonObject n = new JsonObject();
        n.addProperty("class", "UIA" + shortType);
        if (includeType) {
            n.addProperty("xcElementType", type);
        }
        n.addProperty("description", "\"" + shortType + "\", {{" + x + ", " + y + "}, {" + w + ", " + h + "}}, label: '" + label + "'");
        n.addProperty("label", label);
        n.addProperty("value", value);
        n.addProperty("visible", true);
        JsonObject origin = new JsonObject();
        origin.addProperty("x", x);
        origin.addProperty("y", y);
        JsonObject size = new JsonObject();
        size.addProperty("width", w);
        size.addProperty("height", h);
        JsonObject frame = new JsonObject();
        frame.add("origin", origin);
        frame.add("size", size);
        n.add("accessibilityFrame", frame);
        return n;
    }

    public static void main(String[] args) throws Exception {
        XcTestAgentServer agent = new XcTestAgentServer(args.length > 0 ? Integer.parseInt(args[0]) : 6670);
        System.out.println("XCTest agent stand-in on 127.0.0.1:" + agent.start());
        int screenPort = args.length > 1 ? Integer.parseInt(args[1]) : 6671;
        System.out.println("XCTest screen stand-in on 127.0.0.1:" + agent.startScreen(screenPort));
        Thread.currentThread().join();
    }
}
