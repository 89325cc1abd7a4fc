package com.torlelin.device;

import com.torlelin.application.StudioConfig;
import com.torlelin.device.dump.DumpNode;
import com.torlelin.device.dump.DumpOptions;
import com.torlelin.dumptree.DumpTreeNode;
import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.ThreadWaits;
import com.torlelin.data.LRUMap;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Producer thread that captures UI dumps of one device on demand. Consumers call waitForRecord and
 * share the latest record.
 */
public class DumpThread extends Thread{

	private static final long INACTIVITY_TIMEOUT = 15000; /* if an ui dump hasn't been requested from the DumpThread for 
															 INACTIVITY_TIMEOUT then stop processing */

	private long lastRequestTime = 0; // the last getDump request to DumpThread
	private long lastDumpTime 	 = 0; // the last ui dump produced by the producer; updated after the dump is captured.
	private DeviceRecord latestRecord = null; 
	
	/**
	 * Shared by all instances, keyed by dump source and limited to 20 entries.
	 */
	private static Map<String, DeviceRecord> dumpCache = LRUMap.createLRUMap(20);

	private final Object producerLock = new Object(); // lock for the producer thread; while the producer is not producing it is in wait() on this lock, 
														  // until a consumer notifies it
	private final Object consumerLock = new Object(); // lock for the consumer threads; while the consumers copy the ui dump they own the lock; while the producer is producing a ui dump the
														  // consumer threads are in wait(), so the producer can acquire it.

	private final WeakReference<Device> deviceRef; // a weak reference to device, so it can be garbage collected when not in use  
	private final Logger log = Logger.getLogger(DumpThread.class);

	private boolean stopRequested = false;

	private boolean suspended = false;
	private volatile boolean started=false;

	DumpThread(Device device) {
		super("dump.thread."+device.getDeviceInfo().getSerialNumber());
		setDaemon(true);
		deviceRef = new WeakReference<Device>(device);
		// In automation mode each new thread replaces the shared cache, which discards entries
		// cached by other threads.
		if (StudioConfig.automationMode)
			dumpCache = LRUMap.createLRUMap(20);
	}

	private boolean isDeviceAvailable(){
		Device device = deviceRef.get();
	     return device!=null && !device.getStatus().equals(DeviceStatus.Error) && !device.getStatus().equals(DeviceStatus.Offline);
	}

	public DumpNode getDump(long maxAge, long timeout){
		if (!isDeviceAvailable())
			return null;
		DeviceRecord record = waitForRecord(maxAge, timeout);
		if(record!=null)
			return record.dump;

		return null;
	}

	public DeviceRecord waitForRecord(long maxAge, long timeout){ //how to handle the situation when the producer is stuck..

		// The thread starts lazily on the first request. The guard keeps start() from running
		// twice, which Thread does not allow.
		synchronized (this) {
			if(!started){
				start();
				started=true;
			}
		}
		if (!isDeviceAvailable())
			return null;

		lastRequestTime = System.currentTimeMillis();
		final long rProducerTime = lastDumpTime; // before releasing the producerLock, read the lastDumpTime value, 
													 // so once we are checking for the lastDumpTime change, we will get the updated dump
		synchronized (producerLock) {
			try {
				producerLock.notifyAll();
			} catch (Exception e) {
				log.error("",e);
				throw e;
			}
		}
		// A dump newer than maxAge is returned at once. Otherwise, with timeout <= 0 there is no
		// wait, so the result is null unless a dump finished in between. A wakeup from requestStop
		// also yields null.
		synchronized (consumerLock) {
			//if maxAge ui dump has already acquired we do not need go into wait(); return the cached ui dump.
			if (lastDumpTime + maxAge > System.currentTimeMillis())
				return latestRecord;

			try {
				if(timeout>0)
					consumerLock.wait(timeout);
				if (rProducerTime==lastDumpTime) //we wait but ui is not acquired
					return null; 
				return latestRecord;
			} catch (InterruptedException e) {
				log.error("",e);	
			}
		}
		return null;
	}


