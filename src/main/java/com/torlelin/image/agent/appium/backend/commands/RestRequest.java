/*
 * Pairs an HTTP method with a URL. The static factories fix the method, and getMethodName returns
 * the enum constant's lowercase name, such as "post" for a request built with post.
 */
package com.torlelin.image.agent.appium.backend.commands;

public class RestRequest {
	final HttpMethod2 method;
	final String url;

	public RestRequest(HttpMethod2 method, String url) {
		this.method = method;
		this.url = url;
	}

	public static RestRequest get(String url) {
		return new RestRequest(HttpMethod2.get, url);
	}

	public static RestRequest post(String url) {
		return new RestRequest(HttpMethod2.post, url);
	}

	public static RestRequest delete(String url) {
		return new RestRequest(HttpMethod2.delete, url);
	}

	public String getMethodName() {
		return method.name();
	}

	public String getUrl() {
		return url;
	}
}
