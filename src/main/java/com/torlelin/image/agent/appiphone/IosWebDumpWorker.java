/*
 * Background job that finds a web view on an iOS device and loads its web dump into a
 * DumpSelector. For Chrome with a clickable root, it wraps the root directly. Otherwise it
 * searches for a WKContentView when the native dump shows a WKWebView, else a UIWebBrowserView,
 * and falls back to each class name the device reports. Loading runs under a per-serial lock so
 * that dumps of one device are serialized across workers, and completion is signalled even on
 * failure.
 */
package com.torlelin.image.agent.appiphone;

import com.torlelin.device.BaseIosDevice;
import com.torlelin.device.ChromeWebElement;
import com.torlelin.device.CompletionCallback;
import com.torlelin.device.NoWebViewExcption;
import com.torlelin.device.dump.DumpNode;
import com.torlelin.image.agent.android.adb.screen.ui.WebDumpLoader;
import com.torlelin.image.locator.DumpSelector;
import com.torlelin.image.locator.ElementFinder;
import com.torlelin.utils.ProgressMonitor2;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.swing.SwingWorker;

import org.apache.log4j.Logger;
import org.openqa.selenium.WebElement;

public class IosWebDumpWorker extends SwingWorker<Void, Void> {
	private static final Logger _log = Logger.getLogger(IosWebDumpWorker.class);
	private final DumpSelector agentContext;
	private final BaseIosDevice deviceConnection;
	private final CompletionCallback completion;
	/**
	 * Which matching web view to use when there are several; it stays 0 unless the index
	 * constructor sets it.
	 */
	private int index = 0;
	private DumpNode dumpOptions = null;
	
	/**
	 * Static, so the lock for each serial number is shared by all workers; entries are never
	 * removed here.
	 */
	private static final ConcurrentMap<String, Object> deviceLocks = new ConcurrentHashMap<String, Object>();
	
	ProgressMonitor2 progress;
	
	public IosWebDumpWorker(DumpSelector agentContext, BaseIosDevice deviceConnection, CompletionCallback completion,
			DumpNode dumpOptions, ProgressMonitor2 progressMonitor) {
		this.agentContext = agentContext;
		this.deviceConnection = deviceConnection;
		this.completion = completion;
		this.dumpOptions = dumpOptions;
		this.progress = progressMonitor;
	}
	
	public IosWebDumpWorker(DumpSelector agentContext, BaseIosDevice deviceConnection, CompletionCallback completion,
			DumpNode dumpOptions, int index, ProgressMonitor2 progressMonitor) {
		this(agentContext, deviceConnection, completion, dumpOptions, progressMonitor);
		this.index = index;
	}

	@Override
	protected Void doInBackground() {
		WebElement webDumpRoot = null;
		try {
			if (deviceConnection.isChrome() && agentContext.getRoot().isClickable()) {
				webDumpRoot = new ChromeWebElement(null, deviceConnection, agentContext.getRoot());
			} else {
				String locator = "class=UIWebBrowserView";
				// Without dumpOptions the WKWebView check is false, so the UIWebBrowserView
				// locator is used.
				if (showsWkWebView(dumpOptions)) {
					locator = "class=WKContentView";
				}
				try {
					webDumpRoot = deviceConnection.findWebElement(locator, index, null, dumpOptions);
				} catch (NoWebViewExcption e) {
					// Tries each reported class name without dumpOptions and stops at the first
					// that finds an element. If none match, webDumpRoot stays null and is still
					// passed to the loader.
					Collection<String> webViewClassNames = deviceConnection.getWebViewClassNames();
					if (webViewClassNames != null) {
						for (String webViewClassName : webViewClassNames) {
							try {
								webDumpRoot = deviceConnection.findWebElement("class=" + webViewClassName, index, null);
								break;
							} catch (NoWebViewExcption e1) {
								// Try next of the filtered class names
							}
						}
					}
				}
				
			}
			// Serializes loading and refresh per serial number, so concurrent workers on one
			// device do not refresh at the same time.
			synchronized (getDeviceLock()) {
				WebDumpLoader webDumpRootConverter = new WebDumpLoader(deviceConnection, webDumpRoot, dumpOptions, progress);
				if (webDumpRootConverter != null) {
					agentContext.refresh(webDumpRootConverter, deviceConnection.getScreenBounds());
				}
			}
		} catch (Exception e) {
			_log.warn("Could not retrieve web dump", e);
		} finally {
			// Runs on success or failure, so the monitor is disposed and completion is always
			// called.
			if(progress != null) {progress.dispose();}
			completion.complete();
		}
		return null;
	}

	@Override
	protected void done() {
	}
	
	/** Whether the native dump holds a WKWebView (whose content view is then dumped). */
	private static boolean showsWkWebView(DumpNode dump) {
		DumpNode[] found = dump == null ? null : ElementFinder.getInstance().findArray("//*[@class='WKWebView']", dump, true, false);
		return found != null && found.length > 0;
	}

	private Object getDeviceLock() {
		
		String sn = deviceConnection.getDeviceInfo().getSerialNumber();
		// putIfAbsent followed by get returns the object stored first, even when two workers race
		// on a new serial number.
		deviceLocks.putIfAbsent(sn, new Object());
		
		// serialize dumps of the same device on one lock object per serial number
		Object o = deviceLocks.get(sn);
		_log.trace("Get iOS web dump, for device " + sn + " synchronizing dump on object " + o);
		
		return o;
	}
}
