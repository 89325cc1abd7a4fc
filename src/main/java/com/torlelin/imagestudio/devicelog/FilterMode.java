/*
 * Selects how LogBuffer tests each appended entry against its filter text.
 */
package com.torlelin.imagestudio.devicelog;

enum FilterMode {
	ALPHA_BET, SEVIRITY, REGEXP
}
