package com.torlelin.image.agent.qtpaddin;

import com.google.gson.annotations.SerializedName;

/**
 * Where this ObjectID should be initialized from.
 */
public enum ObjectID$InitSource {
	/**
	 * Serialized by Gson as "0" and "1".
	 */
	@SerializedName("0")
	FROM_POINT,
	@SerializedName("1")
	FROM_DESCRIPTION
}
