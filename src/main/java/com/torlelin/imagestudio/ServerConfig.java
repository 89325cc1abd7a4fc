/*
 * Holds server connection settings, parsed from and printed back to a colon-separated string in
 * the order host:port:user:password:verifyCertificate:secure:loginProjectId. Once StudioConfig is
 * ready and the license is not on-premise, getHost, getPort and isSecure return fixed values.
 * toString, getHostPort and copy always use the stored fields.
 */
package com.torlelin.imagestudio;

import com.torlelin.application.StudioConfig;
import com.torlelin.licenseutil.LicenseState;

public class ServerConfig {
	
	private String host;
	private int port=80;
	private String userName;
	private String password;
	private boolean verifyCertificate = true;
	private boolean secure=false;
	private String loginProjectId = "";

	public ServerConfig() {
		
	}
	
	/**
	 * Fields are filled only when the string has enough parts. Example: h:8080:u:p sets host,
	 * port, user and password, keeping verifyCertificate true, secure false and an empty project
	 * id. A single part sets nothing, leaving host null and port 80.
	 */
	public ServerConfig(String config)
	{
		if (config != null)
		{
			String[] s = config.split(":");
	
	
			if (s.length > 1)
			{
				host = s[0];
				// A non-numeric port throws NumberFormatException.
				port = Integer.parseInt(s[1]);
			}
			if (s.length > 3)
			{
				userName = s[2];
				password = s[3];
			}
			if (s.length > 4)
			{
				verifyCertificate = Boolean.parseBoolean(s[4]);
			}
			if (s.length > 5)
			{
				secure = Boolean.parseBoolean(s[5]);
			}
			// split drops trailing empty parts, so a string ending in a colon, as toString gives
			// for an empty project id, has six parts and keeps the empty default.
			if(s.length > 6)
			{
				loginProjectId = s[6];
			}
		}
	}

	public String getHost()
	{
		// Before StudioConfig is ready, the stored host is returned whatever the license state.
		if(StudioConfig.ready)
		{
			LicenseState licenseState = LicenseState.getInstance();
			if(!licenseState.isOnPremise())
				return "service.example";
		}
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort()
	{
		if(StudioConfig.ready)
		{
			LicenseState licenseState = LicenseState.getInstance();
			if(!licenseState.isOnPremise())
				return 443;
		}
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getPassword() {
		return password;
	}

	public boolean isSecure() {
		if(StudioConfig.ready)
		{
			LicenseState licenseState = LicenseState.getInstance();
			if(!licenseState.isOnPremise())
				return true;
		}
		return secure;
	}
	
	public String getLoginProjectId()
	{
		return loginProjectId;
	}
	public void setLoginProjectId(String loginProjectId)
	{
		this.loginProjectId = loginProjectId;
	}
	public void setPassword(String password) {
		this.password = password;
	}

	public void setSecure(boolean secure) {
		this.secure = secure;
	}

	public ServerConfig copy() {
		ServerConfig conf = new ServerConfig();
		// This lowercases the user name on this object too, not only in the copy;
		// verifyCertificate is not copied and stays true in the new object.
		if (userName != null)
			userName = userName.toLowerCase();
		conf.setHost(host);
		conf.setPort(port);
		conf.setUserName(userName);
		conf.setPassword(password);
		conf.setSecure(secure);
		conf.setLoginProjectId(loginProjectId);
		return conf;
	}

	@Override
	public String toString()
	{
		// Uses the same field order the string constructor reads; null fields print as null.
		return host + ":" + port + ":" + userName + ":" + password + ":" + verifyCertificate+ ":"+ secure + ":" +loginProjectId;
	}
	
	public String getHostPort()
	{
		return host + ":" + port;
	}

	@Override
	public Object clone() {
		return copy();
	}
}
