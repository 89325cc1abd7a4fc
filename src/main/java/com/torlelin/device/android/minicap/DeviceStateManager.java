package com.torlelin.device.android.minicap;

import static com.torlelin.device.android.minicap.DeviceState.*;

import com.torlelin.utils.Lazy;
import com.torlelin.utils.Maybe;
import com.torlelin.utils.ReadWriteGuard;
import com.torlelin.utils.StringHelper;
import com.torlelin.utils.MultiMap;
import com.torlelin.utils.concurrent.TaskExecutor;
import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;

/**
 * Per-device state machine, singleton; all reads and changes of lastStates and pendingRequests
 * happen under the read/write guard, while waiters has its own monitor.
 */
class DeviceStateManager {

	private static final Lazy<DeviceStateManager> INSTANCE = Lazy.of(DeviceStateManager::new);
	/**
	 * Returned for devices never seen: UNKNOWN_DEVICE with no history and revision -1, so any
	 * request revision of 0 or more passes the revision check.
	 */
	private static final Triple<DeviceState, List<String>, Integer> DEFAULT_STATE = Triple.of(UNKNOWN_DEVICE, null, -1);

	private final MultiMap<DeviceState, DeviceState> allowedTransitions = MultiMap.create(HashSet::new);
	/**
	 * Transitions a future request may ask for; those not also in allowedTransitions are queued
	 * instead of applied.
	 */
	private final MultiMap<DeviceState, DeviceState> restartTransitions = MultiMap.create(HashSet::new);
	/**
	 * Transitions rejected quietly: the result is still ILLEGAL, but no debug line is logged.
	 */
	private final MultiMap<DeviceState, DeviceState> stayTransitions = MultiMap.create(HashSet::new);
	private final Map<String, Triple<DeviceState, List<String>, Integer>> lastStates = new HashMap<>(); //Device-id to (State/Call-history/Revision-number)
	private final Map<String, Queue<PendingRequest>> pendingRequests = new HashMap<>(); //Device-id to queue of pending requests for transition
	private final MultiMap<Pair<String, DeviceState>, BlockingQueue<DeviceState>> waiters = MultiMap.create(HashSet::new); //Device-id and awaited state to Queue to wait on for transition
	private final ReadWriteGuard lock = new ReadWriteGuard();

	private DeviceStateManager() {
		//Possible state-transits (only these are allowed; other attempts are rejected)
		allowedTransitions.add(UNKNOWN_DEVICE, START_CREATING);
		allowedTransitions.add(STOPPED, START_CREATING);
		allowedTransitions.add(ALMOST_STOPPED, RESTART_CREATING);
		allowedTransitions.add(STOPPED, RESTART_CREATING);
		allowedTransitions.add(START_CREATING, SET_UP);
		allowedTransitions.add(RESTART_CREATING, SET_UP);
		allowedTransitions.add(RETRY_TO_SET_UP, SET_UP);
		allowedTransitions.add(RETRY_TO_SET_UP, FAILED_TO_CREATE);
		allowedTransitions.add(FAILED_TO_CREATE, UNKNOWN_DEVICE);
		allowedTransitions.add(SET_UP, RUNNING);
		allowedTransitions.add(SET_UP, TO_STOP);
		allowedTransitions.add(SET_UP, RETRY_TO_SET_UP);
		allowedTransitions.add(RUNNING, TO_STOP);
		allowedTransitions.add(RUNNING, TO_RESTART);
		allowedTransitions.add(TO_RESTART, ALMOST_STOPPED);
		allowedTransitions.add(TO_STOP, ALMOST_STOPPED);
		allowedTransitions.add(ALMOST_STOPPED, STOPPED);
		allowedTransitions.add(TO_STOP, RETRY_TO_SET_UP);
		allowedTransitions.add(TO_STOP, TERMINATED);

		restartTransitions.add(RUNNING, TO_RESTART);
		restartTransitions.add(SET_UP, TO_RESTART);
		restartTransitions.add(UNKNOWN_DEVICE, START_CREATING);
		restartTransitions.add(RETRY_TO_SET_UP, START_CREATING);
		restartTransitions.add(SET_UP, START_CREATING);
		restartTransitions.add(TO_RESTART, START_CREATING);
		restartTransitions.add(TO_STOP, START_CREATING);
		restartTransitions.add(STOPPED, START_CREATING);
		restartTransitions.add(RETRY_TO_SET_UP, RESTART_CREATING);
		restartTransitions.add(SET_UP, RESTART_CREATING);
		restartTransitions.add(TO_RESTART, RESTART_CREATING);
		restartTransitions.add(TO_STOP, RESTART_CREATING);
		restartTransitions.add(STOPPED, RESTART_CREATING);
		restartTransitions.add(ALMOST_STOPPED, RESTART_CREATING);

		stayTransitions.add(TO_STOP, TO_STOP);
		stayTransitions.add(STOPPED, TO_STOP);
		stayTransitions.add(ALMOST_STOPPED, TO_STOP);
		stayTransitions.add(RETRY_TO_SET_UP, RETRY_TO_SET_UP);
		stayTransitions.add(UNKNOWN_DEVICE, TO_STOP);
		stayTransitions.add(UNKNOWN_DEVICE, RETRY_TO_SET_UP);
	}

