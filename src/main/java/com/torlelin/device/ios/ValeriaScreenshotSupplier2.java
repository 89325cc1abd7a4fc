/*
 * Connects to a Valeria service and runs an ImageReader task that feeds screens into a ScreenSink.
 * start must run before close, because close uses the sink and connection without null checks. The
 * class also holds the shared JPEG quality, with a change flag that the reader consumes, and
 * helpers for the binary protocol. Reads use the host's native byte order, while the write helpers
 * produce big-endian bytes.
 */
package com.torlelin.device.ios;

import com.torlelin.image.ImageProperty;
import com.torlelin.image.ImageUtils;
import com.torlelin.image.PropertiedImage;
import com.torlelin.image.agent.AgentMessageType;
import com.torlelin.logging.LambdaLogger;
import com.torlelin.utils.concurrent.TaskExecutor;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Hashtable;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.mutable.MutableInt;

public class ValeriaScreenshotSupplier2 {

    protected static final LambdaLogger log = LambdaLogger.getLogger(ValeriaScreenshotSupplier2.class);

    /**
     * Holds one hint, rotate-in-landscape off, applied by convert to every image.
     */
    private static final Hashtable<String, Object> imageHints = new Hashtable<String, Object>(1);

    static {
        ImageProperty.ROTATE_IN_LANDSCAPE.storeProperty(imageHints, Boolean.FALSE);
    }

    private ImageReader client;

    private Future<?> clientTask;

    protected String host;

    protected int remotePort;

    ScreenSource deviceInfo;

    ScreenSink screenSink;
    
    ValeriaConnection connection;
    
    /**
     * Starts at 20; setQuality keeps it within 1 to 100. Its monitor also guards qualityChanged.
     */
    AtomicInteger quality = new AtomicInteger(20);
    
    /**
     * Set only by a real change with notification and cleared by takeQualityChange.
     */
    private boolean qualityChanged = false;
    
    final Decompressor jpegEncoder = Decompressor.fromMethod(CompressionMethod.JPEG_DONT_CACHE);

    /**
     * host and remotePort must already be set, since they are used as they stand.
     */
    protected void start(ScreenSource deviceInfo, ScreenSink screenSink, ValeriaConnection connection, Dimension size) {
        this.deviceInfo = deviceInfo;
        this.screenSink = screenSink;
        this.connection = connection;
        // The connection is made before the reader exists, so the reader starts with a live link.
        connection.connect(host, remotePort);

        client = new ImageReader(this, deviceInfo.getDeviceSerialNumber());

        // Without a size the reader gets no target size here. Fractions are truncated, so a width
        // of 750.9 becomes 750.
        if (null != size) {
            int width = Double.valueOf(size.getWidth()).intValue();
            int height = Double.valueOf(size.getHeight()).intValue();
            client.setTargetSize(width, height);
        } else {
            log.debug("Screen size will be retrieved from Valeria.");
        }
        
        // The task name includes the serial, which tells apart the tasks of different devices.
        clientTask = TaskExecutor.getInstance().submit("ValeriaClient-" + deviceInfo.getDeviceSerialNumber(), client);
    }

    public static PropertiedImage convert(BufferedImage image) {
        return ImageUtils.toPropertiedImage(image, imageHints);
    }


    /**
     * Uses native byte order: on a little-endian host, bytes 01 00 00 00 00 00 00 00 read as 1.
     */
    static long readLong(DataInputStream in) throws IOException {
        byte[] msgLenInBytes = new byte[8];
        in.readFully(msgLenInBytes);
        return ByteBuffer.wrap(msgLenInBytes).order(ByteOrder.nativeOrder()).getLong();
    }

    static int readInt(DataInputStream in) throws IOException {
        byte[] msgLenInBytes = new byte[4];
        in.readFully(msgLenInBytes);
        return ByteBuffer.wrap(msgLenInBytes).order(ByteOrder.nativeOrder()).getInt();
    }

