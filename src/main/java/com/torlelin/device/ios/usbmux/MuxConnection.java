/*
 * Opens a socket to the usbmux service and turns it into a tunnel to one port on one device. open
 * records the target; connect opens the socket, sends a Connect request for the device id the
 * subclass supplies through getBridgePort, and waits for the reply. After success the socket
 * itself is the tunnel, exposed through getSocket. Subclasses must set whatever getBridgePort
 * reads before calling open.
 */
package com.torlelin.device.ios.usbmux;

import com.torlelin.utils.Platform2;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;

import javax.net.SocketFactory;

import org.apache.log4j.Logger;
import org.newsclub.net.unix.AFUNIXSocket;
import org.newsclub.net.unix.AFUNIXSocketAddress;

public abstract class MuxConnection extends MuxEndpoint {
    protected static Logger _log = Logger.getLogger(MuxConnection.class);

    /**
     * Set true only after a successful Connect reply and reset by close.
     */
    public Boolean connected = false;
	public Boolean active = false;
	String connectedHost = null;
    long connectedPort = -1;
    private Port portInfo = null;
    protected String requestedHost = null;

    long portNumber = -1;

	public MuxConnection(String host, int port, SocketFactory socketFactory) {
		super(host, port, socketFactory);
	}

    public MuxConnection() {}


    protected void open(String host, Port portName, int portNumber) {
        this.requestedHost = host;
        this.portInfo = portName;
        this.portNumber = portNumber;
        connect();
    }

	private void connect() {
		openSocket();
        int bridgePort = getBridgePort();
        try {
            bridge.connectDevice(bridgePort, portNumber);
            // The reply must come within 5 s; result code 3 surfaces as
            // PortNotFoundOnDeviceException, other failures as MuxProtocolException or I/O errors.
            bridge.readMessageWithTimeout(5000);
        } catch (Throwable t) {
            // Closes the half-opened socket before rethrowing, so a failed connect leaves no
            // socket open.
            close();
            throw t;
        }
        connected = true;
        connectedHost = requestedHost;
        connectedPort = portNumber;
	}

    protected abstract int getBridgePort();

    protected void openSocket()  {
	    try {
            try {
                socket = new Socket(Proxy.NO_PROXY);
                // On macOS a local host goes through the usbmux unix socket instead of TCP,
                // wrapped in UnixDomainSocket and labelled with the port's name; the plain socket
                // created above is then dropped unconnected.
                if(Platform2.isOsx() && (host.equalsIgnoreCase("localhost") || host.equals("127.0.0.1"))){
                    File file = new File ("/var/run/usbmuxd");
                    socket = new UnixDomainSocket(AFUNIXSocket.newInstance(), portInfo.name());
	                socket.connect (new AFUNIXSocketAddress(file),30000);
                }else if (socketFactory != null) {
                    // A remote service is reached through the factory at DEFAULT_PORT, not the
                    // port field.
                    socket = socketFactory.createSocket(host, DEFAULT_PORT);
                } else {
                    socket.connect(new InetSocketAddress(host, port), 30000);
                }
            } catch (IOException e) {
                // Wraps any connect failure in a message about the local device service, keeping
                // the cause.
                throw new IOException("Failed to connect a socket to Apple Mobile Device Service (AMDS). \n" +
				    "Please verify iTunes is properly installed on your machine, and AMDS is running, \n" +
				    "or try to stop and restart the service.", e);
            }
		    bridge = new MuxProtocolHandler(socket);
	    } catch (Throwable t) {
	        throw sneakyThrow(t);
	    }
	}

	@Override
	public void close() {
		try {
			// The flags are cleared only when the close succeeds; if it throws, they keep their
			// values and the error is only logged.
			socket.close();
			connected = false;
			active = false;
		} catch (IOException e) {
			MuxConnection._log.warn("Exception during bridge close", e);
		}
	}

    public Socket getSocket() {
        return socket;
    }

    // Rethrows any throwable unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
