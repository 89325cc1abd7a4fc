package com.torlelin.image.agent.android.adb.screen.injector;

import com.android.ddmlib.BridgesManager;
import com.android.ddmlib.DdmPreferences;
import com.android.ddmlib.IShellOutputReceiver;
import com.android.ddmlib.Log;
import com.android.ddmlib.MySyncService;
import com.android.ddmlib.NullOutputReceiver;
import com.android.ddmlib.RawImage;
import com.android.ddmlib.ShellCommandUnresponsiveException;
import com.android.ddmlib.TimeoutException;
import com.torlelin.device.DeviceController;
import com.torlelin.device.android.AndroidDevice;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;

import javax.imageio.ImageIO;

/**
 * Takes screenshots through the ADB server: runs screencap on the device into a file, then pulls
 * that file over a sync connection.
 */
public class AdbScreenGrabber {

    private static String screencapPath = "/system/bin/screencap";
    AndroidDevice device;
    int index = 0;
    boolean usePng = true;
    DeviceController adbDevice;

    public AdbScreenGrabber(AndroidDevice device) {
        this.device = device;
    }

    public AdbScreenGrabber(AndroidDevice device, boolean usePng, DeviceController adbDevice) {
        this(device);
        this.usePng = usePng;
        this.adbDevice = adbDevice;
    }

    boolean busy = false;
    MySyncService syncService = null;

    public BufferedImage captureScreenshot() {
        try {

            if (usePng) {
                // With -p screencap writes a PNG; without it the file is raw pixels behind a
                // header.
                executeShellCommand(screencapPath + " -p /sdcard/out.data", new NullOutputReceiver());
            } else {
                executeShellCommand(screencapPath + " /sdcard/out.data", new NullOutputReceiver());
            }
            byte[] b;
            // The sync service is created and used under the device lock, so one connection is
            // shared by all pulls for this grabber.
            synchronized (device)
            {
                if (syncService == null) {
                    String ip = "127.0.0.1";
                    int port = 5037;
                    if (adbDevice != null && adbDevice.getDeviceInfo().isRemote()) {
                        // A remote address must be "host:port"; anything without a colon fails
                        // here.
                        ip = adbDevice.getDeviceInfo().getRemoteAgent().split(":")[0];
                        port = Integer.parseInt(adbDevice.getDeviceInfo().getRemoteAgent().split(":")[1]);
                    }
                    // "localhost" is turned into the numeric address, likely so the bridge lookup
                    // matches one key.
                    if ("localhost".equals(ip)) {
                        ip = "127.0.0.1";
                    }
                    MySyncService s = new MySyncService(BridgesManager.getInstance().getBridge(ip, port).getSocketAddress(), device.getIDevice());


                    // A service is kept only after openSync succeeds, so a failed attempt is
                    // retried on the next call.
                    if (s.openSync()) {
                        syncService = s;
                    } else {
                        throw new Exception("Failed to open sync");
                    }
                }
                try {
                    b = syncService.pullFile("/sdcard/out.data", new NullSyncMonitor(this));
                } catch (Exception e) {
                    syncService = null;
                    throw e;
                }
            }
            if (usePng) {
                InputStream in = new ByteArrayInputStream(b);
                BufferedImage bufferedImage = ImageIO.read(in);
                in.close();
                return bufferedImage;
            }
            RawImage rawImage = new RawImage();
            int index = 0;
            int IMAGE_HEADER_SIZE = 12;


            byte[] buffer = b;
            int headerSize = 12;
            // An empty pull gives null rather than a zero-size image; the caller gets that null.
            if (buffer.length == 0) {
                return null;
            }
            // Only width and height are read from the 12-byte header; the four bytes after them
            // are skipped.
            byte[] metadata = new byte[IMAGE_HEADER_SIZE];
            System.arraycopy(buffer, 0, metadata, 0, IMAGE_HEADER_SIZE);
            ByteBuffer metadataBuf = ByteBuffer.wrap(metadata);
            metadataBuf.order(ByteOrder.LITTLE_ENDIAN);

            rawImage.width = metadataBuf.getInt();
            rawImage.height = metadataBuf.getInt();

            rawImage.bpp = 32;
            // Four bytes per pixel; for example 1080x1920 gives 8294400 bytes.
            rawImage.size = rawImage.width * rawImage.height * 4;

            rawImage.red_length = 8;
            rawImage.red_offset = 00;

            rawImage.green_length = 8;
            rawImage.green_offset = 8;

            rawImage.blue_length = 8;
            rawImage.blue_offset = 16;

            rawImage.alpha_length = 8;
            rawImage.alpha_offset = 24;


            Log.d("ddms", "image params: bpp=" + rawImage.bpp + ", size=" + rawImage.size
                    + ", width=" + rawImage.width + ", height=" + rawImage.height);


            byte[] rgb = new byte[rawImage.size];
            BufferedImage img = new BufferedImage(rawImage.width, rawImage.height, BufferedImage.TYPE_INT_ARGB);


            // Pixel data starts right after the header, so the buffer must hold 12 + size bytes or
            // the loop reads past its end.
            index = headerSize;

            // pixels are stored as RGBA bytes; pixels that are not fully opaque are painted red
            for (int y = 0; y < rawImage.height; y++) {
                for (int x = 0; x < rawImage.width; x++) {
                    byte r = buffer[index];
                    byte g = buffer[index + 1];
                    byte b1 = buffer[index + 2];
                    byte a = buffer[index + 3];
                    index += 4;
                    int argb = (a & 0xff) << 24 | ((r & 0xff) << 16) | ((g & 0xff) << 8) | (b1 & 0xff);

                    // A byte of -1 is 0xff, so any pixel that is not fully opaque becomes pure red
                    // with zero alpha.
                    if (a != -1) {
                        argb = 0xff0000;
                    }
                    // Has no effect on an int; the value is passed on unchanged.
                    argb = argb & 0xffffffff;
                    img.setRGB(x, y, argb);
                }
            }

            // Checked exceptions go out unchanged through sneakyThrow, even though the method
            // declares none.
            return img;
        }catch (Throwable t) { throw sneakyThrow(t); }
    }

