package com.torlelin.image.agent.qtpaddin;

/**
 * Builds an ObjectID. The source is FROM_DESCRIPTION unless it is set.
 */
public class ObjectID$ObjectIDBuilder {
	private Integer index = null;
	long web_id = -1L;
	ObjectID$IdType id_type;
	String id_name;
	String device_name;
	ObjectID$InitSource source = ObjectID$InitSource.FROM_DESCRIPTION;

	private ObjectID$ObjectIDBuilder(Integer index) {
		this.index = index;
	}

	/**
	 * The index stays null unless setWebId is called.
	 */
	ObjectID$ObjectIDBuilder() {
		this(null);
	}

	public ObjectID build() {
		return new ObjectID(this, index);
	}

	public ObjectID$ObjectIDBuilder setWebId(long web_id) {
		this.web_id = web_id;
		// Setting a web id also sets the index to -1, replacing any earlier value.
		index = -1;
		return this;
	}

	public ObjectID$ObjectIDBuilder setIdType(ObjectID$IdType id_type) {
		this.id_type = id_type;
		return this;
	}

	public ObjectID$ObjectIDBuilder setIdName(String id_name) {
		this.id_name = id_name;
		return this;
	}

	public ObjectID$ObjectIDBuilder setDeviceName(String device_name) {
		this.device_name = device_name;
		return this;
	}

	public ObjectID$ObjectIDBuilder setInitSource(ObjectID$InitSource source) {
		this.source = source;
		return this;
	}
}
