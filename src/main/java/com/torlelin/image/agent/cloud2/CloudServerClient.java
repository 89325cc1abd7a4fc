package com.torlelin.image.agent.cloud2;

import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.EncryptUtils;
import com.torlelin.utils.TempFileManager;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import lombok.SneakyThrows;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.log4j.Logger;

/**
 * Sends application instrumentation, keystore upload and access key requests to the Cloud Server.
 */
public class CloudServerClient {
	private static final Logger log = Logger.getLogger(CloudServerClient.class);
	/**
	 * Send instrumentation request to cloud server
	 *
	 * @param server the cloud server host name or IP
	 * @param port the cloud server port
	 * @param username the cloud server user name
	 * @param password the cloud server's user password
	 * @param secure if true then use HTTPS and not HTTP
	 * @param file to instrument
	 * @param deviceSerialNumber the IOS device serial number
	 * @return file, instrumented file
	 * @throws InternalException
	 */
	public static File instrumentIosApp(String server, String port, String username, String password, boolean secure,
										File file, String deviceSerialNumber, boolean isInstrumentationNeeded) {
		// Both streams are closed in finally, so they start as null and every close is guarded
		// against that.
		FileOutputStream outputStream = null;
		InputStream inputStream = null;
		try {
			String url = buildUrl(server, port, secure, "/api/v1/applications/instrument");
			String encodedAuth = buildAuthHeader(username, password);
			CloseableHttpClient client = createHttpClient(secure);
			HttpPost httpPost = new HttpPost(url.toString());
			MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
			// The part name is the uploaded file's own name with the value "yes", sent alongside
			// the binary part named "file".
			entityBuilder.addTextBody(file.getName(), "yes", ContentType.TEXT_PLAIN);
			entityBuilder.addTextBody("deviceSerialNumber", deviceSerialNumber);
			entityBuilder.addTextBody("needToInstrument", String.valueOf(isInstrumentationNeeded));
			entityBuilder.addBinaryBody("file", new FileInputStream(file), ContentType.APPLICATION_OCTET_STREAM, file.getName());
			HttpEntity entity = entityBuilder.build();
			httpPost.setEntity(entity);
			httpPost.addHeader("Authorization", "Basic " + encodedAuth);
			log.info("Sending 'POST' request to URL : " + url + " file: " + file.getAbsolutePath() + " Device serial number: " + deviceSerialNumber);
			// send the request.
			CloseableHttpResponse response = client.execute(httpPost);
			// Any status other than 200, including other 2xx codes, counts as failure; the thrown
			// exception is caught below and wrapped again.
			if (!(response.getStatusLine().getStatusCode() == 200)) {
				String errorMessage = "Response: " + response.getStatusLine();
				log.error(errorMessage);
				throw new InternalException(null, errorMessage, InternalException.INTERNAL_ERROR);
			}
			inputStream = response.getEntity().getContent();
			// The response body is the instrumented app, copied in 4096-byte chunks into a new
			// temp file with an .ipa suffix.
			File tempFile = TempFileManager.getInstance().createTempFile2("app_", ".ipa","",true);
			//If the response is successful, save file.
			outputStream = new FileOutputStream(tempFile.getAbsolutePath());
			int length;
			byte[] buffer = new byte[4096];
			while ((length = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, length);
			}
			return tempFile;
		} catch (Exception e) {
			String errorMessage = "Cannot instrument iOS application on cloud server.";
			log.error(errorMessage, e);
			throw new InternalException(e, errorMessage, InternalException.INTERNAL_ERROR);
		} finally {
			try {
				if (outputStream != null) outputStream.close();
			} catch (IOException ignore) {
			}
			try {
				if (inputStream != null) inputStream.close();
			} catch (IOException ignore) {
			}
		}
	}

