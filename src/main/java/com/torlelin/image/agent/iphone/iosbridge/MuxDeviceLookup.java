/*
 * A single static lookup, used by IosBridgeConnection for non-loopback hosts. It opens a socket
 * and reads mux messages until a matching attach arrives or the deadline passes, then queries the
 * cache. The socket is closed in a finally block before any fallback.
 */
package com.torlelin.image.agent.iphone.iosbridge;

import com.torlelin.device.ios.usbmux.MuxEndpoint;
import com.torlelin.device.ios.usbmux.MuxProtocolHandler;
import com.torlelin.device.ios.usbmux.UsbDeviceInfo;
import com.torlelin.image.agent.cloudcache.CloudServerCache;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;

import javax.net.SocketFactory;

import lombok.SneakyThrows;

/**
 * Utility to get the usbmux device id of a device by its serial number.
 * Listens for attached devices using the usbmux protocol and falls back to the cloud server cache.
 */
public class MuxDeviceLookup {

    @SneakyThrows
    public static int resolveDeviceId(String host, int port, String serial, SocketFactory socketFactory) {
        Socket socket;
        // With a socket factory, the port argument is ignored and the standard mux endpoint port
        // is used; without one, a plain socket connects to host:port, waiting up to 30 seconds.
        if(socketFactory != null) {
            socket = socketFactory.createSocket(host, MuxEndpoint.DEFAULT_PORT);
        } else {
            socket = new Socket();
            socket.connect(new InetSocketAddress(host, port), 30 * 1000);
        }
        try {
            MuxProtocolHandler muxClient = new MuxProtocolHandler(socket);
            long endtime = System.currentTimeMillis() + 30 * 1000;
            muxClient.startListening();
            // The 30-second deadline is checked between reads, and each read is given a 30-second
            // timeout; null results and non-attach messages are skipped.
            while (System.currentTimeMillis() < endtime) {
                Map message = muxClient.readMessageWithTimeout(30 * 1000);
                if (message != null && muxClient.attachedMessageType.equals(message.get("messageType"))) {
                    UsbDeviceInfo deviceInfo = (UsbDeviceInfo) message.get("USBMuxDevice");
                    IosDevice device = new IosDevice(deviceInfo);
                    if (device.getSerialNumber().equals(serial)) {
                        return device.getDeviceId();
                    }
                }
            }
        } finally {
            socket.close();
        }

        // Reached only after the deadline; the cached iosDeviceId string must parse as an int, or
        // NumberFormatException propagates.
        CloudServerCache.CACHE.pollDevices();
        String iosDeviceId = CloudServerCache.CACHE.getDevice(serial).getIosDeviceId();
        return Integer.parseInt(iosDeviceId);
    }

}
