/*
 * Lets a device listener close every dialog tied to one device serial number.
 */
package com.torlelin.imagestudio;

public interface DialogCloser
{
	void closeDialogs(String serialNumber);
}
