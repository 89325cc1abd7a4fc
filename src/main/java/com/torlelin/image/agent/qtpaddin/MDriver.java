package com.torlelin.image.agent.qtpaddin;

import java.util.Collections;

import org.springframework.stereotype.Component;

/**
 * The root of the object hierarchy: devices and containers name it as their parent.
 */
@Component
public class MDriver extends AbstractTestableObject {

	private static MDriver instance;

	/** Whether web elements are scrolled into view before an operation runs on them. */
	public boolean webAutoScroll = true;

	private MDriver() {
		super("MDriver", Collections.<Property>emptyList(), null);
	}

	public static synchronized MDriver getInstance() {
		if (instance == null) {
			instance = new MDriver();
		}
		return instance;
	}

	@Override
	protected ObjectID generateObjectID() {
		return ObjectID.getObjectIDBuilder().setIdType(ObjectID.IdType.MDRIVER).setIdName(getDisplayName()).build();
	}

	@Override
	public ITestable getParent() {
		return null;
	}

	@Override
	public ITestable.tagRECT getRectangle() {
		return null;
	}
}