	public static DeviceStateManager getInstance() {
		return INSTANCE.get();
	}

	public DeviceState getState(MinicapClient context) {
		// Unlike the String overload, this one takes and releases the read lock itself.
		return lock.readLocked(this::getLastTriple, context.deviceId).getLeft();
	}

	//Leaves the read lock held; the caller releases it with endRead
	public DeviceState getState(String deviceID) {
		lock.readLock();
		return getLastTriple(deviceID).getLeft();
	}

	public void endRead(String deviceID) {
		lock.readUnlock();
	}

	public DeviceState waitForState(String deviceId, DeviceState... awaitedStates) {
		return awaitState(deviceId, DeviceState.toSet(awaitedStates));
	}

	/*
	 * Returns the current state if it is one of the expected states, otherwise blocks until one of them is recorded.
	 * The waiters are registered while the read lock is still held, so no state change can be missed.
	 */
	private DeviceState awaitState(String deviceId, Iterable<DeviceState> expectedStates) {
		// Takes the read lock, which stays held until endRead in the finally block below.
		DeviceState lastState = getState(deviceId);
		BlockingQueue<DeviceState> waitQueue;

		try {
			for (DeviceState state : expectedStates) {
				if (lastState == state)
					return state;
			}

			waitQueue = new LinkedBlockingQueue<>();
			// Registration happens before the read lock is dropped; recordState needs the write
			// lock, so it cannot run in between and the wake-up cannot be missed.
			synchronized (waiters) {
				for (DeviceState state : expectedStates) {
					Pair<String, DeviceState> waitKey = Pair.of(deviceId, state);
					waiters.add(waitKey, waitQueue);
				}
			}
		} finally {
			endRead(deviceId);
		}

		try {
			// One queue is shared by all awaited states, so the first matching state recorded
			// wins. Entries for the other states are removed from waiters once the wait ends.
			return waitQueue.take();
		} catch (InterruptedException e) {
			// The interrupt flag is not restored; callers see INTERRUPTED instead.
			return DeviceState.INTERRUPTED;
		} finally {
			unregisterWaiter(deviceId, expectedStates, waitQueue);
		}
	}

	private void unregisterWaiter(String deviceId, Iterable<DeviceState> states, BlockingQueue<DeviceState> waitQueue) {
		synchronized (waiters) {
			for (DeviceState state : states)
				waiters.remove(Pair.of(deviceId, state), waitQueue);
		}
	}

	//Wait for a "foreign" state (i.e. non-listed state) to occur
	public DeviceState waitForStateExcept(String deviceId, DeviceState... foreignStates) {
		Set<DeviceState> awaitedStates = DeviceState.toSet(DeviceState.values());
		// With no foreign states given this waits for any state, which returns at once since the
		// current state is always in the set.
		awaitedStates.removeAll(DeviceState.toSet(foreignStates));
		return awaitState(deviceId, awaitedStates);
	}

