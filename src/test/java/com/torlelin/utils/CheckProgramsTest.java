package com.torlelin.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torlelin.imagestudio.model.ServiceStatus;

import org.junit.jupiter.api.Test;

class CheckProgramsTest {
	@Test
	void serviceStatusIsUnknownWithoutScCommand() {
		// this machine has no "sc", as on every system but Windows
		assertEquals(ServiceStatus.SERVICE_STATUS_CANNOT_IDENTIFY, WindowsServiceUtil.queryStatus("cloudserver"));
	}

	@Test
	void encodedCharsDecodeBack() {
		// The non-ASCII letters show that encodeChars and convertHexToString reverse each other
		// for more than plain ASCII.
		assertEquals("hèllo wérld!1", EncryptUtils.convertHexToString(EncryptUtils.encodeChars("hèllo wérld!1")));
	}
}
