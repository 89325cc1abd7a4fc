package com.torlelin.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ProxyOverrideSelectorTest {
	/**
	 * An unresolved address avoids any name lookup when the proxy is built.
	 */
	private final Proxy proxy = new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved("127.0.0.1", 3128));
	private final ProxyOverrideSelector selector = ProxyOverrideSelector.getInstance();

	@AfterEach
	void reset() {
		// The selector is a singleton, so the override and delegate are cleared for later tests.
		selector.setOverride(null, -1);
		selector.setDelegate(null);
	}

	@Test
	void overrideSendsOnlyTheCloudServerThroughTheDelegate() {
		selector.setDelegate(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				return List.of(proxy);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
			}
		});
		// With no override set, every URI goes to the delegate.
		assertEquals(List.of(proxy), selector.select(URI.create("http://other:80/")));
		selector.setOverride("cloud.local", 8090);
		// With an override, only a URI with that exact host and port reaches the delegate. Another
		// port or host gets NO_PROXY.
		assertEquals(List.of(proxy), selector.select(URI.create("https://cloud.local:8090/api")));
		assertEquals(List.of(Proxy.NO_PROXY), selector.select(URI.create("https://cloud.local:8091/api")));
		assertEquals(List.of(Proxy.NO_PROXY), selector.select(URI.create("http://other:8090/")));
	}
}
