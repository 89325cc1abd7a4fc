/*
 * Exposes a web view as a testable object whose commands drive the page by running JavaScript
 * through a delegate context. The constructor asks the device for that context and falls back to
 * the headless engine if the request throws. Every script, and the three interface methods, go
 * through that delegate. Load and Reload send a script and return at once, while WaitForPage polls
 * the page URL and document.readyState until both match the request or the deadline passes.
 */
package com.torlelin.image.agent.qtpaddin;

import com.torlelin.image.AgentCommands;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.qtpaddin.xmlgen.Type.VariantType;
import com.torlelin.javascript.HeadlessJavaScriptEngine;
import com.torlelin.javascript.JavaScriptUtils;
import com.torlelin.utils.ThreadWaits;

import java.awt.Rectangle;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONObject;
import org.springframework.stereotype.Component;

@Component
public class MWebView extends MObject implements JavaScriptUtils {
	/**
	 * The three document.readyState values; computeDistance maps user input onto one of them, and
	 * WaitForPage compares them with the state the page reports.
	 */
	public static final String LOADING = "loading";
	public static final String INTERACTIVE = "interactive";
	public static final String COMPLETE = "complete";

	/**
	 * Receives every script and location query; it is fixed at construction to either the device's
	 * context or the headless engine.
	 */
	private final JavaScriptUtils delegateContext;
	private static Map<String, AbstractTestableObject.PropertyMeta> propertiesMeta;

	static {
		// Copies the superclass's property metadata into a new map and replaces only its text
		// entry with one typed as String, so the superclass's map is left as it was.
		Class<? extends AbstractTestableObject> root = MWebView.class.getSuperclass().asSubclass(AbstractTestableObject.class);

		propertiesMeta = new HashMap<>(AbstractTestableObject.getPropsMeta(root));
		propertiesMeta.remove("text");
		propertiesMeta.put("text", new AbstractTestableObject.PropertyMeta("text", VariantType.String, false));
	}

	public MWebView(Collection<AbstractTestableObject.Property> properties,
					Collection<AbstractTestableObject.Property> childrenProperties, String id, ObjectID objID,
					ObjectID.InitSource source) {
		super(properties, childrenProperties, id, objID, source);
		JavaScriptUtils context;
		try {
			// Whatever the device returns becomes the script context; any exception leads to the
			// headless fallback below.
			context = getDevice().captureScreen(getLocator(), getDevice().getRange(1000L, 10000L), 0);
		} catch (Exception e) {
			Logger.getLogger(MWebView.class).error("failed to get javascript context from device: " + e.getMessage());
			context = HeadlessJavaScriptEngine.INSTANCE;
		}
		delegateContext = context;
		PROPERTIES_EXPIRE_TIME = 0;
	}

	@AbstractTestableObject.FunctionMeta(description = "Run JavaScript on this WebView", returnType = VariantType.Variant)
	public Map<String, Object> runScript(AgentCommands parent,
			@AbstractTestableObject.ArgMeta(name = "JavaScript", isMandatory = true) String javaScript,
			@AbstractTestableObject.ArgMeta(name = "Timeout", isMandatory = false, defaultValue = "10000") Integer timeout) {
		// The delegate's reply is passed on unparsed, giving for example {status: "true", retKey:
		// "result", result: <reply>}.
		String result = runJavaScript(javaScript, timeout);
		return QtpAddinControllerHelper.buildSimpleResponseMap("result", result);
	}

	@AbstractTestableObject.FunctionMeta(description = "Reload current page. If ClearCache if true, reloads the current page from the server.\n"
			+ "This function will not block until the page is ready. Use WaitForPage for that.")
	public Map<String, Object> Reload(AgentCommands parent,
			@AbstractTestableObject.ArgMeta(name = "ClearCache", isMandatory = false, defaultValue = "false") Boolean clearCache) {
		// The Boolean is concatenated as text, so ClearCache true yields location.reload(true);
		// the script gets 2000 ms.
		Map<String, Object> result = runScript(parent, "location.reload(" + clearCache + ");", 2000);
		// A fixed one-second pause follows whatever the script returned.
		ThreadWaits.sleep(1000);
		return result;
	}

