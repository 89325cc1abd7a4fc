package com.torlelin.nativeuiapi;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A method of a native UI element, as the device's "reflect:" property lists it.
 */
public class UiElementMethod {

	private final String name;
	private final String returnType;
	private final String[] parameterTypes;
	private final String prototype;

	public UiElementMethod(String name, String returnType, String[] parameterTypes, String prototype) {
		this.name = name;
		this.returnType = returnType;
		this.parameterTypes = parameterTypes;
		this.prototype = prototype;
	}

	/**
	 * Reads the array that DumpReflectionUtils.describe writes: [{"mn":name,"r":return,"p":[types]}].
	 */
	public static UiElementMethod[] initFromJSon(String json) {
		JSONArray array = new JSONArray(json);
		UiElementMethod[] methods = new UiElementMethod[array.length()];
		for (int i = 0; i < array.length(); i++) {
			JSONObject m = array.getJSONObject(i);
			// "p" is optional; without it the method takes no parameters.
			JSONArray p = m.optJSONArray("p");
			String[] params = new String[p == null ? 0 : p.length()];
			for (int j = 0; j < params.length; j++) {
				params[j] = p.getString(j);
			}
			// A method without "mn" throws JSONException.
			String name = m.getString("mn");
			String ret = m.optString("r", "void");
			// E.g. mn "setText", no r, p ["java.lang.CharSequence"] gives "void
			// setText(java.lang.CharSequence)".
			methods[i] = new UiElementMethod(name, ret, params, ret + " " + name + "(" + String.join(", ", params) + ")");
		}
		return methods;
	}

	/**
	 * Reads the Windows Phone answer: {"methods":[{"prototype":"ret name(type, ...)"}]}.
	 */
	public static UiElementMethod[] initFromJSonWP(String json) {
		JSONArray array = new JSONObject(json).getJSONArray("methods");
		UiElementMethod[] methods = new UiElementMethod[array.length()];
		for (int i = 0; i < array.length(); i++) {
			String prototype = array.getJSONObject(i).getString("prototype").trim();
			int open = prototype.indexOf('(');
			// Without "(" the whole prototype is the head and there are no parameters.
			String head = open >= 0 ? prototype.substring(0, open).trim() : prototype;
			int space = head.lastIndexOf(' ');
			// Parameters are read only when the prototype ends with ")".
			String args = open >= 0 && prototype.endsWith(")") ? prototype.substring(open + 1, prototype.length() - 1).trim() : "";
			// E.g. "bool Focus(int, string)" gives name Focus, return bool, parameters int and
			// string. A head with no space, as in "Focus()", gives return type "void".
			methods[i] = new UiElementMethod(head.substring(space + 1), space > 0 ? head.substring(0, space).trim() : "void",
					args.isEmpty() ? new String[0] : args.split("\\s*,\\s*"), prototype);
		}
		return methods;
	}

	public String getName() {
		return name;
	}

	public String getReturnType() {
		return returnType;
	}

	public String[] getParameterTypes() {
		// The array is returned as stored, not copied.
		return parameterTypes;
	}

	@Override
	public String toString() {
		return prototype;
	}
}
