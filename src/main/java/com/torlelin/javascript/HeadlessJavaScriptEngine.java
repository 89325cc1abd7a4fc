/*
 * Runs JavaScript with the Rhino engine and no device behind it. A single enum instance checks
 * syntax and evaluates scripts, while the device calls throw.
 */
package com.torlelin.javascript;

import com.torlelin.device.Device;
import com.torlelin.device.HybridWebElement;

import java.awt.Rectangle;
import java.util.Collections;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;

public enum HeadlessJavaScriptEngine implements JavaScriptUtils {
	INSTANCE;

	private Context context = Context.enter();

	/**
	 * Reports a syntax problem by returning the exception instead of throwing it; null means the
	 * script compiled.
	 */
	public Exception checkSyntax(String script) {
		try {
			Context context = Context.enter();
			context.compileString(script, "line", 0, null);
			return null;
		} catch (Exception e) {
			return e;
		}
	}

	@Override
	public String runJavaScript(String script, long currentThreadID) {
		try {
			String fixedScript = HybridWebElement.initAndCompressWithJsonResult(script, true, 0.);
			Context context = Context.enter();
			// A fresh standard scope per call keeps globals from one script out of the next. The
			// result must be a String, or the cast throws ClassCastException.
			ScriptableObject scope = context.initStandardObjects();
			return (String) context.evaluateString(scope, fixedScript, "line", 1, null);
		} finally {
			Context.exit();
		}
	}

	@Override
	public Rectangle getLocationOnDevice() {
		throw new RuntimeException("HeadlessJavaScriptUtils is headless, hence no device location...");
	}

	@Override
	public Device getDevice() {
		throw new RuntimeException("HeadlessJavaScriptUtils is headless, hence no device...");
	}

	@Override
	public Map<String, String> getScriptContext() {
		return Collections.emptyMap();
	}
}
