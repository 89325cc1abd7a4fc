/*
 * Work item for AckMessageQueue; its send throws no checked exceptions.
 */
package com.torlelin.device.ios;

import java.io.DataOutputStream;

interface QueuedMessage {
	void send(DataOutputStream out);
}
