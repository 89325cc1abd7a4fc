/*
 * Device reply: a status code (BBUIElement treats "00" as success), a description and fields.
 */
package com.torlelin.image.agent.bb.uinative;

public class BBResponse {
	public String ResponseCode = null;
	public String ResponseDesc = null;
	public BBField[] Fields;
}
