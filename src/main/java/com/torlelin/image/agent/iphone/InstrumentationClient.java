package com.torlelin.image.agent.iphone;

import com.torlelin.device.PortNotFoundOnDeviceException;
import com.torlelin.device.DeviceUtils;
import com.torlelin.device.ios.usbmux.Port;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.appiphone.uinative.HttpExecutor;
import com.torlelin.image.agent.appiphone.uinative.UsbHttpClient;
import com.torlelin.image.agent.iphone.iosbridge.IosDevice;
import com.torlelin.logging.assertions.Assertions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.log4j.Logger;

public class InstrumentationClient {

	private static Logger _log = Logger.getLogger(InstrumentationClient.class);

	/**
	 * Each of the two attempts builds a fresh executor and URI. If both fail with a
	 * RuntimeException, the second one is rethrown.
	 */
	public static ByteArrayOutputStream sendGetRequest(IosDevice bridge, String instrumentationHost, String path, Map<String, String> params, Port from) {
		checkBridgeType(from);
		// Callers that pass the same Port instance are serialized here.
		synchronized (from) {
			final int port = from.getPort();
			Throwable connectException = null;
			for (int i = 0; i < 2; ++i) {
				try {
					final HttpExecutor httpExecutor = UsbHttpClient.createUsbClient(bridge, from, instrumentationHost);
					final StringBuilder uri = new StringBuilder("http://");
					uri.append(DeviceUtils.getRemoteHost(instrumentationHost)).append(":").append(port).append('/').append(path);
					return executeGet(params, uri, httpExecutor);

				} catch (RuntimeException uqre) {
					// A PortNotFoundOnDeviceException cause gets a short message without a stack
					// trace. Other failures are logged in full.
					if (uqre.getCause() != null && uqre.getCause() instanceof PortNotFoundOnDeviceException) {
						_log.warn("Could not access device : could not connect to port " + port + " on device.");
					} else {
						_log.warn("Could not access device", uqre);
					}
					connectException = uqre;
				} catch (Throwable e) {
					_log.warn("An error occurred while accessing an iOS device: " + e);
					throw e;
				}
			}
			// Not null here, because every loop pass either returns, throws, or stores an
			// exception.
			throw (RuntimeException) connectException;
		}
	}

	/**
	 * Appends to the caller's StringBuilder. Parameters are not URL-encoded, and the trailing
	 * dummy=d absorbs the last '&': {a=1} yields path?a=1&dummy=d. An empty map adds no query
	 * string.
	 */
	public static ByteArrayOutputStream executeGet(Map<String, String> params, StringBuilder uri, HttpExecutor httpExecutor) {
		if (params.size() > 0) {
			uri.append('?');
			for (Map.Entry<String, String> param : params.entrySet()) {
				uri.append(param.getKey()).append('=').append(param.getValue()).append('&');
			}

			uri.append("dummy=d");
		}
		final HttpGet get = new HttpGet(uri.toString());
		final ByteArrayOutputStream output = new ByteArrayOutputStream();
		try {
			HttpResponse resp = httpExecutor.execute(get);

			int statusCode = resp.getStatusLine().getStatusCode();
			// A 2xx body is copied byte by byte. A 404 becomes a USER_INPUT_ERROR, and any other
			// status becomes DEVICE_INTERACTION carrying the status line.
			if (statusCode >= 200 && statusCode < 300) {
				InputStream respStream = resp.getEntity().getContent();
				int nextByte;
				while ((nextByte = respStream.read()) != -1) {
					output.write(nextByte);
				}
			} else {
				if (statusCode == 404) {
					throw new InternalException(null, "Unrecognized command sent to instrumentation. Are you using an old instrumentation version?", InternalException.USER_INPUT_ERROR);
				} else {
					throw new InternalException(null, resp.getStatusLine().toString(), InternalException.DEVICE_INTERACTION);
				}
			}

			return output;
		} catch (InternalException ise) {
			throw ise;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Reads the whole file into memory and POSTs it as the raw body. The response is read without
	 * checking the status code.
	 */
	private static ByteArrayOutputStream executeUpload(Map<String, String> params, StringBuilder uri, HttpExecutor httpExecutor, File file) {
		if (params.size() > 0) {
			uri.append('?');
			for (Map.Entry<String, String> param : params.entrySet()) {
				uri.append(param.getKey()).append('=').append(param.getValue()).append('&');
			}

			uri.append("dummy=d");
		}

		byte[] contents = null;
		try {
			contents = Files.readAllBytes(Paths.get(file.getAbsolutePath()));
		} catch (IOException e) {
			throw new InternalException(e, e.getMessage(), InternalException.INTERNAL_ERROR);
		}

		final HttpPost post = new HttpPost(uri.toString());

		post.setEntity(new ByteArrayEntity(contents));
		final ByteArrayOutputStream output = new ByteArrayOutputStream();
		try {
			HttpResponse resp = httpExecutor.execute(post);
			InputStream respStream = resp.getEntity().getContent();
			int nextByte;
			while ((nextByte = respStream.read()) != -1) {
				output.write(nextByte);
			}
			return output;
		} catch (Exception e) {
			_log.warn("Could not access " + uri, e);
			throw new RuntimeException(e);
		}
	}

	public static ByteArrayOutputStream sendUploadRequest(IosDevice bridge, String instrumentationHost, String path, Map<String, String> params, File file, Port from) {
		checkBridgeType(from);
		synchronized (from) {
			final int port = from.getPort();
			Throwable connectException = null;
			for (int i = 0; i < 2; ++i) {
				try {
					final HttpExecutor httpExecutor = UsbHttpClient.createUsbClient(bridge, from, instrumentationHost);
					final StringBuilder uri = new StringBuilder("http://");
					uri.append(DeviceUtils.getRemoteHost(instrumentationHost)).append(":").append(port).append('/').append(path);
					// "/upload" goes after the path and before the query string. A null or missing
					// file raises InternalException with USER_INPUT_ERROR.
					if (file != null && file.exists()) {
						uri.append("/upload");
						return executeUpload(params, uri, httpExecutor, file);
					} else {
						_log.warn("File is not exist or null, could not upload file to instrumentation.");
						throw new InternalException(null, "File is not exist.", InternalException.USER_INPUT_ERROR);
					}
				} catch (RuntimeException uqre) {
					if (uqre.getCause() != null && uqre.getCause() instanceof PortNotFoundOnDeviceException) {
						_log.warn("Could not access device : could not connect to port " + port + " on device.");
					} else {
						_log.warn("Could not access device", uqre);
					}
					connectException = uqre;
				} catch (Throwable e) {
					_log.warn("Other error occorred while accessing an iOS device: " + e);
					throw e;
				}
			}
			throw (RuntimeException) connectException;
		}
	}

	/**
	 * Fails through Assertions, logging to this class's logger, unless the port matches OLD_UI.
	 */
	private static void checkBridgeType(Port bridgeType) {
		Assertions.assertTrue(bridgeType.matches(Port.OLD_UI), "The passed bridgeType must comply with BridgeType.old_ui", _log);
	}
}