    /**
     * Runs a shell command on this grabber's device through the ADB server it is attached to.
     * <p/>This will output the result of the command to the given <var>receiver</var>.
     *
     * @param command  the shell command to execute
     * @param receiver the {@link IShellOutputReceiver} that will receives the output of the shell
     *                 command
     */
    public void executeShellCommand(String command, IShellOutputReceiver receiver)
    {
        String ip = "127.0.0.1";
        int port = 5037;
        if (adbDevice != null && adbDevice.getDeviceInfo().isRemote()) {
            ip = adbDevice.getDeviceInfo().getRemoteAgent().split(":")[0];
            port = Integer.parseInt(adbDevice.getDeviceInfo().getRemoteAgent().split(":")[1]);
        }
        if ("localhost".equals(ip)) {
            ip = "127.0.0.1";
        }

        runShellCommand(BridgesManager.getInstance().getBridge(ip, port).getSocketAddress(), command, device, receiver, DdmPreferences.getTimeOut());
    }


    /**
     * Runs a shell command on the specified device
     * <p/>This will output the result of the command to the given <var>receiver</var>.
     * <p/>A receiver object must be provided.
     *
     * @param serverAddress           Address of the server
     * @param command                 the shell command to execute
     * @param device                  the Android device on which to execute the shell command
     * @param receiver                the {@link IShellOutputReceiver} that will receive the output
     *                                of the shell command
     * @param maxTimeToOutputResponse max time between command output, if current command
     *                                takes longer to respond, a {@link ShellCommandUnresponsiveException}
     *                                will be thrown
     * @throws TimeoutException                  in case of timeout on the connection
     * @throws IOException                       if adb rejects the command
     * @throws ShellCommandUnresponsiveException in case the shell command
     *                                           doesn't respond for maxTimeToOutputResponse ms
     * @throws IOException                       in case of I/O error on the connection
     */
    public static void runShellCommand(InetSocketAddress serverAddress, String command,
                                       AndroidDevice device, IShellOutputReceiver receiver, int maxTimeToOutputResponse)
    {
        try {
            Log.v("ddms", "execute: running " + command);
            SocketChannel adbChannel = null;
            try {
                adbChannel = SocketChannel.open(serverAddress);
                // Non-blocking mode is why the read and write helpers below poll with short sleeps
                // instead of blocking.
                adbChannel.configureBlocking(false);

                // select the proper device
                selectDevice(adbChannel, device);
                final String shellCommand = "shell:" + command;


                write(adbChannel, formAdbRequest(shellCommand));
                AdbReply resp = readAdbReply(adbChannel, false);
                if (!resp.okay) {
                    Log.e("ddms", "ADB rejected shell command (" + command + "): " + resp.message);
                    throw new IOException("ADB rejected the command: " + resp.message);
                }

                // Output is read in pieces of up to 1,000,000 bytes, and each piece goes to the
                // receiver as soon as it arrives.
                byte[] data = new byte[1000000];
                final ByteBuffer buf = ByteBuffer.wrap(data);

                int currentTimeToResponse = 0;
                while (true) {
                    if (receiver != null && receiver.isCancelled()) {
                        Log.v("ddms", "execute: cancelled");
                        break;
                    }

                    int count = adbChannel.read(buf);

                    if (count < 0) {
                        // we're at the end, we flush the output
                        receiver.flush();
                        Log.v("ddms", "execute '" + command + "' on '" + device
                                + "' : EOF hit. Read: " + count);
                        break;
                    } else if (count == 0) {
                        try {
                            // The timeout counts only time with no output; any data resets it, so
                            // a command that keeps printing never times out.
                            int wait = 25;
                            currentTimeToResponse += wait;
                            if (maxTimeToOutputResponse > 0
                                    && currentTimeToResponse > maxTimeToOutputResponse) {
                                throw new ShellCommandUnresponsiveException();
                            }
                            Thread.sleep(wait);
                        } catch (InterruptedException e) {
                        }
                    } else {
                        // reset the counter since we have data
                        currentTimeToResponse = 0;
                        if (receiver != null) {
                            receiver.addOutput(buf.array(), buf.arrayOffset(), buf.position());
                        }
                        // The buffer starts again from position zero, so each piece handed on
                        // holds only the bytes read since the last one.
                        buf.rewind();
                    }
                }
            } finally {
                if (adbChannel != null) {
                    adbChannel.close();
                }
                Log.v("ddms", "execute: returning");
            }
        }catch (Throwable t) { throw sneakyThrow(t); }
    }


