package com.torlelin.image.agent.qtpaddin;

import com.torlelin.device.Device;
import com.torlelin.device.dump.DumpNode;
import com.torlelin.image.agent.Controller;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.RpcHidden;
import com.torlelin.image.agent.qtpaddin.record.Arg;
import com.torlelin.image.deviceactions.DeviceActionManager;

import java.awt.Point;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The "qtpAgent" XML-RPC handler: the agent's commands plus the test objects of the add-in, which
 * the add-in names by the JSON text of their ObjectID.
 */
public class QtpAddinController extends Controller implements QtpAddinControllerInterface {

	/**
	 * Entries are keyed by ObjectID equality, so an id parsed from the add-in finds its entry only
	 * if every field, the index included, matches.
	 */
	private final Map<ObjectID, AbstractTestableObject> testables = new ConcurrentHashMap<>();
	/**
	 * The counter starts at 0, so the first index handed out is 1.
	 */
	private final AtomicInteger nextIndex = new AtomicInteger();
	private volatile UFTRecorder recorder;
	private volatile boolean activeRunSession;
	private long dumpOverdueTime = 1000;
	private long dumpTimeout = 30000;

	public QtpAddinController(String clientID) {
		super(clientID);
		QtpAddinControllerHelper.setQtpAddinController(this);
	}

	@RpcHidden
	public static QtpAddinController getInstance() {
		return (QtpAddinController) QtpAddinControllerHelper.getInstance();
	}

	/**
	 * An id without an index gets the next free one, so two objects of one description stay apart.
	 */
	@Override
	@RpcHidden
	public ObjectID storeTestable(ObjectID id, AbstractTestableObject objectToStore) {
		// The id is changed in place and then stored, so the returned id is the same object as the
		// one given.
		if (id.index == null)
			id.index = nextIndex.incrementAndGet();
		testables.put(id, objectToStore);
		return id;
	}

	@Override
	@RpcHidden
	public AbstractTestableObject getStoredTestable(ObjectID testableId) {
		if (testableId == null)
			return null;
		// The driver is never stored: every MDRIVER id resolves to the singleton, whatever its
		// other fields.
		if (testableId.id_type == ObjectID.IdType.MDRIVER)
			return MDriver.getInstance();
		AbstractTestableObject t = testables.get(testableId);
		// an id the add-in wrote from a description names its object: made and kept under that id
		if (t == null && testableId.source == ObjectID.InitSource.FROM_DESCRIPTION && (t = TestableFactory.create(testableId)) != null)
			testables.put(testableId, t);
		return t;
	}

	/**
	 * Text that fails to parse, and an id with no object, both end in an exception, which each RPC
	 * method turns into an error map.
	 */
	private AbstractTestableObject testable(String objectId) {
		AbstractTestableObject t = getStoredTestable(ObjectID.parse(objectId));
		if (t == null)
			throw new InternalException(null, "Unknown object " + objectId, InternalException.USER_INPUT_ERROR);
		return t;
	}

	@Override
	@RpcHidden
	public Device getFocusedDevice() {
		return QtpAddinControllerHelper.lastFocused;
	}

	@Override
	@RpcHidden
	public long getDumpOverdueTime() {
		return dumpOverdueTime;
	}

	@Override
	@RpcHidden
	public long getDumpTimeout() {
		return dumpTimeout;
	}

	@Override
	@RpcHidden
	public boolean isActivRunSession() {
		return activeRunSession;
	}

	@Override
	@RpcHidden
	public boolean recording() {
		return recorder != null;
	}

	public Map<String, Object> IRoot_GetDriver() {
		return QtpAddinControllerHelper.buildSimpleResponseMap("id", MDriver.getInstance().getObjectID().stringify());
	}

	public Map<String, Object> ITestable_Run(String objectId, String command, Object[] arguments) {
		// The finally block clears the flag even when execute throws.
		activeRunSession = true;
		try {
			return testable(objectId).execute(command, arguments, this);
		} catch (Throwable e) {
			return QtpAddinControllerHelper.buildErrorMessageMap(e);
		} finally {
			activeRunSession = false;
		}
	}

	public Map<String, Object> ITestable_GetProperties(String objectId, Object[] names) {
		try {
			// The names arrive as Object[]. copyOf throws ArrayStoreException if one of them is
			// not a String, and that becomes an error map.
			String[] propNames = Arrays.copyOf(names, names.length, String[].class);
			return QtpAddinControllerHelper.buildSimpleResponseMap("properties", testable(objectId).getProperties(propNames).toArray());
		} catch (Throwable e) {
			return QtpAddinControllerHelper.buildErrorMessageMap(e);
		}
	}

	public Map<String, Object> ITestable_BuildDescription(String objectId) {
		try {
			return QtpAddinControllerHelper.buildSimpleResponseMap("description", testable(objectId).buildDescription());
		} catch (Throwable e) {
			return QtpAddinControllerHelper.buildErrorMessageMap(e);
		}
	}

