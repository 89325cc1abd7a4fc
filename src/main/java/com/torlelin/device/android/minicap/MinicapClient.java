/*
 * Drives one device's minicap screen stream. start() reads the pid and banner, takes the screen
 * size from the banner, waits for a first frame, then registers with the parent and requests a
 * RUNNING transition whose action is readScreenshots, which fetches frames until the state
 * changes. Each frame becomes the latest ScreenDraw under screenLock, and listeners kept in a
 * copy-on-write set are notified on a pooled task. Callers can block in waitForScreen for a given
 * index through a temporary NewScreenWaiter listener. Stopping goes through the device state
 * manager and stopClient, which closes the socket, unregisters and notifies listeners.
 */
package com.torlelin.device.android.minicap;

import com.torlelin.device.Orientation;
import com.torlelin.device.DeviceLogger;
import com.torlelin.device.android.DrawInstraction;
import com.torlelin.device.android.ScreenDraw;
import com.torlelin.logging.LambdaLogger;
import com.torlelin.utils.LockUtils;
import com.torlelin.utils.Maybe;
import com.torlelin.utils.StartGate;
import com.torlelin.utils.GuardedCollection;
import com.torlelin.utils.StringHelper;
import com.torlelin.utils.ThreadWaits;
import com.torlelin.utils.concurrent.Duration;
import com.torlelin.utils.concurrent.TaskExecutor;

import java.io.DataInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.commons.lang3.mutable.MutableLong;
import org.apache.commons.lang3.mutable.MutableObject;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;

class MinicapClient implements DeviceController {

	static final LambdaLogger LOG = LambdaLogger.getLogger(MinicapClient.class);
	static final LambdaLogger log = LOG;
	private static final Comparator<Long> ascendingLong = (v1, v2) -> (int) (v1 - v2);
	/**
	 * Idle threshold for isIdle: a client counts as idle once this much time has passed since the
	 * last listener change.
	 */
	static final Duration timeout = Duration.of(10);

	private final String host = "localhost";
	final String deviceId;
	/**
	 * Guards latestDraw and screenTemplate: the frame path takes the write lock to swap in a new
	 * draw, and readers take the read lock to copy or compare it.
	 */
	final ReentrantReadWriteLock screenLock = new ReentrantReadWriteLock();
	/**
	 * Base draw filled from the banner with size, quality, reset instruction and orientation; it
	 * is cloned for frames until a first latestDraw exists.
	 */
	final ScreenDraw screenTemplate = new ScreenDraw();

	/**
	 * Connection over bannerReader that every request send shares; getConnection creates it on
	 * demand under this reference's monitor.
	 */
	private final AtomicReference<ConfigServerConnection> sharedConnection = new AtomicReference<>(null);
	/**
	 * Threads blocked in awaitScreen; hasWaiters mirrors whether any are listed, so the readFrames
	 * wait can end early.
	 */
	private final Set<Thread> waitingThreads = Collections.synchronizedSet(new HashSet<>());
	private final AtomicBoolean hasWaiters = new AtomicBoolean(false);

	final DeviceLogger reporter;
	final AtomicInteger quality;
	final ScreenConfig timing;
	final MinicapSession session;
	private final Orientation orientation;
	private final Lock closeLock = new ReentrantLock();

	/**
	 * Time of the last listener change; isIdle measures elapsed time from it.
	 */
	private final ElapsedTimer activity = new ElapsedTimer();
	private final String createdAt;
	private final boolean usesSocket;
	/**
	 * onFrame submits a ScreenshotNotifier only when it can flip this from false to true.
	 */
	final AtomicBoolean notifying = new AtomicBoolean(false);
	/**
	 * Flipped once by stopClient; isRunning reads its inverse.
	 */
	private final AtomicBoolean stopped = new AtomicBoolean(false);
	private final int priority;
	private final ScreenSizeProvider sizeProvider;
	final Set<RefreshEntry> listeners;
	final GuardedCollection<Set<RefreshEntry>> listenerGuard;
	private final AtomicReference<Process> process = new AtomicReference<>();

	/**
	 * Prepared in inheritListeners and tried after every stored frame in onFrame.
	 */
	private final StartGate startGate = new StartGate(false);