    /**
     * With no device given nothing is sent, so later requests go to whatever device the ADB server
     * picks.
     */
    static void selectDevice(SocketChannel adbChan, AndroidDevice device)
            throws IOException {
        if (device != null) {
            // tell adb which device the following requests are meant for
            byte[] request = formAdbRequest("host:transport:" + device.getSerialNumber());
            write(adbChan, request);

            AdbReply resp = readAdbReply(adbChan, false);
            if (!resp.okay) {
                throw new IOException("ADB rejected the device: " + resp.message);
            }
        }
    }

    /**
     * Formats a request for the Android Debug Bridge to be send in a socket channel.
     * @param command the ADB command to run
     * @return the byte array containing the request in the proper format.
     */
    static byte[] formAdbRequest(String command) {
        // The length prefix is four uppercase hex digits; for example "shell:ls" (8 chars) becomes
        // "0008shell:ls". Commands of 65536 characters or more overflow the four digits.
        String cmdLen = String.format("%04X", command.length());
        String request = cmdLen + command;
        byte[] raw;

        try {
            // ISO-8859-1 maps one char to one byte, so the byte count matches the character count
            // in the prefix.
            raw = request.getBytes("ISO-8859-1");
        } catch (UnsupportedEncodingException uee) {
            uee.printStackTrace();
            return null;
        }

        assert raw.length == command.length() + 4;
        return raw;
    }


