/*
 * Holds the outcome of a script evaluation: a result value with a type tag, a message, captured
 * console output and a success flag. Text that starts like a JSON object with a result field is
 * deserialized by Gson into this class. Any other text becomes a successful result carrying the
 * raw string.
 */
package com.torlelin.utils;

import com.google.gson.Gson;

import java.util.Map;

import org.apache.log4j.Logger;

public class JSResult {
	private Object result = null;
	private String resultType = "UNKNOWN";
	private String message = null;
	private String consoleLog = null;
	private boolean succeed = true;
	private static Logger _log = Logger.getLogger(JSResult.class);
	public JSResult(String res, String resType, String msg, String consoleLog, boolean suc) {
		result = res;
		resultType = resType;
		message = msg;
		this.consoleLog = consoleLog;
		succeed = suc;
	}
	
	public static JSResult createJSResult(String msg){
		if(msg == null)
			return null;
		// Only these two exact openings are recognized, so leading whitespace or a different first
		// field takes the plain-string path.
		if (msg.startsWith("{\"result\":") || msg.startsWith("{result:")) {
			return (new Gson()).fromJson(msg, JSResult.class);
		}else{
			return new JSResult(msg, null, null, null, true);
		}
	}
	
	public static String extractResult(String msg){
		if(msg == null)
			return null;
		if (msg.startsWith("{\"result\":") || msg.startsWith("{result:")) {
			return (new Gson()).fromJson(msg, JSResult.class).getResult();
		}else{
			return msg;
		}
	}

	/**
	 * @return String will be returned in regular case,
	 * or return Json String if response is Json Object
	 */
	public String getResult() {
		// Gson turns a JSON object in an untyped field into a map, so a map result is turned back
		// into JSON text.
		if (result instanceof Map<?,?>) {
			_log.debug("Javascript result is a map (most likely represent json object)");
			return (new Gson()).toJson(result).toString();
		}
		if(result == null){
			return null;
		}
		// Gson reads untyped numbers as doubles, so the "int" type truncates them: 3.0 becomes "3"
		// and 2.9 becomes "2".
		if("int".equals(resultType)){
			return Integer.toString((int) Double.parseDouble(result.toString()));
		}else{
			return result.toString();
		}
	}

	public Object getResultObject() {
		return result;
	}
	
	public String getResultType(){
		return resultType;
	}
	
	public String getMessage(){
		return message;
	}
	
	public boolean isSucceed(){
		return succeed;
	}
	public String getConsoleLog() {
		return consoleLog;
	}

	
}
