/*
 * Sends commands as HTTP POST requests through the httpClient field, which subclasses set up in
 * init, and returns the response body as text. sendFormRequest posts a string as a URL-encoded
 * form field, and sendJsonRequest posts an object serialized to JSON with Gson. Both methods are
 * synchronized on the instance, so one request runs at a time per client. Each makes up to two
 * attempts, calling init before each one and clearing httpClient after any failure.
 */
package com.torlelin.image.agent.appiphone.uinative;

import com.torlelin.image.agent.wp.WPCommandData;
import com.torlelin.logging.Log4jConfigurator;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

public abstract class HttpCommandClient {
	private Logger log = Log4jConfigurator.getLogger(PooledHttpClient.class);

	/**
	 * Called before every attempt. It must leave httpClient non-null; otherwise execute throws
	 * NullPointerException, which is caught like any other failure.
	 */
	abstract protected void init();

	public synchronized String sendFormRequest(String uri, String form) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		String responseString = null;

		// The whole form string travels as a single field named $.
		params.add(new BasicNameValuePair("$", form));

		// Two attempts: the first failure is logged and retried, and the second is rethrown
		// wrapped in RuntimeException, so the loop either returns a body or throws.
		for (int i = 0; i < 2; i++) {
			HttpPost httpPost;
			init();

			try {
				StringBuilder urlWithParams = new StringBuilder(uri).append("?$=").append(URLEncoder.encode(form, "UTF-8").replaceAll("\\+", "%20"));

				httpPost = new HttpPost(uri);
				httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				httpPost.setHeader("Content-type", "text/html");

				HttpResponse response = httpClient.execute(httpPost);
				BufferedReader responseBuffer = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));

				StringBuilder responseBuilder = new StringBuilder();
				String value;
				// Each line gets a trailing newline, so a non-empty body always ends with one; an
				// empty body gives an empty string.
				while ((value = responseBuffer.readLine()) != null) {
					responseBuilder.append(value);
					responseBuilder.append("\n");
				}

				// Consuming the entity releases the connection for reuse.
				EntityUtils.consume(response.getEntity());
				responseString = responseBuilder.toString();
				break;
			} catch (Exception e) {
				if (i == 0) {
					log.debug("First iOS interaction failed going to retry. Exception:");
					e.printStackTrace();
				}
				// Cleared on every failure, so the next init call runs with no client set.
				httpClient = null;
				if (i == 1) {
					throw new RuntimeException(e);
				}
			}

		}
		return responseString;
	}

	protected HttpClient httpClient;

	public synchronized String sendJsonRequest(String uri, WPCommandData wpCommandData) {
		String responseString = null;
		for (int i = 0; i < 2; i++) {
			init();

			HttpPost httpPost = new HttpPost(uri);
			httpPost.setHeader("Content-type", "application/json");

			// Gson serializes the public and private fields of the command object into the request
			// body.
			Gson gson = new Gson();

			try {
				String json = gson.toJson(wpCommandData);

				log.debug("JSon send: " + json);

				httpPost.setEntity(new StringEntity(json, "UTF-8"));
				HttpResponse response = httpClient.execute(httpPost);

				BufferedReader responseBuffer = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

				// Only the first line of the body is returned; the result is null if the body is
				// empty.
				responseString = responseBuffer.readLine();
				log.debug("Output: " + responseString);
				EntityUtils.consume(response.getEntity());
				break;
			} catch (Exception e) {
				if (i == 0) {
					log.debug("First Windows Phone interaction (URI=" + uri + ", command ='" + wpCommandData.toString() + "') failed going to retry. Excpeiton:");
					e.printStackTrace();
				}
				// Cleared on every failure, so the next init call runs with no client set.
				httpClient = null;
				if (i == 1) {
					throw new RuntimeException(e);
				}
			}

		}
		return responseString;
	}
}