    /**
     * Reads exactly len bytes or throws EOFException. A length of 0 returns an empty array and a
     * negative length throws IOException.
     */
    private static byte[] readBytes(DataInputStream in, int len) throws IOException {
        if (len < 0) {
            throw new IOException("Invalid length " + len);
        }
        // The chunk buffer is capped at 8192, so a large len does not allocate its full size up
        // front. For example, 20000 bytes take at least three reads.
        byte[] buf = new byte[Math.min(len, 8192)];
        ByteArrayOutputStream out = new ByteArrayOutputStream(buf.length);
        int remaining = len;
        while (remaining > 0) {
            // read may return fewer bytes than asked for; the loop continues until remaining
            // reaches zero.
            int n = in.read(buf, 0, Math.min(remaining, buf.length));
            if (n < 0) {
                throw new EOFException();
            }
            out.write(buf, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    static byte[] intToBytes(int i) {
        byte[] buf = new byte[4];
        writeInt(i, 0, buf);
        return buf;
    }

    /**
     * Writes big-endian into buf starting at offset: 0x01020304 gives 01 02 03 04. The buffer
     * needs offset+4 bytes.
     */
    static void writeInt(int i, int offset, byte[] buf) {
        for (int idx = 3 + offset; idx >= offset; idx--) {
            buf[idx] = (byte) (i & 0xFF);
            i >>>= 8;

        }
    }

    /**
     * Big-endian as well: 1 becomes seven zero bytes followed by 01.
     */
    static byte[] longToBytes(long x) {
        byte[] buffer = new byte[8];
        for (int i = buffer.length - 1; i >= 0; i--) {
            buffer[i] = (byte) (x & 0xFF);
            x >>>= 8;
        }
        return buffer;
    }

    /**
     * Synchronizing on this keeps close from overlapping setFrameRate or isAlive.
     */
    public void close() {
        log.debug("Valeria sreenshot-supplier is being closed");
        synchronized (this) {
            if (null != client) {
                client.setStop();
            }

            if (null != clientTask) {
                clientTask.cancel(false);
            }

            // Null image and null bytes tell the sink there is no screen, before flush and
            // disconnect.
            screenSink.pushImage(null);
            screenSink.pushBytes(null);
            screenSink.flush();
            connection.close();
        }
    }

    /**
     * Forwards the value unchanged to deviceInfo.
     */
    public synchronized void setFrameRate(long timeout) {
        deviceInfo.setFrameId(timeout);

    }

    protected synchronized boolean isAlive() {
        return (null != client && client.isRunning());
    }
    
    /**
     * Accepts 1 to 100: 0 and 101 are logged and return false, while 100 returns true.
     */
    boolean setQuality(int newQuality, boolean notifyChange) {
        if (newQuality > 0 && newQuality <= 100) {
            synchronized (quality) {
                // Setting the same value again does not raise the flag, so the reader is not told
                // about a change that did not happen.
                int oldQuality = quality.getAndSet(newQuality);
                if (oldQuality != newQuality && notifyChange) {
                    qualityChanged = true;
                }
            }
            return true;
        } else {
            log.errorLazy(() -> "Attempt to set quality=" + newQuality + " not from range (0, 100]");
            return false;
        }
    }
    
    /**
     * Consumes a pending change once. After setQuality(50, true), the first call returns true with
     * 50 and the next returns false.
     */
    boolean takeQualityChange(MutableInt newQuality) {
        synchronized (quality) {
            if (qualityChanged) {
                newQuality.setValue(quality.get());
                qualityChanged = false;
                return true;
            }
        }
        return false;
    }
    
    /**
     * Sends the request byte, then expects the response byte, an 8-byte id, a 4-byte length and
     * the version bytes.
     */
    String negotiateVersion(DataInputStream htIn, DataOutputStream htOut) throws IOException {
        htOut.writeByte(AgentMessageType.MSG_REQUEST_VERSION.getCode());
        htOut.flush();

        byte b = htIn.readByte();
        if (b == AgentMessageType.MSG_RESPONSE_VERSION.getCode()) {
            // The id is read to keep the stream in step; the method never uses its value.
            long id = readLong(htIn);
            int len = readInt(htIn);
            byte[] versionInBytes = readBytes(htIn, len);
            // Decoded with the platform default charset and trimmed of surrounding whitespace.
            String version = new String(versionInBytes).trim();
            log.info(() -> "Working with Valeria version " + version);
            return version;
        } else {
            // Only the one byte is consumed on this path, and the method returns null.
            log.errorLazy(() -> "Unknown response " + b);
        } 
        return null;
    }
}
