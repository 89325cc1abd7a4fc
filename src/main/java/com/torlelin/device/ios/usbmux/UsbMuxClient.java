/*
 * Keeps one long-lived connection to the usbmux service and turns its pushed attach and detach
 * messages into DeviceEventListener calls. The constructor opens the socket and starts a
 * ListenerThread, which sends Listen, passes each message it reads to handleMessage, and calls
 * openConnection again after a failure. close() sets the volatile closed flag before closing the
 * socket, so the thread treats the resulting read error as shutdown rather than as a failure to
 * recover from.
 */
package com.torlelin.device.ios.usbmux;

import com.torlelin.utils.Platform2;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.util.Map;

import javax.net.SocketFactory;

import org.apache.log4j.Logger;
import org.newsclub.net.unix.AFUNIXSocket;
import org.newsclub.net.unix.AFUNIXSocketAddress;

/**
 * Listens to the USBMux service for iOS device attach and detach events and
 * reports them to a {@link DeviceEventListener}.
 */

public class UsbMuxClient extends MuxEndpoint {
	static Logger _log = Logger.getLogger(UsbMuxClient.class);
	/**
	 * Set by ListenerThread once Listen has been sent and cleared on reconnect or when the thread
	 * exits; listen() refuses while it is true.
	 */
	Boolean listening = false;

	/**
	 * Written by close() and read by the listener thread, hence volatile.
	 */
	volatile boolean closed = false;

    private Thread listenerThread;

	DeviceEventListener deviceListener;

    public UsbMuxClient(DeviceEventListener deviceListener) throws MuxProtocolException {
		this.deviceListener = deviceListener;
		init();
	}

	private void init() throws MuxProtocolException {
		openConnection();
		listen();
	}

    /**
     * Replaces both socket and bridge, so the new MuxProtocolHandler restarts its tag at 1;
     * timeout 0 lets reads block until a message arrives, as the listener loop expects.
     */
    final void openConnection() {
        try {
            _log.info("Initializing connection to Apple Mobile Device service");

            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) { }
            }

            socket = createSocket(host, port, socketFactory);
        	bridge = new MuxProtocolHandler(socket);
            socket.setSoTimeout(0);
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
    }

    private static Socket createSocket(String host, int port, SocketFactory socketFactory) {
        try {
            Socket socket = new Socket(Proxy.NO_PROXY);
            // A local host uses the unix socket on macOS and TCP to host:port elsewhere, each with
            // a 10 s connect timeout; a remote host needs a socket factory and goes to
            // DEFAULT_PORT.
            if (host.equalsIgnoreCase("localhost") || host.equalsIgnoreCase("127.0.0.1")) {
                if(Platform2.isOsx()) {
                    File file = new File("/var/run/usbmuxd");
                    socket = AFUNIXSocket.newInstance();
                    socket.connect(new AFUNIXSocketAddress(file), 10000);
                } else {
                    socket.connect(new InetSocketAddress(host, port), 10000);
                }
            } else if (socketFactory != null) {
                socket = socketFactory.createSocket(host, DEFAULT_PORT);
            } else {
                throw new IllegalStateException("UsbMuxClient for remote cloud agent was created without SocketFactory");
            }
            return socket;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

	public void listen() throws MuxProtocolException {
		if (listening) {
			throw new MuxProtocolException("MuxConnection is allready listenning.");
		}

		listenerThread = new ListenerThread(this, "MuxListenning " + host + ":" + port);
		listenerThread.start();
    }

    final void handleMessage(Map<String, Object> message) {
		// Only messages whose messageType equals the Attached or Detached constant exactly are
		// dispatched; Result and Paired messages are ignored.
		if(message.get("messageType").equals(bridge.attachedMessageType)) {
            UsbDeviceInfo device = (UsbDeviceInfo) message.get("USBMuxDevice");
            deviceListener.onDeviceAttached(this, device);
		} else if(message.get("messageType").equals(bridge.detachedMessageType)) {
            Integer deviceId = (Integer) message.get("DeviceId");
            deviceListener.onDeviceDetached(this, deviceId);
		}
	}

    @Override
    public void close() {
        // Set first so that the listener thread, woken by the socket close below, returns quietly
        // instead of reconnecting.
        closed = true;

        super.close();

        if (listenerThread != null) {
            listenerThread.interrupt();
        }

        _log.info("Closing iOS devices listener for " + getHost());
        deviceListener.onListenerClosed(this);
    }

    // Rethrows any throwable unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
