/*
 * Base for every command object. The executor injects the driver API, session data, parameters and
 * itself through the setters, then execute runs the subclass's runCommand. runCommand stores its
 * outcome with setResult, and execute wraps that outcome in a success response. An
 * STAppiumException becomes a response carrying its error code, and any other exception becomes
 * the generic failure.
 */
package com.torlelin.image.agent.appium.backend.commands;

import com.torlelin.image.agent.appium.backend.state.SessionData;
import com.google.gson.Gson;

import java.util.Map;

import org.apache.commons.collections.map.HashedMap;
import org.apache.log4j.Logger;

public abstract class BaseCommand implements CommandRunner {

	protected static Logger _log = Logger.getLogger(BaseCommand.class);
	protected AppiumDriverApi api;
	protected SessionData platform;
	protected Map<String, Object> params;
	protected CommandExecutor2 executor;
	private Object result;

	public BaseCommand() {
		result = null;
		params = new HashedMap();
	}

	protected void setResult(Object result) {
		this.result = result;
	}

	/**
	 * Strips one pair of brackets, and only when the text both starts with '[' and ends with ']':
	 * "[a, b]" gives "a, b", while "[a" stays as it is.
	 */
	protected String getUnbracketedParam(String name) {
		String r = params.get(name).toString();
		if (r.startsWith("[") && r.endsWith("]")) {
			r = r.substring(1, r.length() - 1);
		}
		return r;
	}

	protected String getStringParam(String name) {
		return params.get(name).toString();
	}

	protected Object[] getArrayParam(String name) {
		Object o = params.get(name);
		if (o instanceof Object[]) {
			return (Object[]) o;
		}
		return null;
	}

	protected byte[] getByteArray(String name) {
		return (byte[]) params.get(name);
	}

	protected Boolean getBooleanParam(String name) {
		return Boolean.parseBoolean(params.get(name).toString());
	}

	protected int getInt(String name) {
		// Parses the value as a double, then rounds half up, so "2.5" gives 3 and "-2.5" gives -2.
		// A missing key throws NullPointerException, which execute reports as the generic failure.
		return Long.valueOf(Math.round(Double.parseDouble(params.get(name).toString()))).intValue();
	}

	public void setApi(AppiumDriverApi api) {
		this.api = api;
	}

	public void setPlatform(SessionData platform) {
		this.platform = platform;
	}

	public void setExecutor(CommandExecutor2 executor) {
		this.executor = executor;
	}

	public void setParams(Map<String, Object> params) {
		this.params = params;
	}

	protected Map<String, Object> getMapParam(String name) {
		return (Map<String, Object>) params.get(name);
	}

	protected <T> T getObjectParam(String name, Class<T> clazz) {
		Gson gson = new Gson();
		return gson.fromJson(params.get(name).toString(), clazz);
	}

	/**
	 * Runs the command; its outcome is stored with {@link #setResult(Object)}.
	 */
	protected abstract void runCommand();

	@Override
	public final CommandResponse execute() {
		try {
			runCommand();
			return CommandResponse.success(result);
		} catch (STAppiumException e) {
			_log.error(String.valueOf(e), e);
			return CommandResponse.fromError(e.error);
		} catch (Exception e) {
			_log.error(String.valueOf(e), e);
			// Reports status 13, unknown error.
			return CommandResponse.failure();
		}
	}
}