    /**
     * Reads the response from ADB after a command.
     * @param chan The socket channel that is connected to adb.
     * @param readDiagString If true, we're expecting an OKAY response to be
     *  followed by a diagnostic string. Otherwise, we only expect the
     *  OKAY/FAIL response.
     */
    static AdbReply readAdbReply(SocketChannel chan, boolean readDiagString) {
        AdbReply resp = new AdbReply();
        byte[] reply = new byte[4];

        read(chan, reply);
        if (isOkay(reply)) {
            resp.okay = true;
        } else {
            // A FAIL reply is always followed by a length-prefixed reason, so it is read no matter
            // what the caller asked for.
            readDiagString = true;  // look for a reason after the FAIL
            resp.okay = false;
        }

        try {
            if (readDiagString) {
                // length string is in next 4 bytes
                byte[] lenBuf = new byte[4];
                read(chan, lenBuf);

                String lenStr = replyToString(lenBuf);

                int len;
                try {
                    len = Integer.parseInt(lenStr, 16);
                } catch (NumberFormatException e) {
                    Log.w("ddms", "Expected digits, got '" + lenStr + "': "
                            + lenBuf[0] + " " + lenBuf[1] + " "
                            + lenBuf[2] + " " + lenBuf[3]);
                    Log.w("ddms", "reply was " + replyToString(reply));
                    // When the length is not hex the reply is returned with its default empty
                    // message.
                    return resp;
                }

                byte[] msg = new byte[len];
                read(chan, msg);

                resp.message = replyToString(msg);
                Log.v("ddms", "Got reply '" + replyToString(reply) + "', diag='"
                        + resp.message + "'");
            }
        } catch (Exception e) {
        }
        return resp;
    }
    /**
     * Fully reads data from the current {@link SocketChannel} into a given buffer,
     * with a default time out of {@link DdmPreferences#getTimeOut()}.
     *
     * @param chan     the channel to read the data from.
     * @param data     the buffer into which to put the read data.
     */
    static void read(SocketChannel chan, byte[] data) {
        readFully(chan, data, -1, DdmPreferences.getTimeOut());
    }
    /**
     * Fully reads data from the current {@link SocketChannel} into a given buffer. This call is
     * blocking until the buffer is filled, or we encounter some fatal error.
     * <p/>
     * A time out can be specified to be notified if the read operation does not fill the buffer
     * within a time limit; in that case a {@link TimeoutException} is thrown.
     *
     * @param chan    the channel to read the data from.
     * @param data    the buffer into which to put the read data.
     * @param length  the length to read. If -1 is given, the whole array is read.
     * @param timeout The time out value in milli-seconds. A <code>0</code> value means
     *                no time out will occur.
     * @throws IOException                in case of I/O error
     */
    static void readFully(SocketChannel chan, byte[] data, int length, int timeout) {
        try {
            // ByteBuffer.wrap sets the limit to length, so reading stops there rather than at the
            // end of the array.
            final ByteBuffer buf = ByteBuffer.wrap(data, 0, (length != -1) ? length : data.length);
            int numWaits = 0;
            int count;
            while (buf.position() != buf.limit()) {
                count = chan.read(buf);
                if (count < 0) {
                    Log.d("ddms", "read: channel EOF");
                    throw new IOException("EOF");
                } else if (count == 0) {
                    // numWaits counts 5 ms sleeps in a row without progress, so this approximates
                    // timeout milliseconds of no data; any progress resets it.
                    if (timeout != 0 && numWaits * 5 > timeout) {
                        Log.d("ddms", "read: timeout");
                        // non-blocking spin
                        // look for timeout (if there's no timeout, we'll probably spin forever)
                        throw new TimeoutException();
                    }
                    try {
                        // Interrupts are swallowed here, so they cannot cut a read short.
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                    }
                    numWaits++;
                } else {
                    numWaits = 0;
                }
            }
        }catch (Throwable t) { throw sneakyThrow(t); }
    }


    static String replyToString(byte[] data) {
        String result;
        try {
            result = new String(data, "ISO-8859-1");
        } catch (UnsupportedEncodingException uee) {
            uee.printStackTrace();
            result = "";
        }
        return result;
    }

    /**
     * Write until all data in "data" is written or the connection fails or times
     * out. This uses a default time out of {@link DdmPreferences#getTimeOut()}.
     *
     * @param chan the channel to write the data to.
     * @param data the buffer to write.
     */
    static void write(SocketChannel chan, byte[] data) {
        write(chan, data, -1, DdmPreferences.getTimeOut());
    }

    /**
     * Write until all data in "data" is written or the connection fails or times
     * out.
     * <p/>
     * A time out can be specified to be notified if the write operation does not finish
     * within a time limit; in that case a {@link TimeoutException} is thrown.
     *
     * @param chan    the channel to write the data to.
     * @param data    the buffer to write.
     * @param length  the length to write or <code>-1</code> to write the whole buffer.
     * @param timeout The time out value in milli-seconds. A <code>0</code> value means
     *                no time out will occur.
     */
    static void write(SocketChannel chan, byte[] data, int length, int timeout) {
        try {
            final ByteBuffer buf = ByteBuffer.wrap(data, 0, (length != -1) ? length : data.length);

            // Keep track of the number of consecutive 5 ms waits without progress
            int numWaits = 0;
            while (buf.position() != buf.limit()) {
                int count = chan.write(buf);
                if (count < 0) {
                    Log.d("ddms", "write: channel EOF");
                    throw new IOException("channel EOF");
                } else if (count == 0) {
                    if (timeout != 0 && numWaits * 5 > timeout) {
                        Log.d("ddms", "write: timeout");
                        // non-blocking spin
                        // look for timeout (if there's no timeout, we'll probably spin forever)
                        throw new TimeoutException();
                    }

                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                    }
                    numWaits++;
                } else {
                    numWaits = 0;
                }
            }
        }catch(Throwable t) { throw sneakyThrow(t); }
    }

    /**
     * The reply must hold at least four bytes; only the exact text OKAY counts as success.
     */
    static boolean isOkay(byte[] reply) {
        return (reply[0] == (byte)'O' && reply[1] == (byte)'K' &&
                reply[2] == (byte)'A' && reply[3] == (byte)'Y');
    }


    public void close() {

    }


    /**
     * Rethrows any Throwable, checked ones included, without wrapping; the return type only lets
     * callers write "throw".
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T { throw (T) t; }
}