	private ConfigServerConnection connection;
	/**
	 * Most recent rendered frame, null until the first one; only onFrame replaces it, under the
	 * screenLock write lock.
	 */
	private ScreenDraw latestDraw = null;
	/**
	 * Stays -1 until readPid fills it.
	 */
	private int pid = -1;
	private MinicapConnection streamReader;
	private MinicapConnection bannerReader;
	private MinicapConnection frameReader;

	/**
	 * The rotation comes from the prior session when there is one; AUTO_ROTATE, including the case
	 * with no prior session, falls back to the poller's initial orientation.
	 */
	MinicapClient(String deviceId, MinicapManager parent, DeviceLogger reporter, int quality,
			MinicapOrientationPoller poller, ScreenConfig config, boolean usesSocket, MinicapSession prior, int priority,
			String title) {
		this.deviceId = deviceId;
		this.reporter = reporter;
		this.quality = new AtomicInteger(quality);
		this.timing = config;
		sizeProvider = poller;
		session = new MinicapSession(parent, title, prior);
		var requested = prior == null ? Orientation.AUTO_ROTATE : prior.getRotation();
		orientation = requested == Orientation.AUTO_ROTATE ? poller.getInitialOrientation() : requested;
		connection = null;
		this.usesSocket = usesSocket;
		this.priority = priority;
		listeners = new CopyOnWriteArraySet<>();
		listenerGuard = new GuardedCollection<>(listeners);
		createdAt = TimeFormatter.now();
		// Runs last, so every field is assigned before the parent's instances list holds this
		// client.
		session.parent.instances.add(this);
	}

	/**
	 * start() relies on these: initialize builds its connection on streamReader, getConnection
	 * uses bannerReader, and releaseStreams stops forwarding on all three.
	 */
	void setStreams(MinicapConnection stream, MinicapConnection banner, MinicapConnection frames) {
		streamReader = stream;
		bannerReader = banner;
		frameReader = frames;
	}

	@Override
	public String toString() {
		return deviceId + "(pid=" + pid + ") Created @ " + createdAt;
	}

	public boolean isRunning() {
		return !stopped.get();
	}

	/**
	 * Returns a draw whose index is at least the given one, or whatever latestDraw holds once the
	 * timeout check fires, or null if interrupted. The finally removes this thread from the waiter
	 * set and recomputes hasWaiters on every outcome.
	 */
	public ScreenDraw waitForScreen(int index, Duration timeout) {
		try {
			return awaitScreen(index, timeout);
		} finally {
			waitingThreads.remove(Thread.currentThread());
			updateWaiters();
		}
	}

	private void updateWaiters() {
		hasWaiters.set(!waitingThreads.isEmpty());
	}

	/**
	 * Each round registers a NewScreenWaiter with a one-slot queue, then fetches a frame itself
	 * with readNextFrame, so a waiter drives fetching. The queue gets an index when the waiter
	 * sees one at or above the requested index. The waiter is then removed and the loop checks
	 * latestDraw again. Example: asking for index 5 while latestDraw is 3 keeps looping until a
	 * draw with index 5 or more is stored.
	 */
	private ScreenDraw awaitScreen(int index, Duration timeout) {
		var startTime = Duration.now();
		while (true) {
			ArrayBlockingQueue<Integer> queue = null;
			NewScreenWaiter newScreenWaiter = null;
			screenLock.readLock().lock();
			try {
				// gives up once timed out, or returns a screen that is already new enough
				if (timeout != null && timeout.isBefore(startTime)
						|| latestDraw != null && index <= latestDraw.getIndex()) {
					return latestDraw;
				}
				// Raises hasWaiters only when it was false and this thread was newly added; only
				// updateWaiters lowers it again.
				hasWaiters.compareAndSet(false, waitingThreads.add(Thread.currentThread()));
				queue = new ArrayBlockingQueue<>(1);
				newScreenWaiter = new NewScreenWaiter(this, index, queue);
				// Long.MIN_VALUE makes isAccepted skip the immediate delivery and the lastTimes
				// bookkeeping, so registering never calls back into deliverFrame and
				// waitForScreen.
				isAccepted(newScreenWaiter, Long.MIN_VALUE);
			} finally {
				screenLock.readLock().unlock();
			}
			// Called after the read lock is released because onFrame takes the write lock, and a
			// ReentrantReadWriteLock cannot upgrade a held read lock to a write lock in the same
			// thread.
			readNextFrame();
			try {
				if (timeout == null) {
					queue.take();
				} else {
					// A poll that times out falls through to the next round, where the timeout
					// check decides whether to return.
					queue.poll(timeout.toMillis(), TimeUnit.MILLISECONDS);
				}
				// The waiter is removed every round so the next round can register a fresh one
				// with a new queue.
				accepts(newScreenWaiter);
			} catch (InterruptedException e) {
				LOG.errorLazy(() -> "Interrupted while waiting for screenshot#" + index + " from device " + deviceId);
				return null;
			}
		}
	}

