package com.torlelin.image.agent.qtpaddin;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.Objects;

/**
 * Identifies a stored test object. It travels to the add-in as the JSON text of stringify() and
 * comes back through parse().
 */
public class ObjectID {

	/**
	 * Gson writes each constant as its position number, so the order must stay fixed.
	 */
	public enum IdType {
		/**
		 * Gson writes the annotation's string, so each new constant needs its own unused number.
		 */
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

	/**
	 * Where this ObjectID should be initialized from.
	 */
	public enum InitSource {
		/**
		 * Serialized by Gson as "0" and "1".
		 */
		@SerializedName("0")
		FROM_POINT,
		@SerializedName("1")
		FROM_DESCRIPTION
	}

	/**
	 * Builds an ObjectID. The source is FROM_DESCRIPTION unless it is set.
	 */
	public static class ObjectIDBuilder {
		private Integer index = null;
		long web_id = -1L;
		IdType id_type;
		String id_name;
		String device_name;
		InitSource source = InitSource.FROM_DESCRIPTION;

		private ObjectIDBuilder(Integer index) {
			this.index = index;
		}

		/**
		 * The index stays null unless setWebId is called.
		 */
		ObjectIDBuilder() {
			this(null);
		}

		public ObjectID build() {
			return new ObjectID(this, index);
		}

		public ObjectIDBuilder setWebId(long web_id) {
			this.web_id = web_id;
			// Setting a web id also sets the index to -1, replacing any earlier value.
			index = -1;
			return this;
		}

		public ObjectIDBuilder setIdType(IdType id_type) {
			this.id_type = id_type;
			return this;
		}

		public ObjectIDBuilder setIdName(String id_name) {
			this.id_name = id_name;
			return this;
		}

		public ObjectIDBuilder setDeviceName(String device_name) {
			this.device_name = device_name;
			return this;
		}

		public ObjectIDBuilder setInitSource(InitSource source) {
			this.source = source;
			return this;
		}
	}

	private static final Gson gson = new Gson();

	/** Set by the controller when it stores the object and the id has none yet. */
	Integer index;
	public final long web_id;
	public final IdType id_type;
	public final String id_name;
	public final String device_name;
	public final InitSource source;

	/**
	 * The index is passed apart from the builder; it stays null unless setWebId set it.
	 */
	ObjectID(ObjectIDBuilder builder, Integer index) {
		this.index = index;
		this.web_id = builder.web_id;
		this.id_type = builder.id_type;
		this.id_name = builder.id_name;
		this.device_name = builder.device_name;
		this.source = builder.source;
	}

	public static ObjectIDBuilder getObjectIDBuilder() {
		return new ObjectIDBuilder();
	}

	public Integer getIndex() {
		return index;
	}

	public String stringify() {
		// By default Gson leaves null fields out, so an id with no index or device name has no
		// such key in the text.
		return gson.toJson(this);
	}

	public static ObjectID parse(String json) {
		// A field missing from the text comes back null, or 0 for web_id.
		return gson.fromJson(json, ObjectID.class);
	}

	/**
	 * The index is part of both equality and hash, so an id's index must not change while the id
	 * is a key in a hash map.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(index, web_id, id_type, id_name, device_name, source);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof ObjectID))
			return false;
		ObjectID other = (ObjectID) obj;
		return Objects.equals(index, other.index) && web_id == other.web_id && id_type == other.id_type
				&& Objects.equals(id_name, other.id_name) && Objects.equals(device_name, other.device_name)
				&& source == other.source;
	}

	@Override
	public String toString() {
		return stringify();
	}
}