	public Map<String, Object> ITestable_GetChildren(String objectId, String filter) {
		try {
			List<String> ids = new LinkedList<>();
			for (ITestable child : testable(objectId).getChildren(filter))
				ids.add(child.getObjectID().stringify());
			return QtpAddinControllerHelper.buildSimpleResponseMap("children", ids.toArray());
		} catch (Throwable e) {
			return QtpAddinControllerHelper.buildErrorMessageMap(e);
		}
	}

	public Map<String, Object> ITestable_GetParent(String objectId) {
		try {
			ITestable parent = testable(objectId).getParent();
			// XML-RPC has no null, so a missing parent goes out as an empty string.
			return QtpAddinControllerHelper.buildSimpleResponseMap("parent", parent == null ? "" : parent.getObjectID().stringify());
		} catch (Throwable e) {
			return QtpAddinControllerHelper.buildErrorMessageMap(e);
		}
	}

	public Map<String, Object> ITestable_LearnChildObjects(String objectId, String what) {
		try {
			List<String> ids = new LinkedList<>();
			// learnChildObjects fills ids while it runs; the ids are read only after it returns.
			Map<String, Object> ret = QtpAddinControllerHelper.buildSimpleResponseMap("description", testable(objectId).learnChildObjects(what, ids));
			ret.put("ids", ids.toArray());
			return ret;
		} catch (Throwable e) {
			return QtpAddinControllerHelper.buildErrorMessageMap(e);
		}
	}

	public Map<String, Object> ISpyable_GetElementFromPoint(int x, int y) {
		try {
			// The point is in the last focused device's coordinates, so without such a device
			// there is nothing to search.
			if (getFocusedDevice() == null)
				return QtpAddinControllerHelper.buildErrorMessageMap("No device has the focus: run a step on a device first");
			return ISpyable_GetElementFromPoint(getFocusedDevice(), new Point(x, y));
		} catch (Throwable e) {
			return QtpAddinControllerHelper.buildErrorMessageMap(e);
		}
	}

	/**
	 * The deepest node of the device's dump under the point, as a test object whose parent is the
	 * device; its id is under the key "".
	 */
	@RpcHidden
	public Map<String, Object> ISpyable_GetElementFromPoint(Device device, Point point) {
		// A device with no dump gives a null node, which is reported as no element at the point.
		DumpNode node = nodeAt(device.getDumpFile(), point);
		if (node == null)
			throw new InternalException(null, "No element at " + point, InternalException.ELEMENT_IDENTIFICATION);
		MDevice mdevice = MDevice.forNameAndSerial(device.getFullName(), device.getDeviceInfo().getSerialNumber());
		MObject element = TestableFactory.create(node, device.getFullName(), mdevice.getObjectID());
		return QtpAddinControllerHelper.buildSimpleResponseMap("", element.getObjectID().stringify());
	}

	/**
	 * Depth first: the first child whose subtree holds the point wins, so among overlapping
	 * siblings the earlier one in the dump is chosen.
	 */
	private static DumpNode nodeAt(DumpNode node, Point point) {
		// a node without bounds (the dump's root) only holds the nodes
		if (node == null || node.getScreenBounds() != null && !node.getScreenBounds().contains(point))
			return null;
		for (DumpNode child : node.getChildren()) {
			DumpNode found = nodeAt(child, point);
			if (found != null)
				return found;
		}
		// A bounded node with no child under the point is itself the answer; the root has no
		// bounds and yields null.
		return node.getScreenBounds() != null ? node : null;
	}

	/**
	 * Sends the recorded steps to the add-in's record server on this port of localhost.
	 */
	public Map<String, Object> startRecording(int port) {
		// Stopping first detaches any earlier recorder, so at most one recorder listens at a time.
		stopRecording();
		recorder = new UFTRecorder(port);
		DeviceActionManager.INSTANCE.addListener(recorder);
		return QtpAddinControllerHelper.buildSimpleResponseMap("status", "true");
	}

	public Map<String, Object> stopRecording() {
		UFTRecorder r = recorder;
		// The field is cleared before the listener is removed, so recordDeviceStep sees no
		// recorder from here on.
		recorder = null;
		if (r != null)
			DeviceActionManager.INSTANCE.removeListener(r);
		return QtpAddinControllerHelper.buildSimpleResponseMap("status", "true");
	}

	/** A released session (releaseClient, a failed call, the watch dog) records no more: the next session can't stop it. */
	@Override
	public void releaseController() {
		stopRecording();
		super.releaseController();
	}

	@RpcHidden
	public static boolean recordDeviceStep(Device device, String stepName, List<Arg> parameters) {
		// The field is read once into a local because it may be cleared between the null check and
		// the call.
		UFTRecorder r = getInstance().recorder;
		return r != null && r.recordDeviceStep(device, stepName, parameters);
	}
}