	/**
	 * Copies the prior session's refreshers into this client's listener set when there are any; a
	 * null prior session or an empty collection is skipped, and startGate is prepared in both
	 * cases.
	 */
	void inheritListeners(MinicapSession prior) {
		if (!Maybe.of(prior).map(x -> x.refreshers).mapOr(Collection::isEmpty, true).get()) {
			listenerGuard.apply(Collection::addAll, prior.refreshers);
			activity.updateTime();
			LOG.debugLazy(() -> "The following listeners of device " + deviceId + " have been inherited:\n"
					+ prior.refreshers);
		}
		startGate.prepareStart();
	}

	@Override
	public boolean isAccepted(ScreenDrawListener listener, long lastIndex) {
		removeListenerLocked(listener);
		var entry = new RefreshEntry(this, listener, lastIndex);
		var added = listenerGuard.apply(Collection::add, entry);
		if (added) {
			LOG.debugLazy(() -> "A new screen-listener " + entry + " is added to minicap of #" + deviceId);
			activity.updateTime();
			if (lastIndex != Long.MIN_VALUE) {
				synchronized (session.lastTimes) {
					// counter holds the smallest lastIndex among listeners; for example, listeners
					// at 200 and 500 leave it at 200. readFrames uses it as the wait interval
					// between fetches.
					session.counter.accumulateAndGet(lastIndex, Math::min);
					session.lastTimes.put(listener, lastIndex);
				}
				deliverFrame(entry, 0, System.currentTimeMillis(), true);
				// Set so the reader loop's wait ends early after the new listener.
				hasWaiters.set(true);
			}
		} else {
			logListenerAttempt("re-add", listener);
		}
		return added;
	}

	@Override
	public boolean accepts(ScreenDrawListener listener) {
		var removed = removeListenerLocked(listener);
		if (!removed) {
			logListenerAttempt("remove a non-existent", listener);
		}
		return removed;
	}

	/**
	 * Removes the listener's entry under the guard's write lock. When that listener held the
	 * counter's current value, the counter is recomputed from the remaining lastTimes, or set to
	 * Integer.MAX_VALUE when none remain. Example: lastTimes {A:200, B:500} with counter 200;
	 * removing A sets the counter to 500.
	 */
	private boolean removeListenerLocked(ScreenDrawListener listener) {
		var boxed = new RefreshEntry(this, listener, 0L);
		listenerGuard.writeLock();
		var removed = false;
		try {
			removed = listeners.remove(boxed);
			if (removed) {
				if (listeners.isEmpty()) {
					LOG.debugLazy(() -> "remove the last minicap listener for device " + deviceId);
				} else {
					LOG.debugLazy(() -> "remove minicap listener " + listener
							+ ", still " + listeners.size() + " listeners for device " + deviceId + " :\n" + listeners);
				}
				activity.updateTime();
				synchronized (session.lastTimes) {
					var oldValue = session.lastTimes.get(listener);
					session.lastTimes.remove(listener);
					if (oldValue != null && oldValue == session.counter.get()) {
						var values = session.lastTimes.values().stream().filter(x -> x != null);
						var findMin = values.min(ascendingLong);
						session.counter.set(findMin.isPresent() ? findMin.get() : Integer.MAX_VALUE);
					}
				}
			}
		} finally {
			listenerGuard.writeUnlock();
		}
		return removed;
	}

	private boolean hasNoListeners() {
		return listeners.isEmpty();
	}

	private boolean isIdle() {
		return activity.hasElapsed(timeout);
	}

	/**
	 * True only with no listeners and no listener change within timeout.
	 */
	boolean isUnused() {
		return hasNoListeners() && isIdle();
	}

	/**
	 * True when the device's registered session is another instance.
	 */
	private boolean isReplaced() {
		return DeviceSessions.getInstance().getSession(deviceId) != this;
	}

	boolean isStaleAndIdle() {
		return isReplaced() && isIdle();
	}

	/**
	 * Idle, and either without listeners or replaced by another session.
	 */
	boolean isEmptyOrReplaced() {
		return (hasNoListeners() || isReplaced()) && isIdle();
	}

