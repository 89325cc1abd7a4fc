/*
 * Sends HTTP requests to an iOS device over a bridge socket opened through the device's USB
 * connection, or over ordinary networking when no socket is available. The factory method opens
 * the socket, init lazily builds the inherited client, and requests and form posts then run while
 * holding a lock that is the socket itself, so calls through execute and sendFormRequest on one
 * socket never interleave.
 */
package com.torlelin.image.agent.appiphone.uinative;

import com.torlelin.device.PortNotFoundOnDeviceException;
import com.torlelin.device.ios.usbmux.Port;
import com.torlelin.image.agent.iphone.iosbridge.IosDevice;
import com.torlelin.logging.Log4jConfigurator;

import java.io.IOException;
import java.net.Socket;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.log4j.Logger;

public class UsbHttpClient extends HttpCommandClient implements HttpExecutor {
	private static Logger _log =  Log4jConfigurator.getLogger(UsbHttpClient.class);
    Socket socket;
    /**
     * The socket itself when there is one, otherwise a private object; it serializes execute and
     * sendFormRequest.
     */
    private final Object lock;

    private UsbHttpClient(Socket socket) {
    	this.socket = socket;
        if (socket != null) {
            lock = socket;
        }
        else {
            lock = new Object();
        }
    }

    /**
     * Closes the bridge socket quietly; a null socket is tolerated.
     */
    public void close() {
        IOUtils.closeQuietly(socket);
    }
    
    /**
     * Only a usb transport with a device opens a bridge socket; the instrumentation port is opened
     * with an extra false argument. Any other transport, or a null device, yields a client without
     * a socket. Opening errors are rethrown as RuntimeException, logged first unless the port was
     * not found on the device.
     */
    public static synchronized UsbHttpClient createUsbClient(IosDevice device, Port port, String scType) {

        UsbHttpClient client = null;
        if (device != null) {
            try {
            	if ("usb".equals(scType)) {
            		Socket socket = null;
            		if (port.equals(Port.INSTRUMENTATION)) {
            			socket = device.openBridgeSocket(port, false);
            		} else {
            			socket = device.openBridgeSocket(port);
            		}
                    client = new UsbHttpClient(socket);
            	}
            } catch (Exception e) {
            	if (!(e instanceof PortNotFoundOnDeviceException)) {
            		_log.warn("Exception caught", e);
            	}
            	throw new RuntimeException(e.getMessage(), e);
            }
        }
        if (client == null) {
            client = new UsbHttpClient(null);
        }
        return client;
    }
    
    /**
     * With a socket, the client uses the non-pooling manager and registers the USB socket factory
     * for http on port 80, so every http request, whatever host it names, travels over the one
     * bridge socket; without one it is a default client. Connect timeout is 2 s, read timeout 60
     * s.
     */
    public synchronized void init() {
    	if (httpClient==null) {
            HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, 2000);
            HttpConnectionParams.setSoTimeout(httpParams, 60*1000);
            
    		if (socket != null) {
	            ClientConnectionManager manager = new NonPoolingConnManager();
	            
				SchemeSocketFactory ssf = new UsbSocketFactory(UsbHttpClient.this);
	            Scheme schm = new Scheme("http", 80, ssf);
	            manager.getSchemeRegistry().register(schm);
	            
	            httpClient = new DefaultHttpClient(manager, httpParams);
    		} else {
    			httpClient = new DefaultHttpClient(httpParams);
    		}
        }
    }
   
	public String sendFormRequest(String urlStr, String formBody) {
		String res = null;
		
		synchronized(lock) {
			res = super.sendFormRequest(urlStr, formBody);
		}
		return res;
	}
	
    /**
     * init runs before the lock is taken; it is synchronized on the instance separately.
     */
    public HttpResponse execute(HttpUriRequest req) throws IOException {
    	HttpResponse value = null;
    	
    	init();
        synchronized (lock) {
        	value = httpClient.execute(req);
        }
        return value;
    }

}