	@AbstractTestableObject.FunctionMeta(description = "Load the given URL in the current page.\n"
			+ "This function will not block until the page is ready. Use WaitForPage for that.")
	public Map<String, Object> Load(AgentCommands parent, @AbstractTestableObject.ArgMeta(name = "URL", isMandatory = true) String url) {
		// The URL goes verbatim between double quotes in the assignment.
		return runScript(parent, "window.location.href = \"" + url + "\";", 2000);
	}

	@AbstractTestableObject.FunctionMeta(description = "Wait for the given URL to be loaded. This function does not actually load the URL.\n"
			+ "ReadyState of the loaded page can be specified (loading, interactive or complete).\n"
			+ "If IsRegex = true, the URL will be treated as a javaScript regular expression string (=/ + URL + /g).\n"
			+ "In case this is called right after reloading an existing URL, there's no guaranty that"
			+ "the page has already been reloaded.")
	public Map<String, Object> WaitForPage(AgentCommands parent, @AbstractTestableObject.ArgMeta(name = "URL", isMandatory = true) String url,
			@AbstractTestableObject.ArgMeta(name = "ReadyState", isMandatory = false, defaultValue = INTERACTIVE) String readyState,
			@AbstractTestableObject.ArgMeta(name = "IsRegex", isMandatory = false, defaultValue = "false") Boolean isRegex,
			@AbstractTestableObject.ArgMeta(name = "Timeout", isMandatory = false, defaultValue = "10000") Integer timeout) {

		// Absolute deadline; each poll is given only the time left until it.
		long expire = System.currentTimeMillis() + timeout;

		String result = "not checked yet.";
		String urlPrefix = "url:";
		String readyStatePrefix = "readyState:";
		// Pause between polls, raised by 200 at the top of each pass and capped at 2000: 1000,
		// 1200, and so on up to 2000. A failed script call waits a flat 200 ms instead.
		long timeoutPerCall = 800;
		while (true) {

			timeoutPerCall = timeoutPerCall < 2000 ? timeoutPerCall + 200 : timeoutPerCall;

			long timeLeft = expire - System.currentTimeMillis();
			if (timeLeft <= 0) {
				break;
			}
			// The script sets result to readyState:<state> when the URL matches and to
			// url:<current URL> otherwise, and the prefixes tell the two cases apart.
			String script = "\n";
			script += "var url = window.location.href;";
			if (isRegex) {
				// js regex is not valid here, as not a literal. check if it's valid by creating instance.
				script += "try {var match = url.match(new RegExp(" + JSONObject.quote(url) + ", 'g'));} catch (Exp) {throw 'Illegal Regex Syntax: /' + " + JSONObject.quote(url) + " + '/g';}";
			} else {
				script += "var match = url === '" + url + "';";
			}
			script += "if (match) {result = '" + readyStatePrefix + "' + (document.readyState ? document.readyState : '');}";
			script += "else {result = '" + urlPrefix + "' + url;}\n";
			try {
				String rawResult = runJavaScript(script, timeLeft);
				// The reply is read as JSON with succeed, result and errorMessage fields; a false
				// succeed is thrown so that it takes the catch path.
				JSONObject jsonObject = new JSONObject(rawResult);
				if (Boolean.TRUE.equals(jsonObject.get("succeed"))) {
					result = jsonObject.getString("result");
				} else {
					throw new InternalException(null, (String) jsonObject.get("errorMessage"), InternalException.DEVICE_INTERACTION);
				}
			} catch (Exception e) {
				// Unparsable replies, script errors and bad regular expressions are all recorded
				// and retried until the deadline.
				result =
						"Failed to retrieve current readyState. This is probably due to the new page not being loaded yet. Exception: " + e.getClass() + ": " + e.getMessage();
				ThreadWaits.sleep(200);
				continue;
			}

			if (result.startsWith(urlPrefix)) {
				// wrong page loaded, continue waiting.
				ThreadWaits.sleep(timeoutPerCall);
				continue;
			}
			if (result.startsWith(readyStatePrefix)) {
				// For example, readyState:complete splits into ["", "complete"], so index 1 holds
				// the state.
				String actualState = result.split(readyStatePrefix)[1];

				// This runs only once the URL matches, so an invalid ReadyState throws out of the
				// method here. loading accepts any state. interactive returns on interactive and
				// otherwise falls through to the complete check below. complete accepts only
				// complete. For example, asking for interactive while the page reports loading
				// sleeps and polls again.
				switch (computeDistance(readyState)) {
					case LOADING:
						return QtpAddinControllerHelper.buildSimpleResponseMap("status", "true");
					default:
					case INTERACTIVE:
						if (INTERACTIVE.equals(actualState)) {
							return QtpAddinControllerHelper.buildSimpleResponseMap("status", "true");
						}
					case COMPLETE:
						break;
				}

				if (COMPLETE.equals(actualState)) {
					return QtpAddinControllerHelper.buildSimpleResponseMap("status", "true");
				}
				ThreadWaits.sleep(timeoutPerCall);
				continue;
			}

			result = "Unexpected response for readyState: " + result;
			ThreadWaits.sleep(timeoutPerCall);
		}
		// Reached only through the deadline check at the top of the loop.
		return QtpAddinControllerHelper.buildErrorMessageMap("Timeout waiting for page. Last message was: " + result);
	}