	private void logListenerAttempt(String actionName, ScreenDrawListener listener) {
		LOG.debugLazy(() -> "An attempt to " + actionName + " IMinicapClientListener " + listener
				+ " for device " + deviceId);
	}

	@Override
	public void onFailed() {
		var terminal = DeviceStateManager
				.getInstance().getState(this) == DeviceState.SET_UP
						? DeviceState.RETRY_TO_SET_UP : DeviceState.ALMOST_STOPPED;
		stopWithState(terminal);
	}

	/**
	 * Requests a TO_STOP transition two priority steps above this client's, carried out by a
	 * StateUpdater that records success. It blocks for the terminal state only when the request
	 * actually transitioned.
	 */
	boolean stopWithState(DeviceState terminal) {
		var success = new AtomicBoolean(false);
		var manager = DeviceStateManager.getInstance();
		var transit = manager.requestTransit(DeviceState.TO_STOP, priority + 2, this,
				new StateUpdater(this, success, terminal, manager));
		if (transit.hasKind(TransitResult.TRANSIT)) {
			manager.waitForState(deviceId, terminal);
		}
		return success.get();
	}

	/**
	 * Only the first call does any work; the compareAndSet makes later calls return false. Each
	 * teardown step has its own try so one failure does not skip the rest, and the collected
	 * errors are logged with a running number at the end. The socket close runs on a submitted
	 * task, and its Future goes back through closeTask for waitForStop to join.
	 */
	boolean stopClient(Runnable notifyListeners, MutableObject<Future<?>> closeTask) {
		if (!stopped.compareAndSet(false, true)) {
			return false;
		}
		var errors = new LinkedList<Throwable>();
		try {
			// A replaced, idle client does not hook STOPPED; any other client advances its state
			// when STOPPED is reached.
			if (!isStaleAndIdle()) {
				DeviceState.STOPPED.setListener(deviceId,
						(x, y) -> DeviceStateManager.getInstance().advanceState(this));
			}
		} catch (Throwable t) {
			errors.add(t);
		}
		try {
			isReady();
		} catch (Throwable t2) {
			errors.add(t2);
		}
		try {
			var r = TaskExecutor.getInstance().submit("closeServerSocket for#" + deviceId, this::closeServerSocket);
			if (closeTask != null) {
				closeTask.setValue(r);
			}
		} catch (Throwable t3) {
			errors.add(t3);
		}
		try {
			var stop = session.parent.unregisterClient(deviceId, this, pid, usesSocket);
			// Both null and this instance are accepted; any other client removed under this device
			// id is logged as fatal.
			if (stop != this && stop != null) {
				LOG.fatal("Removed a minicap client which is not myself!!!");
			}
		} catch (Throwable t4) {
			errors.add(t4);
		}
		try {
			unregister();
		} catch (Throwable t5) {
			errors.add(t5);
		}
		try {
			notifyListeners.run();
		} catch (Throwable t6) {
			errors.add(t6);
		}
		if (errors.isEmpty()) {
			LOG.debugLazy(() -> "Minicap client " + toString() + " has been successfully terminated");
		} else {
			var num = 0;
			var described = " occurred while stopping minicap client " + toString();
			for (Throwable e : errors) {
				LOG.warn(e, "An error#", num, described);
				num++;
			}
		}
		return true;
	}

	private void notifyStop(RefreshEntry entry) {
		try {
			entry.getKey().onDrawReset();
		} catch (Throwable t) {
			LOG.errorLazy(() -> "onStop(" + deviceId + ") has failed", t);
		}
	}

	private void releaseStreams() {
		if (streamReader != null) {
			streamReader.stopForwarding();
		}
		if (bannerReader != null) {
			bannerReader.stopForwarding();
		}
		if (frameReader != null) {
			frameReader.stopForwarding();
		}
	}

	private void unregister() {
		sizeProvider.removeListener(this);
	}

	private boolean isReady() {
		return true;
	}

	/**
	 * closeLock keeps concurrent closes apart. The stop request is sent before the initial
	 * connection is closed and replaced by closeQuietly's result.
	 */
	private void closeServerSocket() {
		MinicapManager.logStage("closeServerSocket 1");
		closeLock.lock();
		try {
			if (connection != null) {
				MinicapManager.logStage("closeServerSocket 2");
				sendStopRequest();
				MinicapManager.logStage("closeServerSocket 3");
				connection = StringHelper.closeQuietly(connection, LOG);
				MinicapManager.logStage("closeServerSocket 4");
			}
		} finally {
			closeLock.unlock();
		}
	}

