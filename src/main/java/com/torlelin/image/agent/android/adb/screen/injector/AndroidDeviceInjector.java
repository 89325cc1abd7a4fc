/*
 * Routes touch and key input from the InputHandler callbacks to an AndroidDeviceApi, and owns the
 * screen capture and instrumentation connections for one device. initUiAutomator picks either a
 * remote UiAutomatorInjector or a local AutomatorDeviceProxy; the touch and key handlers then call
 * it without a null check, so it must run first. initMinicap and initUiAutomator should come
 * before attachImageStreamer, which hands the current minicap client and automator to the capturer
 * as frame sources. Instrumentation is a socket control whose socket factory targets the remote
 * agent when one is usable. close tears down the automator, instrumentation and streams in that
 * order, nulling each field.
 */
package com.torlelin.image.agent.android.adb.screen.injector;

import com.torlelin.cloudagent.api.AgentTargetedSocketFactory;
import com.torlelin.device.BaseDevice2;
import com.torlelin.device.AgentRegistry;
import com.torlelin.device.DeviceInfo;
import com.torlelin.device.DeviceLogger;
import com.torlelin.device.PortChangeListener;
import com.torlelin.device.StreamConfig;
import com.torlelin.device.android.AndroidDevice;
import com.torlelin.device.android.AndroidDeviceApi;
import com.torlelin.device.android.AutomatorDeviceProxy;
import com.torlelin.device.android.PortForwarder;
import com.torlelin.device.android.StringFormatter;
import com.torlelin.device.android.instrumentation.InstrumentationControl;
import com.torlelin.device.android.instrumentation.SocketInstrumentationControl;
import com.torlelin.device.block.BlockInstractions;
import com.torlelin.device.screen.DeviceFrame;
import com.torlelin.device.screen.Frame2;
import com.torlelin.image.Rotation;
import com.torlelin.image.agent.HardwareKey;
import com.torlelin.image.agent.InputHandler;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.cloud.AgentConnection;
import com.torlelin.image.agent.cloud2.CloudEvent;
import com.torlelin.monitor.DeviceMonitorManager;

import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;

import javax.net.SocketFactory;

import org.apache.log4j.Logger;

public class AndroidDeviceInjector extends InputHandler{
    private static Logger _log = Logger.getLogger(AndroidDeviceInjector.class);
	/**
	 * Set once at construction; initUiAutomator throws when it is false.
	 */
	private final boolean supportsUiAutomator;
	public DeviceInfo deviceInfo;
	/**
	 * Null until initUiAutomator and again after closeUiAutomator; the touch and key handlers and
	 * setTargetHost use it without checking.
	 */
	private AndroidDeviceApi uiAutomator = null;
	private InstrumentationControl instrumentation = null;
	/**
	 * Null until attachImageStreamer and after releaseStreams; the frame and size getters return
	 * null in that case.
	 */
	private ScreenCapturer imageStreamer;
	/**
	 * Stays null when minicap is unsupported or its setup threw; getFrame tells the capturer
	 * whether it exists.
	 */
	private ScreenStream minicapClient;
	
	
	public AndroidDeviceInjector(DeviceInfo deviceInfo, AndroidDevice adbDevice, boolean supportsUiAutomator, StringFormatter cachingFormatter){
		this.deviceInfo = deviceInfo;
		this.supportsUiAutomator = supportsUiAutomator;
	}
	
