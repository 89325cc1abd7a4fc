package com.torlelin.image.agent.qtpaddin;

import com.google.gson.annotations.SerializedName;

/**
 * Gson writes each constant as its position number, so the order must stay fixed.
 */
public enum ObjectID$IdType {
	@SerializedName("0")
	STUTIS,
	@SerializedName("1")
	MCONTAINER,
	@SerializedName("2")
	MDRIVER,
	@SerializedName("3")
	MDEVICE,
	@SerializedName("4")
	MAPPLICATION,
	@SerializedName("5")
	MOBJECT;
}