	/**
	 * Goes through the shared connection via sendWithRetry, with no pause between attempts.
	 */
	private boolean sendStopRequest() {
		var exchanger = new StopRequest(this);
		return sendWithRetry(exchanger, () -> "Send stop request", null);
	}

	void setProcess(final Process process) {
		this.process.set(process);
	}

	@Override
	public boolean isReady(int quality) {
		if (quality <= 0 || quality > 100) {
			LOG.errorLazy(() -> "Quality " + quality + " is illegal");
			return false;
		}
		LOG.debugLazy(() -> "The quality of device#" + deviceId + " will be changed to " + quality);
		var exchanger = new QualityRequest(this, quality);
		return sendWithRetry(exchanger, () -> "Update quality to " + quality, null);
	}

	@Override
	public void onPortChanged(int rotation) {
		var desired = rotation == 0 ? Orientation.PORTRAIT : Orientation.LANDSCAPE;
		if (desired == getOrientation() || !isRunning()) {
			LOG.debugLazy(() ->
			"rotationReceived(" + rotation + ") is ignored for device#" + deviceId + " because its orientation is already as desired");
		} else {
			restartWith(desired);
		}
	}

	/**
	 * Queues the restart as a future transition two priority steps above this client's, with a
	 * RestartTask carrying the new orientation.
	 */
	private void restartWith(Orientation rotation) {
		var manager = DeviceStateManager.getInstance();
		var transit = DeviceState.TO_RESTART;
		var newPriority = priority + 2;
		var task = new RestartTask(this, rotation, manager);
		manager.requestFutureTransit(transit, newPriority, this, task);
	}

	/**
	 * Returns a copy so callers can iterate while listeners change.
	 */
	final Collection<RefreshEntry> snapshotListeners() {
		return new ArrayList<>(listeners);
	}

	/**
	 * Joins the socket close and handles the process before the stream readers stop forwarding.
	 */
	void finishStop(MutableObject<Future<?>> closeTask) {
		waitForStop(closeTask);
		releaseStreams();
	}

	private void shutdown(MutableObject<Future<?>> closeTask) {
		try {
			TaskExecutor.getInstance().submit("onStop(" + this + ')', () -> {
				var localList = snapshotListeners();
				localList.forEach(this::notifyStop);
			});
		} catch (Throwable t) {
			LOG.errorLazy(() -> "Failed to invoke onStop() on the minicap-listeners of device #" + deviceId, t);
		}
		finishStop(closeTask);
		checkKillProcesses();
	}

	private void checkKillProcesses() {
		var timeout = timing.getPortraitRequest();
		var processList = session.parent.findProcesses(session.title, deviceId, timeout);
		var task = new ProcessKillCheck(this, timeout, processList);
		TaskExecutor.getInstance().submit("Check kill minicap processes on #" + deviceId, task);
	}

	/**
	 * Joins the socket-close future when one was set and logs any failure. The process reference
	 * is then passed through ProcessDestroyer, whose result replaces it.
	 */
	void waitForStop(MutableObject<Future<?>> closeTask) {
		try {
			if (closeTask.getValue() != null) {
				closeTask.getValue().get();
			}
		} catch (InterruptedException | ExecutionException e) {
			LOG.errorLazy(() -> "Something wrong happened to closing connection with a minicap client of device #"
					+ deviceId, e);
		}
		process.getAndUpdate(new ProcessDestroyer(this));
	}

	public Orientation getOrientation() {
		LOG.trace("MinicapClient.getOrientation() called");
		return orientation;
	}

	/**
	 * Makes up to three attempts; each fetches the shared connection and returns true as soon as
	 * sendTask succeeds. A non-null wait sleeps through ThreadWaits.sleep3 after every failed
	 * attempt, including the last; null means no pause.
	 */
	private boolean sendWithRetry(MessageExchanger requester, Supplier<String> actionName, Duration wait) {
		for (var i = 0; i < 3; i++) {
			var conn = getConnection();
			if (conn != null && conn.sendTask(requester, actionName)) {
				return true;
			}
			Maybe.of(wait).toRunnable((Consumer<Duration>) ThreadWaits::sleep3).run();
		}
		return false;
	}

