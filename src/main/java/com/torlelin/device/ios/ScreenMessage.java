package com.torlelin.device.ios;

import java.io.DataOutputStream;
import java.io.IOException;

interface ScreenMessage {
	void send(DataOutputStream out) throws IOException;
}