	/**
	 * Maps ReadyState input to a constant, ignoring case and surrounding spaces. An exact match is
	 * returned as is. Otherwise it takes the first of loading, interactive and complete whose
	 * Jaro-Winkler score against the input, where higher means closer, exceeds 0.85. If none does,
	 * it throws and suggests the constant that scored strictly highest, or gives no suggestion on
	 * a tie. Null input throws a user input error.
	 */
	private String computeDistance(String userInput) {
		if (userInput == null) {
			throw new InternalException(null, "Illegal argument: readyState (null).", InternalException.USER_INPUT_ERROR);
		}
		userInput = userInput.toLowerCase().trim();
		switch (userInput) {
			case LOADING:
			case INTERACTIVE:
			case COMPLETE:
				return userInput;
			default:
				double loadingDist = StringUtils.getJaroWinklerDistance(LOADING, userInput);
				if (loadingDist > 0.85) {
					return LOADING;
				}

				double interactiveDist = StringUtils.getJaroWinklerDistance(INTERACTIVE, userInput);
				if (interactiveDist > 0.85) {
					return INTERACTIVE;
				}

				double completeDist = StringUtils.getJaroWinklerDistance(COMPLETE, userInput);
				if (completeDist > 0.85) {
					return COMPLETE;
				}

				if (loadingDist > interactiveDist && loadingDist > completeDist) {
					throw new InternalException(null, "Illegal argument: readyState. Did you mean " + LOADING + "?"
							, InternalException.USER_INPUT_ERROR);
				}
				if (completeDist > interactiveDist && completeDist > loadingDist) {
					throw new InternalException(null, "Illegal argument: readyState. Did you mean " + COMPLETE + "?"
							, InternalException.USER_INPUT_ERROR);
				}
				if (interactiveDist > loadingDist && interactiveDist > completeDist) {
					throw new InternalException(null, "Illegal argument: readyState. Did you mean " + INTERACTIVE + "?"
							, InternalException.USER_INPUT_ERROR);
				}
				throw new InternalException(null, "Illegal argument: readyState."
						, InternalException.USER_INPUT_ERROR);
		}
	}


	@Override
	public String runJavaScript(String script, long timeout) {
		return delegateContext.runJavaScript(script, timeout);
	}

	@Override
	public Map<String, String> getScriptContext() {
		return delegateContext.getScriptContext();
	}

	@Override
	public Rectangle getLocationOnDevice() {
		return delegateContext.getLocationOnDevice();
	}
}