	/**
	 * The requested revision doubles as the new revision, so a request succeeds at most once per
	 * revision number.
	 */
	public TransitResult requestTransit(DeviceState newState, int requestRevision, MinicapClient context, RequestCallback callback) { //Transits only if the current revision is below requestRevision
		return transit(newState, requestRevision, requestRevision, context.deviceId, curRevision -> callback.process(context, curRevision));
	}

	public TransitResult requestTransit(DeviceState newState, int requestRevision, MinicapClient context, RevisionRunnable callback) {
		return transit(newState, requestRevision, requestRevision, context.deviceId, callback);
	}

	public TransitResult requestTransit(DeviceState newState, int requestRevision, String deviceId) {
		return transit(newState, requestRevision, requestRevision, deviceId, null);
	}

	public TransitResult requestTransit(DeviceState newState, int requestRevision, MinicapClient context) {
		return transit(newState, requestRevision, requestRevision, context.deviceId, null);
	}

	public TransitResult advanceState(MinicapClient context) {
		lock.writeLock();
		try {
			Triple<DeviceState, List<String>, Integer> lastTriple = getLastTriple(context.deviceId);
			DeviceState lastState = lastTriple.getLeft();
			int lastRev = lastTriple.getRight();
			// Only the head of the queue is tried, with the next revision; if it is not allowed
			// yet the state stays as it is.
			TransitResult queuedResult = dispatchQueued(context.deviceId, lastState, lastRev + 1);
			return queuedResult.hasKind(TransitResult.TRANSIT) ? queuedResult : TransitResult.STAYED.createResult(lastState);
		} finally {
			lock.writeUnlock();
		}
	}

	public TransitResult requestFutureTransit(DeviceState newState, int curRevision, MinicapClient context, RevisionRunnable callback) {
		return requestFutureTransit(newState, curRevision, context.deviceId, callback);
	}

	public TransitResult requestTransit(DeviceState newState, int curRevision, String id, RevisionRunnable callback) {
		return requestFutureTransit(newState, curRevision, id, callback);
	}

//Requests a transit that may happen later: applied now if allowed, otherwise queued until the state allows it
//A revision of -2 skips the revision check
	private TransitResult requestFutureTransit(DeviceState newState, int curRevision, String id, RevisionRunnable callback) {
		lock.writeLock();
		try {
			Triple<DeviceState, List<String>, Integer> lastTriple = getLastTriple(id);
			DeviceState lastState = lastTriple.getLeft();
			// Example: with current revision 3, a request made with 3 is stale, and one made with
			// 4 or -2 goes on.
			if (curRevision != -2 && lastTriple.getRight() >= curRevision) {
				MinicapManager.LOG.debugLazy(() -> "Ignore belated future state-change request " + lastState + " -> " + newState + " for #" + id + " (current revNum=" + lastTriple.getRight() + " >= " + curRevision + ')' + historyText(7, id));
				return TransitResult.ILLEGAL.createResult(lastState);
			}

			if (!restartTransitions.containsValue(lastState, newState)) {
				MinicapManager.LOG.debugLazy(() -> "Illegal future transit attempt for #" + id + " : " + lastState + " -> " + newState + historyText(7, id));
				return TransitResult.ILLEGAL.createResult(lastState);
			}
			if (allowedTransitions.containsValue(lastState, newState)) {
				return applyTransit(id, newState, lastTriple.getRight() + 1, callback, lastState, null);
			} else {
				Queue<PendingRequest> requests = pendingRequests.get(id);
				TransitResult result = TransitResult.TRANSIT.createResult(newState);
				if (requests == null) {
					requests = new LinkedList<>();
					pendingRequests.put(id, requests);
				} else if (!requests.isEmpty() && newState == requests.element().state) { //Already registered waiting for it
					return result;
				}

				// The stack is captured now because the transit may be applied later from another
				// caller's thread.
				List<String> callerStack = callerStack(4);
				requests.add(new PendingRequest(newState, callback, callerStack));
				return result;
			}
		} finally {
			lock.writeUnlock();
		}
	}

