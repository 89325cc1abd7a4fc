package com.torlelin.image.agent.qtpaddin.web;

import com.torlelin.javascript.JavaScriptUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

/**
 * The MAuto script library (MAutoLib.js beside this class): it is sent with each call into the web
 * view of a web element, and it describes the web classes the add-in shows.
 */
public class MAutoLib {
	private static final Gson gson = new Gson();
	private static String script;
	private static List<Map<String, Object>> webEnvironment;

	/**
	 * Once loaded, the script is kept. A missing resource leaves it null, so every call throws
	 * until the resource is found.
	 */
	static synchronized String getScript() {
		if (script == null) {
			try (InputStream in = MAutoLib.class.getResourceAsStream("MAutoLib.js")) {
				if (in == null)
					throw new MAutoLibMissingException();
				script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			} catch (IOException e) {
				throw new MAutoLibMissingException();
			}
		}
		return script;
	}

	/**
	 * The web classes, each a map of name, iconIndex, description, defaultOperation, properties and
	 * functions, as the library declares them.
	 */
	public static synchronized List<Map<String, Object>> getWebEnvironment() {
		if (webEnvironment == null) {
			// Context.enter binds a Rhino context to this thread; the exit in finally pairs with
			// it even when evaluation throws.
			Context cx = Context.enter();
			try {
				Scriptable scope = cx.initStandardObjects();
				// The library is evaluated locally only to read its environment. Gson reads
				// untyped numbers such as iconIndex as Double.
				String json = (String) cx.evaluateString(scope, getScript() + "\nJSON.stringify(MAutoLib.environment);", "MAutoLib.js", 1, null);
				webEnvironment = gson.fromJson(json, new TypeToken<List<Map<String, Object>>>() {}.getType());
			} finally {
				Context.exit();
			}
		}
		return webEnvironment;
	}

	public static Map<String, Object> getAllProperties(MWebProxy element, JavaScriptUtils context) {
		return (Map<String, Object>) call(context, "MAutoLib.allProperties(" + element.web_id + ")");
	}

	public static Object[] getProperties(MWebProxy element, String[] names, JavaScriptUtils context) {
		// Names, method names and arguments are written as JSON, which JavaScript reads as
		// literals, so any quotes in them are escaped.
		return ((List<?>) call(context, "MAutoLib.properties(" + element.web_id + ", " + gson.toJson(names) + ")")).toArray();
	}

	public static Object runOnElement(MWebProxy element, String userScript, String name, JavaScriptUtils context) {
		// The script becomes the body of a function whose single parameter is called name. The
		// newline before the brace keeps a trailing line comment from swallowing the brace.
		return call(context, "MAutoLib.runOnElement(" + element.web_id + ", function(" + name + ") {" + userScript + "\n})");
	}

	public static Object run(MWebProxy element, JavaScriptUtils context, String methodName, Object... arguments) {
		return call(context, "MAutoLib.run(" + element.web_id + ", " + gson.toJson(methodName) + ", " + gson.toJson(arguments) + ")");
	}

	static Object run(MWebProxy element, JavaScriptUtils context, String methodName, MWebProxy.MethodType type, Object[] arguments) {
		return call(context, "MAutoLib.run(" + element.web_id + ", " + gson.toJson(methodName) + ", " + gson.toJson(arguments)
				+ ", " + gson.toJson(type.name()) + ")");
	}

	/**
	 * Runs the expression in the web view with the library loaded; an error the library reports is
	 * thrown as MAutoLibResponseException.
	 */
	private static Object call(JavaScriptUtils context, String expression) {
		// The whole library goes with every call, so the web view needs no earlier state.
		// MAutoLib.call wraps the outcome in an object holding error or result.
		String json = context.runJavaScript(getScript() + "\nJSON.stringify(MAutoLib.call(function() { return " + expression + "; }));",
				Thread.currentThread().getId());
		Map<String, Object> response = gson.fromJson(json, new TypeToken<Map<String, Object>>() {}.getType());
		// Gson gives null for empty text or the text null.
		if (response == null)
			throw new MAutoLibResponseException("No response from the MAuto library");
		if (response.get("error") != null)
			throw new MAutoLibResponseException(response.get("error").toString());
		// A call with no error may still have a null result.
		return response.get("result");
	}
}
