/*
 * Picks proxies through an optional delegate selector, optionally narrowed to a single host and
 * port. One shared instance holds the delegate and the override, set by setDelegate and
 * setOverride; select and connectFailed read them on every call. Without a delegate, every
 * connection goes direct.
 */
package com.torlelin.proxy;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class ProxyOverrideSelector extends ProxySelector {
    private static ProxyOverrideSelector instance = new ProxyOverrideSelector();
    private ProxySelector delegate = null;
    private String overrideHost = null;
    /**
     * A null host means no override; uri.getPort() is also -1 when the URI names no port.
     */
    private int overridePort = -1;

    private ProxyOverrideSelector() {}

    public static ProxyOverrideSelector getInstance() {
        return instance;
    }
    public void setDelegate(ProxySelector delegate) {
        this.delegate = delegate;
    }
    public void setOverride(String host, int port) {
        overrideHost = host;
        overridePort = port;
    }
    @Override
    public List<Proxy> select(URI uri) {
        if (null == uri) {
            throw new IllegalArgumentException("URI can't be null.");
        }
        if (null != overrideHost) {
            // Only the configured host and port go through the delegate; everything else is direct
            if (overrideHost.equals(uri.getHost()) && overridePort == uri.getPort()) {
                if (delegate != null) {
                    return delegate.select(uri);
                }
            }
            // Also reached when the host and port match but no delegate is set.
            ArrayList<Proxy> l = new ArrayList<>();
            l.add(Proxy.NO_PROXY);
            return l;
        }
        if (delegate != null) {
            return delegate.select(uri);
        }
        ArrayList<Proxy> l = new ArrayList<>();
        l.add(Proxy.NO_PROXY);
        return l;
    }
    @Override
    public void connectFailed(URI uri, SocketAddress sa, IOException e) {
        // Failures are ignored when no delegate is set.
        if (delegate != null) {
            delegate.connectFailed(uri, sa, e);
        }
    }
}