	public void initUiAutomator(StreamConfig streamConfig, HashMap<String, String> deviceSettings, PortChangeListener portChangeListener,
            DeviceLogger logger, PortForwarder aPortForwarder, boolean preferCloud, AndroidDevice androidDevice,
            StringFormatter fixedSplitter) {
		if(!supportsUiAutomator)
			throw new InternalException(null, "Cannot initialize UIAutomator. Your device is either too old or UIAutomator has been disabled for " +
				"it" + deviceInfo.getSerialNumber(), InternalException.OPERATION_FAILURE);
		
		boolean remoteAutomatorInjectorAvailable = false;


		// The remote injector is used only for a remote device whose agent connection exists and
		// reports a major version above 10, e.g. 11.0 qualifies and 10.9 does not; every other
		// case builds the local proxy below.
		if (preferCloud && deviceInfo.isRemote()){
			AgentConnection lAgentConnection = BaseDevice2.getAgentConnection(deviceInfo);
			if (lAgentConnection!=null) remoteAutomatorInjectorAvailable = lAgentConnection.isVersionAbove10();
		}
	             
		if (remoteAutomatorInjectorAvailable){// Init the remote UIAutomator
		    uiAutomator = new UiAutomatorInjector(deviceInfo);
		    uiAutomator.init();
			 
		}
		else {
		    // The local proxy is given this device's monitor from DeviceMonitorManager, looked up
		    // by serial number.
		    uiAutomator = new AutomatorDeviceProxy(deviceInfo, aPortForwarder,streamConfig,deviceSettings,logger,portChangeListener, 
		                                           DeviceMonitorManager.getInstance().getMonitor(deviceInfo.getSerialNumber()),androidDevice,
		                                           fixedSplitter);
			uiAutomator.init();
			// Block restrictions are applied only on this branch, after init, so the remote
			// injector never receives them here.
			initRestrictions();
		}
	}
	
	/**
	 * Only remote devices get the current user's block instructions from CloudEvent; any failure
	 * is logged as a warning and the automator keeps running without them.
	 */
	private void initRestrictions(){
        if (deviceInfo.isRemote()) {
            try {
                BlockInstractions restrictions = CloudEvent.getForCurrentUser().getAndroidBlockInstructions();
                uiAutomator.addBlock(restrictions);
            } catch (Exception e) { 
                _log.warn("Can not init uiautomator app restrict",e); 
            }
        }
	}
	
	
	/** false wakes the screen monitor (full frame rate); it puts the screen to sleep again by itself. */
	public void setSleeping(boolean sleeping) {
		// Only the wake case acts here, by asserting the automator connection; true, or a missing
		// automator, does nothing.
		if (!sleeping && uiAutomator != null) {
			uiAutomator.assertConnected();
		}
	}

	public AndroidDeviceApi getUiAutomator(){
		return uiAutomator;
	}
	
	public ScreenCapturer getImageStreamer(){
		return this.imageStreamer;
	}

	public void setRedToBlue(boolean isRedToBlue) {
		if(this.imageStreamer != null){
			this.imageStreamer.setRedToBlue(isRedToBlue);
		}
	}
	
	public ScreenStream getMinicapClient(){
		return this.minicapClient;
	}

	public Dimension getPreferredSize() {
		if(imageStreamer == null){
			return null;
		}
		return imageStreamer.getPreferredSize();
	}

	public DeviceFrame getFrame(boolean aIgnoreSampleCount)  {
		if(imageStreamer == null){
			return null;
		}
		// The second argument tells the capturer whether a minicap client is present.
		return imageStreamer.waitForFrame(aIgnoreSampleCount, minicapClient != null);
	}

	public boolean isStreaming() {
		return imageStreamer.isPortrait();
	}

	public void setStreaming(boolean b) {
		if(imageStreamer != null){
			imageStreamer.setPortrait(b);
		}
	}
	
	/**
	 * Releases minicap before closing the capturer and nulls both fields, so repeated calls do
	 * nothing.
	 */
	public void releaseStreams(){
		if(minicapClient != null){
			minicapClient.release();
			minicapClient = null;
		}
		if (imageStreamer != null){
			imageStreamer.close();
			imageStreamer = null;
		}
	}
	
	public void closeUiAutomator(){
		if(uiAutomator != null){
			uiAutomator.close();
			uiAutomator = null;
		}
	}
	
	public void close(){
	    closeUiAutomator();
	    closeInstrumentation();
		releaseStreams();
	}
	
