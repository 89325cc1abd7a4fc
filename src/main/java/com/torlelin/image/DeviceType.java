/*
 * Lists device kinds, each printing through toString as its display name rather than its constant
 * name, such as IPhone/IPod/IPad.
 */
package com.torlelin.image;

public enum DeviceType {
	GENERIC("Generic"), ANDROID("Android"), IPHONE("IPhone/IPod/IPad"), 
	BLACKBERRY("BlackBerry"), SYMBIAN("Symbian"), WINDOWS_MOBILe("Windows Mobile");

	private String usedName = "";

	DeviceType(String usedName) {
		this.usedName = usedName;
	}
	
	public String toString(){
		return usedName;
	}
}
