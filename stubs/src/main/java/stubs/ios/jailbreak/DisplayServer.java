// Stand-in for the display server of a jailbroken iOS device (port 6578); see the class comment.
package stubs.ios.jailbreak;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubs.ios.LoopbackServer;

/**
 * Stand-in for the display server of a jailbroken iOS device (port 6578). It sends its screen as
 * frames of a 28-byte header (1,0,0,0, then little-endian ints: status at 4, width at 20, height at
 * 24) and the RGB565 pixels, little endian, every 100 ms. It reads the client's commands: the
 * command in byte 0 of a 4-byte header, a 4-byte little-endian length and the payload (sent last
 * byte first, except the ASCII names of Launch (10) and Kill (11) and the text of KeySend (9)). The screen is plain white; a
 * touch paints a black 5x5 spot where it ends. Every command is recorded as text.
 */
public class DisplayServer extends LoopbackServer {
    static final String[] NAMES = { "Disconnect", "SetSendRate", "HomeDown", "HomeUp", "LockDown", "LockUp",
            "TouchBegin", "TouchMove", "TouchEnd", "KeySend", "Launch", "Kill", "Orientation", "13", "14",
            "ShowNotificationCenter", "HideNotificationCenter" };

    public final int width, height;
    private final short[] screen;
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());

    public DisplayServer(int port, int width, int height) throws IOException {
        super(port, 5, "display");
        this.width = width;
        this.height = height;
        screen = new short[width * height];
        Arrays.fill(screen, (short) 0xffff);
    }

    public List<String> getReceived() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** The client's commands are read on its thread, its frames sent on another. */
    @Override
    protected void serve(Socket s) {
        daemon(() -> sendFrames(s), "display-frames").start();
        readCommands(s);
    }

    private void sendFrames(Socket s) {
        try {
            OutputStream out = s.getOutputStream();
            while (!s.isClosed()) {
                ByteBuffer frame = ByteBuffer.allocate(28 + width * height * 2).order(ByteOrder.LITTLE_ENDIAN);
                frame.putInt(1).putInt(0).putInt(0).putInt(0).putInt(0).putInt(width).putInt(height);
                synchronized (screen) {
                    for (short p : screen) {
                        frame.putShort(p);
                    }
                }
                out.write(frame.array());
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // client gone
        }
    }

    private void readCommands(Socket s) {
        try (Socket socket = s) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] head = new byte[8];
            while (true) {
                in.readFully(head);
                int command = head[0] & 0xff;
                byte[] payload = new byte[ByteBuffer.wrap(head, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt()];
                in.readFully(payload);
                received.add(describe(command, payload));
            }
        } catch (IOException e) {
            // client gone
        }
    }

    private String describe(int command, byte[] payload) {
        String name = command < NAMES.length ? NAMES[command] : String.valueOf(command);
        if (command == 10 || command == 11) {
            return name + " " + new String(payload, StandardCharsets.US_ASCII);
        }
        ByteBuffer data = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
        if (command >= 6 && command <= 8 && payload.length == 8) {
            int x = (int) Float.intBitsToFloat(data.getInt());
            int y = (int) Float.intBitsToFloat(data.getInt());
            if (command == 8) {
                paintSpot(x, y);
            }
            return name + " " + x + "," + y;
        }
        if (payload.length == 0) {
            return name;
        }
        if (command == 9 && payload.length == 4 && payload[1] == 0 && payload[2] == 0 && payload[3] == 0) {
            return name + " key " + payload[0];
        }
        byte[] original = new byte[payload.length];
        for (int i = 0; i < payload.length; i++) {
            original[i] = payload[payload.length - 1 - i];
        }
        return command == 9 ? name + " " + new String(payload, StandardCharsets.UTF_8) : name + " " + Arrays.toString(original);
    }

    private void paintSpot(int x, int y) {
        synchronized (screen) {
            for (int py = Math.max(0, y - 2); py <= Math.min(height - 1, y + 2); py++) {
                for (int px = Math.max(0, x - 2); px <= Math.min(width - 1, x + 2); px++) {
                    screen[py * width + px] = 0;
                }
            }
        }
    }

    /** Arguments: [port] [width height]; 6578 and 320 480 (an iPhone 3G's screen) by default. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 6578;
        int w = args.length > 2 ? Integer.parseInt(args[1]) : 320;
        int h = args.length > 2 ? Integer.parseInt(args[2]) : 480;
        DisplayServer server = new DisplayServer(port, w, h);
        System.out.println("Jailbroken display stand-in on 127.0.0.1:" + server.start() + " (" + w + "x" + h + ")");
        Thread.currentThread().join();
    }
}
