package com.torlelin.lcmt.connect;

import java.io.Serializable;

/**
 * Simple bean that represents server configuration
 * 
 *
 */
public class ServerConfig implements Serializable {

	private String url;
	private String userName;
	private String password;

	/**
	 * @return the url
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * @param url the url to set
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * @return the userName
	 */
	public String getUserName() {
		return userName;
	}

	/**
	 * @param userName the userName to set
	 */
	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * @return the password
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * @param password the password to set
	 */
	public void setPassword(String password) {
		this.password = password;
	}
	
	public int getPort() {
		Integer port = 80;
		if (url != null) {
			String[] parts = url.split(":");
			if (parts.length > 0) {
				String part = parts[parts.length-1];
				try {
					port = Integer.parseInt(part);
				}
				catch (NumberFormatException ex) {
					// no port so the default above will be used
				}
			}
		}
		return port;
	}

	public String getHost() {
		String host = url;
		if (url != null) {
			String[] parts = url.split(":");
			if (parts.length > 0) {
				String part = parts[parts.length-1];
				try {
					Integer.parseInt(part);
					host = url.substring(0, url.lastIndexOf(":"));
				}
				catch (NumberFormatException ex) {
					// no port
				}
			}
		}
		return host;
	}
}
