/*
 * Builds the maps that commands return. A success map holds status "true" plus a retKey naming the
 * entry that holds the value. An error map holds status "false" and an errorMessage. It also keeps
 * a static controller reference, which is null until setQtpAddinController is called.
 */
package com.torlelin.image.agent.qtpaddin;

import com.torlelin.device.Device;
import com.torlelin.image.agent.RpcHidden;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class QtpAddinControllerHelper {
	private static Logger log = Logger.getLogger(QtpAddinControllerHelper.class);
	private static QtpAddinControllerInterface controller = null;

	public static QtpAddinControllerInterface getInstance() {
		return controller;
	}

	public static void setQtpAddinController(QtpAddinControllerInterface prams) {
		controller = prams;
	}

	public static Device lastFocused = null;

	public static int imageScaleInto = 500;

	@RpcHidden
	public static Map<String, Object> buildErrorMessageMap(Throwable e) {
		String errorMsg = "";
				// Walks the whole cause chain and writes one SimpleName: message line for each,
				// for example "IOException: closed\nEOFException: null\n".
				Throwable cause = e;
		while (cause != null) {
			errorMsg += cause.getClass().getSimpleName() + ": " + cause.getMessage() + "\n";
			cause = cause.getCause();
		}
		log.error("Exception: ", e);
		return buildErrorMessageMap(errorMsg);
	}

	@RpcHidden
	public static Map<String, Object> buildErrorMessageMap(String errMsg) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("status", "false");
		if (errMsg != null) {
			// A longer message keeps its first 999 characters and a note; a null message leaves
			// errorMessage out but is still logged.
			if (errMsg.length() > 1000) {
				map.put("errorMessage", errMsg.substring(0, 999) + "...\n<Message to long. See full message in log>");
			} else {
				map.put("errorMessage", errMsg);
			}
		}
		log.error("Returned map message: " + errMsg);
		return map;
	}

	@RpcHidden
	public static Map<String, Object> buildSimpleResponseMap(String retKey, Object retValue) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("status", "true");
		map.put("retKey", retKey);
		map.put(retKey, retValue);
		return map;
	}
}
