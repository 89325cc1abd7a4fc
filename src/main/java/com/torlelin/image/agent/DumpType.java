/*
 * Three dump kinds that DeviceDumps.getDump switches on: WEB, APP and OUT_APP.
 */
package com.torlelin.image.agent;

public enum DumpType {
	WEB, APP, OUT_APP;
}
