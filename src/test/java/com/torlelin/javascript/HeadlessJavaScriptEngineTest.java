package com.torlelin.javascript;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class HeadlessJavaScriptEngineTest {

	@Test
	void aScriptsSyntaxErrorIsFoundBeforeItReachesADevice() {
		// checkSyntax returns null for a valid script and returns, not throws, the error for a
		// broken one.
		assertNull(HeadlessJavaScriptEngine.INSTANCE.checkSyntax("var total = 1 + 2; total * 2;"));
		Exception error = HeadlessJavaScriptEngine.INSTANCE.checkSyntax("var total = ;");
		assertNotNull(error);
		assertTrue(error.getMessage().contains("syntax"), error.getMessage());
	}
}
