package com.torlelin.device.dump;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DumpOptionsTest {

	@Test
	void optionsAsTheDumpCallersBuildThemReachTheDeviceJson() {
		// includeHidden(false) is what makes isVisibleOnly true. Free-form properties such as
		// safari.webview.include sit beside the builder flags in the option JSON.
		DumpOptions options = DumpOptions.builder().nonInstrumented(true).includeHidden(false)
				.property("safari.webview.include", "true").fullDump(false).build();

		assertTrue(options.isNonInstrumentedOnly());
		assertTrue(options.isVisibleOnly());
		assertEquals("true", options.getOptionAsJson().getString("safari.webview.include"));
		// Builder flags can be read by name as strings; a name that was never set gives null.
		assertEquals("false", options.getOptionForName("fullDump"));
		assertNull(options.getOptionForName("refresh"));

		// Rebuilding from getAsJson keeps both the flags and the free-form properties.
		DumpOptions back = DumpOptions.fromJson(options.getAsJson());
		assertTrue(back.isNonInstrumentedOnly());
		assertEquals("true", back.getOptionForName("safari.webview.include"));
	}

	@Test
	void copiedBuilderLeavesTheOriginalOptionsAlone() {
		DumpOptions options = DumpOptions.builder().includeOffScreen(true).option("a", "1").build();
		// The builder from existing options works on a copy, so adding "b" here must leave the
		// original without it.
		DumpOptions copy = DumpOptions.builderFromDumpOptions(options).option("b", "2").build();

		assertFalse(options.isVisibleOnly());
		assertNull(options.getOptionForName("b"));
		assertEquals("2", copy.getOptionForName("b"));
	}

	@Test
	void emptyOptionsAreRejected() {
		// An empty property value is rejected at the builder call itself, before build.
		assertThrows(RuntimeException.class, () -> DumpOptions.builder().property("key", ""));
		assertThrows(RuntimeException.class, () -> DumpOptions.getDefaultInstance().getOptionForName(null));
	}
}