	/**
	 * @param newState requested state to transit to
	 * @param prevRevision the transit is rejected unless the current revision is below this number
	 * @param newRevision if transit permitted, record new revision with this number
	 * @param callback optional callback run after the transit
	 * @param enterDevice Device-ID
	 * @return Result, which indicated whether transit performed and other statuses
	 */
	private TransitResult transit(DeviceState newState, int prevRevision, int newRevision, String enterDevice, RevisionRunnable callback) {
		lock.writeLock();
		try{
			Triple<DeviceState, List<String>, Integer> lastTriple = getLastTriple(enterDevice);
			DeviceState lastState = lastTriple.getLeft();
			if (!allowedTransitions.containsValue(lastState, newState)) {
				if (!stayTransitions.containsValue(lastState, newState)) {
					MinicapManager.LOG.debugLazy(() -> "Illegal transit attempt for #" + enterDevice + " : " + lastState + " -> " + newState + historyText(7, enterDevice));
				}
				return TransitResult.ILLEGAL.createResult(lastState);
			}

			int lastRevision = lastTriple.getRight();
			// Example: revision 5 stored, prevRevision 5, so the request is rejected; prevRevision
			// 6 passes.
			if (lastRevision >= prevRevision) {
				MinicapManager.LOG.debugLazy(() -> "Ignore belated state change " + lastState + " -> " + newState + " for #" + enterDevice + " (current revNum=" + lastRevision + " >= " + prevRevision + ')' + historyText(7, enterDevice));
				return TransitResult.ILLEGAL.createResult(lastState);
			}
			// A queued request that is now allowed goes before this one, and this request is then
			// dropped, not queued.
			TransitResult queuedResult = dispatchQueued(enterDevice, lastState, lastRevision + 1);
			return queuedResult.hasKind(TransitResult.TRANSIT) ? queuedResult : applyTransit(enterDevice, newState, newRevision, callback, lastState, null);
		} finally {
			lock.writeUnlock();
		}
	}

	/**
	 * @param deviceId device-id
	 * @param newState new state to transit to
	 * @param revisionNum assigned revision number
	 * @param callback optional callback for customized behavior
	 * @param lastState last known state
	 * @param savedHistory call history saved in another context (e.g. request in queue) or null if not required
	 * @return transit-result to be returned to caller
	 */
	private TransitResult applyTransit(String deviceId, DeviceState newState, final int revisionNum, RevisionRunnable callback, DeviceState lastState, List<String> savedHistory) {
		List<String> callerStack = recordState(deviceId, newState, revisionNum, savedHistory);
		Runnable stateTaskJob = null;
		// An explicit callback replaces the state's registered listener; the two never both run.
		if (callback == null) {
			StateListener stateListener = newState.getListener(deviceId);
			if (stateListener != null) {
				stateTaskJob = () -> stateListener.process(deviceId, revisionNum);
			}
		} else {
			stateTaskJob = () -> callback.run(revisionNum);
		}
		if (stateTaskJob != null) {
			// Runs asynchronously, so the callback may see a later state than newState.
			TaskExecutor.getInstance().submit(deviceId + '[' + newState + "]#" + revisionNum, stateTaskJob);
		}
		MinicapManager.LOG.debugLazy(() -> "Minicap-state change of #" + deviceId + " : " + lastState + " -> " + newState + " //rev#" + revisionNum + formatHistory(callerStack));
		return TransitResult.TRANSIT.createResult(newState);
	}

	private static String formatHistory(List<String> history) {
		return "; Call history:\n" + Joiner.on(System.getProperty("line.separator")).join(history);
	}

	private String historyText(int head, String id) {
		List<String> history = buildHistory(id, null, head);
		return formatHistory(history);
	}

