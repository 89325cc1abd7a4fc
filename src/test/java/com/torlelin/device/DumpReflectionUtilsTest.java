package com.torlelin.device;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;

/** The check program that lists the non-public methods of a class and its superclasses. */
class DumpReflectionUtilsTest {

	static class Base {
		void hidden(int count) {
		}

		public void shown() {
		}
	}

	static class Sub extends Base {
		private String secret() {
			return "";
		}
	}

	static class Holder<T> {
		void hold(T value) {
		}
	}

	static class StringHolder extends Holder<String> {
	}

	@Test
	void walksPastAGenericSuperclass() {
		JSONArray methods = new JSONArray(DumpReflectionUtils.describe(StringHolder.class));
		// StringHolder declares no methods, so index 0 is the inherited hold, found through the
		// parameterized superclass.
		assertEquals("hold", methods.getJSONObject(0).getString("mn"));
	}

	@Test
	void listsTheNonPublicMethodsOfTheWholeHierarchy() {
		JSONArray methods = new JSONArray(DumpReflectionUtils.describe(Sub.class));
		List<String> names = new ArrayList<>();
		for (int i = 0; i < methods.length(); i++)
			names.add(methods.getJSONObject(i).getString("mn"));
		// The subclass's methods come before its superclass's, and public ones such as shown are
		// left out. Each entry holds "mn" (the name), "p" (the parameter types) and "r" (the
		// return type).
		assertEquals(List.of("secret", "hidden"), names);
		assertEquals("int", methods.getJSONObject(1).getJSONArray("p").getString(0));
		assertEquals("java.lang.String", methods.getJSONObject(0).getString("r"));
	}
}
