/*
 * Enumerates agent settings, each paired with the exact capability key text it stands for.
 * CapabilityParser.getAgentSettings lowercases every key here and copies each desired capability
 * whose key matches one of them, ignoring case.
 */
package com.torlelin.image.agent.appium.backend.capabilities;

public enum AgentSetting {
	HYBRID_CLICK("hybridClick"),
	CLICKS_TIME_GAP("clicks.time.gap"),
	CHROME_LOAD_TIMEOUT("chrome.load.timeout"),
	IOS_NATIVE_NON_INSTRUMENTED("ios.native.nonInstrumented"),
	ANDROID_NATIVE_NON_INSTRUMENTED("android.native.nonInstrumented"),
	ELEMENT_SWIPE_PARTIAL_APPEARANCE("elementSwipe.partialAppearance"),
	SCREEN_LATENCY("screen.latency"),
	SCREEN_QUALITY("screen.quality"),
	SCREEN_REFRESH("screen.refresh"),
	ADB_PORT_FORWARD("adb.port.forward"),
	REPORT_IMAGE_WIDTH("report.image.width"),
	ON_DEVICE_XPATH("on.device.xpath"),
	IGNORE_OCR_RECOMENDATION("ignore.ocr.recomendation"),
	IOS_ELEMENTSENDTEXT_ACTION_FIRE("ios.elementsendtext.action.fire"),
	IOS_ATOMIC_SENDTEXT("ios.atomic.sendText"),
	ANDROID_INSTRUMENTATION_CAMERA("android.instrumentation.camera"),
	ANDROID_INSTRUMENTATION_SECURITY("android.instrumentation.security"),
	IOS_NON_INSTRUMENTED_DUMP_ESCAPE_ATTRIBUTES("ios.non-instrumented.dump.escape.attributes"),
	IOS_NON_INSTRUMENTED_DUMP_ESCAPE_PARAMETERS("ios.non-instrumented.dump.parameters"),
	JS_MAX_STRING_SIZE("js.max.string.size"),
	XCELEMENT_TYPE_INCLUDE("xcelement.type.include");

	/**
	 * Kept as written, with its own dots, hyphens and mixed case; matching lowercases it, so two
	 * keys that differ only in case would match the same capability.
	 */
	public final String key;

	AgentSetting(String key) {
		this.key = key;
	}
}