	/**
	 * Registration with the parent and the RUNNING transition, whose action is readScreenshots,
	 * happen only after initialize has seen a first frame.
	 */
	boolean start() {
		var success = initialize();
		if (!success) {
			return false;
		} else {
			session.parent.registerClient(deviceId, this);
			DeviceStateManager.getInstance().requestTransit(DeviceState.RUNNING, priority + 1, this,
					MinicapClient::readScreenshots);
			return true;
		}
	}

	/**
	 * terminate starts true, so any early return or exception runs onFailed in the finally; only a
	 * first frame from readFrames(true) clears it. The banner must be at least 14 bytes because
	 * parseBanner reads width and height at offsets 6 and 10.
	 */
	private boolean initialize() {
		var terminate = true;
		try {
			connection = new ConfigServerConnection(streamReader, null);
			boolean running = connection.isRunning();
			if (!running) {
				return false;
			}
			readPid();
			var banner = readBanner();
			if (banner != null && banner.length >= 14) {
				parseBanner(banner);
			} else {
				LOG.errorLazy(() -> "Could not read the banner for device " + deviceId);
				return false;
			}
			terminate = !readFrames(true);
			return !terminate;
		} catch (Throwable t) {
			LOG.errorLazy(() -> "An error occurred while reading minicap's first screenshot", t);
			throw t;
		} finally {
			if (terminate) {
				onFailed();
			}
		}
	}

	private boolean readFrames(boolean isFirst) {
		// A stopped client also counts as having waiters, so the wait ends early during shutdown.
		var hasWaiters = (Supplier<Boolean>) () -> this.hasWaiters.get() || !isRunning();
		long checkTime = System.currentTimeMillis();
		long updateTime = checkTime;
		// Each round fetches one frame and then waits; the loop ends once the state no longer
		// matches or a fetch fails.
		while (isInState(isFirst) && readNextFrame()) {
			long interval;
			if (isFirst) {
				// In the first-frame phase an offset of 0 means no frame has been stored yet. The
				// loop retries every tenth of the capture timeout and aborts once the whole
				// timeout has passed. Example: a 5000 ms capture request gives 500 ms waits and
				// aborts after 5000 ms.
				if (currentIndexOffset(0) == 0) {
					var base = timing.getCaptureRequest().toMillis();
					if (System.currentTimeMillis() >= updateTime + base) {
						LOG.errorLazy(() -> "Minicap of " + deviceId + " has not supplied a first screenshot during "
								+ timing.getCaptureRequest() + ". Aborting...");
						return false;
					} else {
						interval = base / 10;
					}
				} else {
					return true;
				}
			} else {
				// While running, the interval is the session counter, the smallest lastIndex among
				// listeners.
				interval = session.counter.get();
			}
			// The returned time becomes the base for the next round's wait.
			checkTime = ThreadWaits.waitUntilDeadlineOrTrue(checkTime, Duration.of(interval),
					timing.getDisplayRequest(), hasWaiters);
			updateWaiters();
			isReady();
		}
		return false;
	}

	/**
	 * advanceState is called each round; the loop continues only while it reports SET_UP in the
	 * first phase or RUNNING afterwards.
	 */
	private boolean isInState(boolean isFirst) {
		var expectedState = isFirst ? DeviceState.SET_UP : DeviceState.RUNNING;
		return isRunning() && DeviceStateManager.getInstance().advanceState(this).state == expectedState;
	}

	/**
	 * onFailed sits in the finally, so the client heads toward stopping whenever this loop ends,
	 * whether normally or by exception.
	 */
	private void readScreenshots(int i) {
		try {
			readFrames(false);
		} catch (Throwable t) {
			LOG.errorLazy(() -> "An error occurred while reading minicap's screenshots", t);
			throw t;
		} finally {
			onFailed();
		}
	}

	void setConfig(String title, List<String> libraryFolders) {
		session.title = title;
		session.names = libraryFolders;
	}

	/**
	 * Creates the shared connection on demand and returns it when it is running. A connection that
	 * is not running is not replaced here: the check repeats up to three times, then null is
	 * returned.
	 */
	private ConfigServerConnection getConnection() {
		var retryCount = 0;
		while (retryCount < 3) {
			synchronized (sharedConnection) {
				if (sharedConnection.get() == null) {
					sharedConnection.set(new ConfigServerConnection(bannerReader, sharedConnection));
				}
				if (sharedConnection.get().isRunning()) {
					return sharedConnection.get();
				}
			}
			retryCount++;
		}
		LOG.error("Failed to connect to ", host, ":", bannerReader, " ", retryCount, " times in row");
		return null;
	}