	@Override
	public void run(){
		while (true) {
			try {

				// lastRequestTime starts at 0, so the first pass idles until a consumer notifies.
				// After any wakeup one dump is produced, even while suspended. stopRequested is
				// checked before each pass and before waiting, so a stop also ends a busy producer.
				synchronized (producerLock) {
					if (stopRequested)
						return;
				}
				if (!isDeviceAvailable() || suspended || lastRequestTime + INACTIVITY_TIMEOUT < System.currentTimeMillis()) {
					synchronized (producerLock) {
						// wait until we are notified
						if (!stopRequested)
							producerLock.wait();
						if (stopRequested)
							return;
					}
				}

				// wake up and capture dump
				long now = System.currentTimeMillis();
				// if not 500 millis since lastDumpTime pause some
				if (now - lastDumpTime < 500)
					ThreadWaits.sleep(500-(now-lastDumpTime));
				// Dumps are spaced at least 500 ms apart: 200 ms after the last dump, the sleep
				// above lasts 300 ms.
				produceDump();
			} catch (Exception e) {
				// Errors, including a null dump, are logged and the loop continues.
				log.error("Error in producer dump thread",e);
			}
		}
	}

	private void produceDump() {
		Device device = deviceRef.get();
		if (device == null)
			return;
		long time = System.currentTimeMillis();
		DumpNode dump = null;

		dump = device.dumpUi(DumpOptions.builder().fullDump(false).nativeOnly(true).includeHidden(false).build());
		if (dump == null)
			throw new InternalException(null, "dump is null", InternalException.DEVICE_INTERACTION);

		// set running app name if the update is from native ios or android
		String activity = "default";
		try {
			if (device instanceof DeviceController) {
				Map<String, String> properties = ((DeviceController) device).getProperties();
				activity = properties.get("activity");
				if (activity == null)
					activity = properties.get("application");
			} else if (device instanceof ExtendedDeviceController) {
				Map<IosAppInfoEndpoint, String> properties = ((ExtendedDeviceController) device).getAppInfo();
				activity = properties.get(IosAppInfoEndpoint.BUNDLE_DYSPLAY_NAME);
				if (activity == null) {
					activity = properties.get(IosAppInfoEndpoint.BUNDLE_IDENTIFIER);
				}
			}
		} catch (Exception e) {
			log.warn("Failed to get running app info", e);
		}
		// An existing activity is overwritten only by a name that was actually found.
		if (dump.getActivity() == null || !"default".equals(activity))
			((DumpTreeNode) dump).setActivity(activity);

		if (device.isChrome()) {
			List<DumpNode> serviceRegistryResults = new LinkedList<DumpNode>();
			ServiceRegistry.getInstance().setChildren(dump,serviceRegistryResults);
			serviceRegistryResults.forEach(DumpNode::collapse);
		}

		UIElementDumpNode.markOnScreen(dump, device.getScreenBounds());
		UIElementDumpNode.markTop(dump);
		// If the source is already cached, the old record is reused with its own dump and time,
		// while lastDumpTime still advances.
		DeviceRecord record = dumpCache.get(dump.getSource());
		if (record == null) {
			record = new DeviceRecord(dump.getSource(),dump, time, device);
			dumpCache.put(dump.getSource(),record);
		}
		// Record and time are published together under consumerLock, so waiting consumers see a
		// matching pair.
		synchronized (consumerLock) {
			latestRecord = record;
			lastDumpTime = time;
			consumerLock.notifyAll();
		}
	}



	void requestStop() {
		synchronized (producerLock) {
			stopRequested = true;
			producerLock.notifyAll();
		}
		synchronized (consumerLock) {
			consumerLock.notifyAll();
		}
	}

	public void setSuspended(boolean suspended) {
		this.suspended = suspended;
	}

}
