package com.torlelin.image.deviceactions.analyzer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torlelin.imagestudio.model.DeviceType;

import org.junit.jupiter.api.Test;

/** The property keywords a device type's elements are located by. */
class DeviceElementClassifierTest {

	@Test
	void aPlatformWithoutItsOwnKeywordsGetsTheAllSet() {
		assertEquals(DeviceElementClassifier.platformKeywords.get("all"), DeviceElementClassifier.getPlatformKeywords(DeviceType.BB));
	}
}