	// **** UIAutomator input handler
	@Override
	public boolean onTouchDown(int x, int y, boolean async) {
		// Each input callback marks activity before sending anything to the device.
		markActivity();
		// Touch down maps to tapAt and touch up to holdAt, and the automator's result is returned
		// as is.
		return uiAutomator.tapAt(x,y,async);
	}


	@Override
	public boolean onTouchUp(int x, int y, boolean async) {
		markActivity();
		return uiAutomator.holdAt(x,y,async);
	}

	@Override
	public boolean onTouchMove(int x, int y, boolean async) {
		markActivity();
		// Any exception from moveTo is swallowed and reported as false.
		try{
			uiAutomator.moveTo(x, y);
		}catch (Exception e){
			return false;
		}
		return true;
	}
	
	@Override
	public boolean onKeyPress(HardwareKey key) {
		// Hardware key presses and releases go only to the base handler and always report false.
		super.onKeyPress(key);
		return false;
	}

	@Override
	public boolean onKeyRelease(HardwareKey key) {
		super.onKeyRelease(key);
		return false;
	}
	
	@Override
	public boolean onKeyEvent(KeyEvent event){	
		markActivity();
		try{
			// ALT is reported as handled without sending anything.
			if (event.getKeyCode() == KeyEvent.VK_ALT){ // Avoid ALT key
				return true;
			}
			// Enter, Escape, Home and F2 are sent as brace-wrapped tokens through installAppAt;
			// every other key falls through and still returns true without being sent.
			if(event.getKeyCode() == KeyEvent.VK_ENTER){
				uiAutomator.installAppAt("{enter}", 0, true);
			}
			else if (event.getKeyCode() == KeyEvent.VK_ESCAPE){
				uiAutomator.installAppAt("{esc}", 0, true);
			}
			else if(event.getKeyCode() == KeyEvent.VK_HOME){
				uiAutomator.installAppAt("{home}", 0, true);
			}
			else if(event.getKeyCode() == KeyEvent.VK_F2){
				uiAutomator.installAppAt("{f2}", 0, true);
			}
		}
		catch (Exception e){
		    // A failure from the automator is logged and reported as false.
		    _log.error("Failed to send ActionKeyType event: ", e);
			return false;
		}
		return true;
	}

	@Override
	public String describeKey(KeyEvent event) {
		// The base description is computed but its result is dropped; the returned text is the
		// typed character alone, e.g. a for the unshifted A key.
		super.describeKey(event);
		return Character.toString(event.getKeyChar());
	}
	
	public void initMinicap(boolean minicapSupported, int sdk_int, int port, DeviceLogger logger, AndroidDevice androidDevice) {
		try{
			// A second call only logs a warning here; the client is replaced below only when
			// minicap is supported, otherwise the old one is kept.
			if( minicapClient != null){
				_log.warn("minicap is already initialized");
			}
			if(minicapSupported){
				if(minicapClient != null){
					try{
						minicapClient.release();
					}catch(Exception e){
						// do nothing
					}
				}
				// Remote devices use a proxy addressed by serial, agent and secured flag; local
				// ones use the device's IDevice directly.
				minicapClient = deviceInfo.isRemote() ? new MinicapClientProxyRemote(deviceInfo.getSerialNumber(), deviceInfo.getRemoteAgent(), deviceInfo.isAgentSecured()) : new MinicapClientProxy(logger, androidDevice.getIDevice(), deviceInfo.getSerialNumber());
				minicapClient.setScreenParams(sdk_int, port);
			}
		}catch (Exception e){
			_log.error("Failed to init minicap client ", e);
			// Any failure in creation or setup leaves the field null rather than half-configured.
			minicapClient = null;
		}
	}