	/**
	 * Width and height are 4-byte ints at offsets 6 and 10 in native byte order. The template and
	 * its reset instruction are written under the write lock, so copyLatestDraw, which clones
	 * under the read lock, sees either none or all of the update.
	 */
	private boolean parseBanner(byte[] buffer) {
		int width, height;
		try {
			width = ByteBuffer.wrap(buffer, 6, 4).order(ByteOrder.nativeOrder()).getInt();
			height = ByteBuffer.wrap(buffer, 10, 4).order(ByteOrder.nativeOrder()).getInt();
			LOG.debugLazy(() -> "Dimensions of #" + deviceId + " = " + width + 'x' + height);
			var instraction = new DrawInstraction();
			instraction.setWidth(width);
			instraction.setHeight(height);
			LockUtils.runLocked(screenLock.writeLock(), () -> {
				screenTemplate.setWidth(width);
				screenTemplate.setHeight(height);
				screenTemplate.setReset(true);
				screenTemplate.setQuality(quality.get());
				screenTemplate.setResetInstraction(instraction);
				applyOrientation(screenTemplate);
			});
			return true;
		} catch (Throwable t) {
			LOG.errorLazy(() -> "Could not scan the received banner for the screen parameters of device " + deviceId);
			return false;
		}
	}

	/**
	 * Starts from a copy of the previous draw or the template, sets the index and orientation,
	 * renders the JPEG into it, and swaps it in under the write lock. The old value is kept to
	 * detect the first frame.
	 */
	private void onFrame(JpegScreenshot frame, int index) {
		var newDraw = copyLatestDraw();
		newDraw.setIndex(index);
		applyOrientation(newDraw);
		var old = new MutableObject<ScreenDraw>(null);
		frame.render(newDraw);
		LockUtils.runLocked(screenLock.writeLock(), () -> {
			old.setValue(latestDraw);
			latestDraw = newDraw;
		});
		if (old.getValue() == null) {
			LOG.debugLazy(() -> "A first screenshot from this " + getClass().getSimpleName() + " of #" + deviceId
					+ " has been accepted");
			if (reporter != null) {
				reporter.logDetails("Get Device Image", "Success");
			}
		}
		startGate.tryStart();
		// Notification is skipped when there are no listeners or the client has stopped; otherwise
		// a notifier is submitted only if notifying was false.
		if (hasNoListeners() || !isRunning()) {
			// not notifying
		} else if (notifying.compareAndSet(false, true)) {
			var task = "Notifying about screenshot#" + index + " of " + deviceId;
			LOG.trace(task);
			TaskExecutor.getInstance().submit(task, new ScreenshotNotifier(this, index));
		}
	}

	/**
	 * Besides the read lock, it locks latestDraw itself while cloning it.
	 */
	final ScreenDraw copyLatestDraw() {
		ScreenDraw result = null;
		screenLock.readLock().lock();
		try {
			if (latestDraw == null) {
				result = screenTemplate.shallowClone();
			} else {
				synchronized (latestDraw) {
					result = latestDraw.shallowClone();
				}
			}
		} finally {
			screenLock.readLock().unlock();
		}
		return result;
	}

	/**
	 * Waits without limit for a draw at the given index or higher. The listener is then called and
	 * the entry updated while holding the listener's monitor, so calls to one listener from here
	 * do not overlap. A null draw from an interrupted wait delivers nothing.
	 */
	final void deliverFrame(RefreshEntry entry, int index, long timeStamp, boolean resubscribe) {
		var frame = waitForScreen(index, Duration.INFINITE);
		if (frame != null) {
			var listener = entry.getKey();
			synchronized (listener) {
				listener.onScreenDraw(frame.getIndex(), frame);
				entry.update(timeStamp, resubscribe);
			}
		}
	}

	/**
	 * LANDSCAPE maps to 1; every other orientation maps to 0.
	 */
	private void applyOrientation(ScreenDraw draw) {
		draw.setOrientation(getOrientation() == Orientation.LANDSCAPE ? 1 : 0);
	}

