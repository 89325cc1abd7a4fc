// Stand-in for the screen caster (Valeria) of a cloud agent's iOS device; see the class comment.
package stubs.ios.valeria;

import com.torlelin.cloudagent.api.IosDevicesService;
import com.torlelin.cloudagent.api.IosSlicedImage;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import stubs.ios.LoopbackServer;

/**
 * Stand-in for the screen caster ("Valeria") of an iOS device held by a cloud agent. Metadata: the
 * agent's IosDevicesService.getSlicedImage answers {isValeria, port, quality, width, height} (see
 * devicesService). Stream, on its loopback port: '1' gets '9', an 8-byte id and the version text
 * (4-byte length, native order); '2' and its request fields start JPEG frames of a plain screen
 * every 100 ms ('8', 8-byte id, 4-byte length, then frame number, width, height, image length,
 * flags, JPEG length and the JPEG). Acks and changes from the client are read and kept.
 */
public class ValeriaServer extends LoopbackServer {
    public final int width, height, quality;
    private final Color color;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    public ValeriaServer(int port, int width, int height, int quality, Color color) throws IOException {
        super(port, 5, "valeria");
        this.width = width;
        this.height = height;
        this.quality = quality;
        this.color = color;
    }

    /** The screen requests received, as "quality=.. scaleX=.. scaleY=.. requestLength=.. refresh=.. format=..". */
    public List<String> getRequests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** The agent's iOS service as far as the screen needs it: the caster's metadata. */
    public IosDevicesService devicesService() {
        return (IosDevicesService) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IosDevicesService.class },
                (proxy, method, args) -> {
                    if (method.getName().equals("getSlicedImage")) {
                        return new IosSlicedImage("{\"isValeria\":true,\"isAlive\":true,\"port\":" + server.getLocalPort() + ",\"quality\":"
                                + quality + ",\"width\":" + width + ",\"height\":" + height + "}", new byte[0]);
                    }
                    if (method.getDeclaringClass() == Object.class) {
                        return method.invoke(this, args);
                    }
                    throw new UnsupportedOperationException(method.getName());
                });
    }

    private static byte[] nativeInt(int v) {
        return ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putInt(v).array();
    }

    private static byte[] nativeLong(long v) {
        return ByteBuffer.allocate(8).order(ByteOrder.nativeOrder()).putLong(v).array();
    }

    @Override
    protected void serve(Socket s) {
        try (Socket socket = s) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            if (in.readByte() != '1') {
                return;
            }
            byte[] version = "10.1".getBytes();
            out.writeByte('9');
            out.write(nativeLong(1));
            out.write(nativeInt(version.length));
            out.write(version);
            out.flush();
            if (in.readByte() != '2') {
                return;
            }
            in.readLong();
            in.readInt();
            in.readByte();
            int q = in.readUnsignedByte();
            in.readByte();
            in.readInt();
            in.readInt();
            int scaleX = in.readUnsignedByte(), scaleY = in.readUnsignedByte(), requestLength = in.readInt(), refresh = in.readInt();
            int format = in.readUnsignedByte();
            requests.add("quality=" + q + " scaleX=" + scaleX + " scaleY=" + scaleY + " requestLength=" + requestLength
                    + " refresh=" + refresh + " format=" + format);
            Thread acks = new Thread(() -> {
                try {
                    while (in.read() >= 0) {
                        // acks and changes of quality or refresh period
                    }
                } catch (IOException e) {
                    // client gone
                }
            }, "valeria-acks");
            acks.setDaemon(true);
            acks.start();
            byte[] jpeg = screen();
            for (long frame = 1; !socket.isClosed(); frame++) {
                out.writeByte('8');
                out.write(nativeLong(frame));
                out.write(nativeInt(28 + jpeg.length));
                out.write(nativeLong(frame));
                out.write(nativeInt(width));
                out.write(nativeInt(height));
                out.write(nativeInt(jpeg.length));
                out.write(nativeInt(262144));
                out.write(nativeInt(jpeg.length));
                out.write(jpeg);
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // client gone
        }
    }

    private byte[] screen() throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }
}