	public void attachImageStreamer(ScreenCapturer streamer, boolean useScreenReader, Rotation rotationLand, Rotation rotationPort, double androidVersion) {
		// A previously attached capturer is closed before being replaced.
		if(imageStreamer != null){
			imageStreamer.close();
		}
		imageStreamer = streamer;
		// Both collectors are read from the fields at this moment, so initMinicap and
		// initUiAutomator should run before this call.
		streamer.setMinicapCollector(minicapClient);
		streamer.setFrameCollector(uiAutomator);
		streamer.setUseScreenReader(useScreenReader);
		// Screencap is enabled from version 3.0 up, e.g. 2.3 gives false and 4.4 gives true.
		streamer.setUseScreencap(androidVersion >= 3.0);
		streamer.setPortraitRotation(rotationPort);
		streamer.setLandscapeRotation(rotationLand);
		// Started only after every setting has been applied.
		streamer.start();
	}

	public void ensureInstrumentation(PortForwarder forwarder, int localPort){
		// Connects when there is no control or the current one is not a service; afterwards a
		// control that has lost its connection is dropped.
		if(instrumentation == null || !instrumentation.isService()){
			connectInstrumentation(forwarder, localPort);
		}
		if(isInstrumentationDead()){
			instrumentation = null;
		}
	}
	
	public void connectInstrumentation(PortForwarder forwarder, int localPort){
		try {
			// Opens a forwarded socket to device port 7891 and closes it at once; an IOException
			// is logged and clears the control.
			Socket socket = openInstrumentationSocket(forwarder);
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			_log.warn("Can not get instrumentation Socket");
			instrumentation = null;
		}
	}
		
	private Socket openInstrumentationSocket(PortForwarder forwarder) throws IOException {
	    
	    return createPortForward(7891, "instThread",forwarder);
	}
	
	private Socket createPortForward(int port, String key,PortForwarder portForwarder) throws IOException {
		InetSocketAddress mappedAddress = null;
		try{
			// The forwarder maps the device port under the given key with -1 as the local port
			// argument, and the returned address is then opened as a socket.
			mappedAddress = portForwarder.openForward(-1, port,key);
		}catch(Exception e){
			throw e;
		}
		_log.debug("create port forward to instrumentation: " + mappedAddress);
		return portForwarder.openSocket(mappedAddress, 0);
	}
	
	public boolean isInstrumentationAlive() {
		// Alive and dead are both false when there is no control, so one is not the negation of
		// the other.
		return instrumentation != null && instrumentation.isConnected();
	}

	public boolean isInstrumentationDead(){
		return instrumentation != null && !instrumentation.isConnected();
	}

	public void initInstrumentation(int userId,InetSocketAddress instrumentationAddress) {
		try {
			// Any existing control is closed and cleared first, so an IOException below leaves the
			// field null.
			if(instrumentation != null){
				instrumentation.close();
				instrumentation = null;
			}
			instrumentation = new SocketInstrumentationControl(instrumentationAddress, createSocketFactory(), userId);
		} catch (IOException e) {
			_log.warn("Failed to init application connectivity", e);
		}
	}

	public InstrumentationControl getInstrumentation() {
		return instrumentation;
	}
	
	public void closeInstrumentation(){
		if(instrumentation != null){
			instrumentation.close();
			instrumentation = null;
		}
	}

	public void setTargetHost(String targetAppHost) {
		// Requires initUiAutomator to have run; the connection uses the same socket factory choice
		// as instrumentation.
		uiAutomator.connect(targetAppHost, createSocketFactory());
	}

	private SocketFactory createSocketFactory(){
		// A remote device whose agent passes isVersionAbove7 gets an agent-targeted factory built
		// from the host part of the agent string, e.g. agent-host:4000 gives agent-host, plus the
		// agent's remote port; every other case uses the JVM default factory.
		if(deviceInfo.isRemote()){
			AgentConnection con = AgentRegistry.getInstance().agentFor(deviceInfo.getRemoteAgent());
			if(con.isVersionAbove7()){
				return new AgentTargetedSocketFactory(deviceInfo.getRemoteAgent().split(":")[0], con.getRemotePort(), deviceInfo.isAgentSecured());
			}
		}
		return SocketFactory.getDefault();	
	}

	@Override
	public Frame2 getScreenshot(boolean aClearSampleCount) {
		// Returns the same frame as getFrame, so null when no capturer is attached.
		return getFrame(aClearSampleCount);
	}
	
}