	/**
	 * @param deviceId device ID
	 * @param lastState last known state
	 * @param revisionNum revision number expected
	 * @return transit result (TRANSIT/ILLEGAL/NO_REQUEST)
	 */
	private TransitResult dispatchQueued(String deviceId, DeviceState lastState, int revisionNum) {
		Queue<PendingRequest> requests = pendingRequests.get(deviceId);
		// Also covers a device with no queue at all (null).
		if (CollectionUtils.isEmpty(requests)) {
			return TransitResult.NO_REQUEST.createResult(lastState);
		}

		PendingRequest head = requests.element();
		if (allowedTransitions.containsValue(lastState, head.state)) {
			requests.remove();
			return applyTransit(deviceId, head.state, revisionNum, head.callback, lastState, head.history);
		}

		return TransitResult.ILLEGAL.createResult(lastState);
	}

	/**
	 * Records the new state and wakes up the threads waiting for it
	 * @param deviceId the ID of device
	 * @param newState new state of device
	 * @param revNum revision number of device
	 * @param savedHistory call history of transited-state that was saved in another context
	 * @return the call history
	 */
	private List<String> recordState(String deviceId, DeviceState newState, int revNum, List<String> savedHistory) {
		List<String> newStateHistory = buildHistory(deviceId, savedHistory, 5);
		Triple<DeviceState, List<String>, Integer> last = Triple.of(newState, newStateHistory, revNum);
		// The record is replaced before waiters are woken, so a woken thread sees the new state.
		lastStates.put(deviceId, last);
		Pair<String, DeviceState> waitKey = Pair.of(deviceId, newState);
		synchronized (waiters) {
			waiters.forEachValue(waitKey, q -> q.add(newState));
			// Waiters are one-shot; a thread must register again to wait for the same state again.
			waiters.removeAll(waitKey);
		}
		return newStateHistory;
	}

	private List<String> buildHistory(String deviceId, List<String> savedHistory, int head) {
		int saved = 20;
		List<String> history = new ArrayList<>(saved + 10);
		// With no prior record the empty new list itself is used as elder, so the else branch adds
		// it to itself while empty.
		final List<String> elder = Maybe.of(lastStates.get(deviceId)).mapOrElse(Triple::getMiddle, history).get();
		if (elder.size() > saved) { //Keep only the recent part of the history
			int i;
			for (i = elder.size() - saved; i < elder.size(); ++i) { //Skip to next transition mark
				// Compared by identity; this works because the marker is always the same string
				// literal.
				if ("       \u21E3" == elder.get(i)) {
					break;
				}
			}
			// If no marker is found in the last 20 entries, i ends past the end and the old
			// history is dropped entirely.
			++i; //avoid to include symbol
			for (; i < elder.size(); ++i) {
				history.add(elder.get(i));
			}
		} else {
			history.addAll(elder);
		}
		// A saved history from a queued request is used instead of the current stack.
		List<String> freshJustNow = StringHelper.orElseGet(savedHistory, () -> callerStack(head));
		if (!history.isEmpty()) {
			history.add("       \u21E3");
		}
		history.addAll(freshJustNow);
		return history;
	}

	private static List<String> callerStack(int calleeDepth) {
		String prefix = DeviceStateManager.class.getName() + '.';
		// Keeps the first run of frames outside this class, up to 5 frames deep.
		List<String> stack = StringHelper.stackTrace(calleeDepth, calleeDepth + 5);
		List<String> callees = new ArrayList<>(stack.size());
		boolean builderPrefixFound = false;
		for (String stackTerm : stack) {
			if (!stackTerm.contains(prefix)) {
				callees.add(stackTerm);
				builderPrefixFound = true;
			} else if (builderPrefixFound) {
				break;
			}
		}
		return callees;
	}

	private Triple<DeviceState, List<String>, Integer> getLastTriple(String deviceId) {
		return lastStates.getOrDefault(deviceId, DEFAULT_STATE);
	}
}