	/**
	 * Returns false only when the request failed. A missing or empty buffer still counts as
	 * success but stores nothing. The number slot filled by the request becomes the frame's index.
	 */
	private boolean readNextFrame() {
		var triple = fetchNextFrame();
		var success = triple.getLeft();
		if (!success) {
			return false;
		} else {
			var frame = triple.getMiddle();
			var buffer = frame == null ? null : frame.getBuffer();
			if (buffer != null) {
				LOG.trace("Received ", buffer.length, " bytes");
				var count = buffer.length;
				if (count > 0) {
					onFrame(frame, triple.getRight().intValue());
				}
			}
			return true;
		}
	}

	/**
	 * Reads exactly four bytes as a native-order int. Any failure, including end of stream before
	 * four bytes, is rethrown unchecked.
	 */
	static int readInt(DataInputStream reader) {
		try {
			var buffer = new byte[4];
			reader.readFully(buffer);
			return ByteBuffer.wrap(buffer).order(ByteOrder.nativeOrder()).getInt();
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * latestDraw's index minus startFrom, or 0 when there is no draw; for example, index 12 with
	 * startFrom 2 gives 10.
	 */
	final int currentIndexOffset(int startFrom) {
		return LockUtils.callLocked(screenLock.readLock(),
				Maybe.ofNullable(latestDraw).mapOr(source -> source.getIndex() - startFrom, 0));
	}

	/**
	 * Sends the current index offset, relative to session.indexOffset, as decimal text; latest
	 * index 12 with offset 2 sends the bytes of "10". The JpegRequest fills the frame slot and the
	 * number slot, which stays -1 if untouched. The triple holds send success, the frame (possibly
	 * null) and that number.
	 */
	private Triple<Boolean, JpegScreenshot, Long> fetchNextFrame() {
		var resultSlot = new MutableObject<JpegScreenshot>();
		var sizePlaceholder = new MutableLong(-1);
		var startValue = currentIndexOffset(session.indexOffset);
		var frameReq = String.valueOf(startValue).getBytes();
		var exchangerRequest = new JpegRequest(this, frameReq, resultSlot, sizePlaceholder);
		var success = sendWithRetry(exchangerRequest, () -> "Get next frame from " + deviceId, null);
		var middle = resultSlot.getValue();
		var right = sizePlaceholder.getValue();
		return Triple.of(success, middle, right);
	}

	/**
	 * Reads two single bytes. A positive second byte is used as the array length, the two bytes
	 * are stored first, and the rest of the array is read from the stream. Example: bytes 7 and 20
	 * give a 20-byte array whose last 18 bytes come from the stream. A non-positive second byte
	 * gives a screenshot with a null array, and the paired number is always 0.
	 */
	static Pair<JpegScreenshot, Long> readFrame(DataInputStream reader) {
		int frameSize, type;
		try {
			frameSize = reader.readByte();
			type = reader.readByte();
			byte[] headerAndFrame = null;
			if (type > 0) {
				headerAndFrame = new byte[type];
				headerAndFrame[0] = (byte) frameSize;
				headerAndFrame[1] = (byte) type;
				reader.readFully(headerAndFrame, 2, type - 2);
			}
			return Pair.of(new JpegScreenshot(headerAndFrame, 0), 0L);
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Makes up to three attempts, pausing Duration.of(500) after each failure, and returns null
	 * when every attempt fails.
	 */
	private byte[] readBanner() {
		var holder = new MutableObject<byte[]>(null);
		var sendToBanner = sendWithRetry(new BannerRequest(this, holder), () -> "Get banner from " + deviceId,
				Duration.of(500));
		return sendToBanner ? holder.getValue() : null;
	}

	/**
	 * Reads only a 4-byte int, which becomes the paired number; the screenshot carries no data.
	 */
	static Pair<JpegScreenshot, Long> readTimedFrame(DataInputStream reader) {
		var time = readInt(reader);
		return Pair.of(new JpegScreenshot(null, 0), (long) time);
	}

	/**
	 * pid stays -1 when every attempt fails, since the MutableInt starts there.
	 */
	private void readPid() {
		var placeToTakePid = new MutableInt(-1);
		sendWithRetry(new PidRequest(this, placeToTakePid), () -> "Get pid of minicap " + deviceId, Duration.of(300));
		pid = placeToTakePid.getValue();
	}

	/**
	 * Throws any Throwable unwrapped: the unchecked cast to T lets checked exceptions pass without
	 * a throws clause, and the RuntimeException return type lets callers write throw rethrow(t).
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T) t;
	}

}