	/**
	 * Upload Custom Keystore to Cloud Server to sign iOS client
	 *
	 * @param server the cloud server host name or IP
	 * @param port the cloud server port
	 * @param username the cloud server user name
	 * @param password the cloud server's user password
	 * @param secure if true then use HTTPS and not HTTP
	 * @param keystorePath the keystore's file path
	 * @param keystorePassword the keystore's password
	 * @param alias the key's alias
	 * @param aliasPassword the alias password
	 * @return the keystore's file location on the server
	 * @throws InternalException
	 */
	public static String uploadCustomKeystore(String server, String port, String username, String password, boolean secure,
							 String keystorePath, String keystorePassword, String alias, String aliasPassword) {
		// This output stream is never assigned here, so only its null guard in finally ever runs.
		FileOutputStream outputStream = null;
		InputStream inputStream = null;
		try {
			String url = buildUrl(server, port, secure, "/api/v1/applications/uploadCustomKeystore");
			String encodedAuth = buildAuthHeader(username, password);
			CloseableHttpClient client = createHttpClient(secure);
			HttpPost httpPost = new HttpPost(url.toString());
			MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
			File keystoreFile = new File(keystorePath);
			entityBuilder.addTextBody("keyPassword", aliasPassword);
			entityBuilder.addTextBody("keystorePassword", keystorePassword);
			entityBuilder.addTextBody("alias", alias);
			entityBuilder.addBinaryBody("file", new FileInputStream(keystoreFile), ContentType.APPLICATION_OCTET_STREAM, keystoreFile.getName());
			HttpEntity entity = entityBuilder.build();
			httpPost.setEntity(entity);
			httpPost.addHeader("Authorization", "Basic " + encodedAuth);
			log.info("Sending 'POST' request to URL : " + url + " file: " + keystoreFile.getAbsolutePath());
			// send the request.
			CloseableHttpResponse response = client.execute(httpPost);
			if (!(response.getStatusLine().getStatusCode() == 200)) {
				String errorMessage = "Response: " + response.getStatusLine();
				log.error(errorMessage);
				throw new InternalException(null, errorMessage, InternalException.INTERNAL_ERROR);
			}
			// Expects a JSON body shaped {"data":{"path":...}}; a missing "data" object throws
			// NullPointerException, which becomes the wrapped InternalException.
			String output = IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8);
			Gson gson = new Gson();
			LinkedTreeMap<Object, Object> orgMap = new LinkedTreeMap<>();
			// Gson parses into a raw LinkedTreeMap, so nested objects also come back as
			// LinkedTreeMap and the cast below holds for JSON objects.
			LinkedTreeMap map = gson.fromJson(output, orgMap.getClass());
			LinkedTreeMap data = (LinkedTreeMap)map.get("data");
			return (String)data.get("path");
		} catch (Exception e) {
			String errorMessage = "Cannot upload custom keystore";
			log.error(errorMessage, e);
			throw new InternalException(e, errorMessage, InternalException.INTERNAL_ERROR);
		} finally {
			try {
				if (outputStream != null) outputStream.close();
			} catch (IOException ignore) {
			}
			try {
				if (inputStream != null) inputStream.close();
			} catch (IOException ignore) {
			}
		}
	}

	/**
	 * Get Access key
	 *
	 * @param server the cloud server host name or IP
	 * @param port the cloud server port
	 * @param username the cloud server user name
	 * @param password the cloud server's user password
	 * @param secure if true then use HTTPS and not HTTP
	 * @return String access key
	 * @throws InternalException
	 */
	public static String getAccessKey(String server, String port, String username, String password, boolean secure) {
		// Neither stream is assigned in this method; the finally block only keeps the shape used
		// by the others.
		FileOutputStream outputStream = null;
		InputStream inputStream = null;
		try {
			String url = buildUrl(server, port, secure, "/api/v1/grid/get-access-key");
			String encodedAuth = buildAuthHeader(username, password);
			CloseableHttpClient client = createHttpClient(secure);
			HttpGet httpGet = new HttpGet(url.toString());
			httpGet.addHeader("Authorization", "Basic " + encodedAuth);
			// send the request.
			CloseableHttpResponse response = client.execute(httpGet);
			if (!(response.getStatusLine().getStatusCode() == 200)) {
				String errorMessage = "Response: " + response.getStatusLine();
				log.error(errorMessage);
				throw new InternalException(null, errorMessage, InternalException.INTERNAL_ERROR);
			}
			String output = IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8);
			Gson gson = new Gson();
			LinkedTreeMap<Object, Object> orgMap = new LinkedTreeMap<>();
			LinkedTreeMap map = gson.fromJson(output, orgMap.getClass());
			LinkedTreeMap data = (LinkedTreeMap)map.get("data");
			// The key is read from the "data" object; a non-string JSON value fails the cast and
			// is reported as an InternalException.
			return (String)data.get("key");
		} catch (Exception e) {
			String errorMessage = "Cannot get Access Key";
			log.error(errorMessage, e);
			throw new InternalException(e, errorMessage, InternalException.INTERNAL_ERROR);
		} finally {
			try {
				if (outputStream != null) outputStream.close();
			} catch (IOException ignore) {
			}
			try {
				if (inputStream != null) inputStream.close();
			} catch (IOException ignore) {
			}
		}
	}

	/**
	 * Concatenates without checks, so the port must be non-empty and the path must begin with "/".
	 */
	private static String buildUrl(String server, String port, boolean secure, String extendedPath) {
		String protocol = secure ? "https" : "http";
		return protocol + "://" + server + ":" + port + extendedPath;
	}

	/**
	 * Produces the Basic auth value: Base64 of "username:password", using the platform default
	 * charset.
	 */
	private static String buildAuthHeader(String username, String password) {
		String decryptedPassword = null;
		try {
			// The password may arrive either encrypted or as plain text; if decryption throws, it
			// is used as given.
			decryptedPassword = EncryptUtils.decrypt(password, "ENCRYPTION_KEY_PLACEHOLDER");
		} catch (Exception ignored) {
			decryptedPassword = password;
		}
		String auth = username + ":" + decryptedPassword;
		byte[] encodedAuth = Base64.getEncoder().encode((auth.getBytes()));
		return new String(encodedAuth);
	}

	/**
	 * SSLContext.getDefault throws a checked exception, which SneakyThrows rethrows without
	 * declaring it.
	 */
	@SneakyThrows
	private static CloseableHttpClient createHttpClient(boolean secure) {
		// A new client is built on every call, and none of the callers above ever closes it.
		CloseableHttpClient client = null;
		if (secure) {
			client = HttpClients.custom()
					.setSSLContext(SSLContext.getDefault())
					.setSSLHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier())
					.build();
		} else {
			client = HttpClients.createDefault();
		}
		return client;
	}
}
