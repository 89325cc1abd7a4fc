/*
 * Controls a jailbroken iOS device through a display connection kept in the inherited injector
 * field, and uses SSH sessions for setup and raw shell commands. resetState builds the connection
 * lazily, only while injector is null: it finds the bridge by serial, may swap in a bridge at the
 * remote agent address, opens and initialises a DisplayConnection, binds the UI frame and sets the
 * status. Most input methods call resetState first, then send touches, keys or launch commands
 * through getAgentInfo, which casts injector. close and disconnect close the connection and null
 * injector so the next call reconnects. Lookups that need UI dumps, web views or app info throw
 * InternalException.
 */
package com.torlelin.image.agent.iphone;

import ch.ethz.ssh2.SCPClient;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.BaseIosDevice;
import com.torlelin.device.DeviceButton;
import com.torlelin.device.DeviceInfo;
import com.torlelin.device.DeviceStatus;
import com.torlelin.device.DeviceType;
import com.torlelin.device.DeviceUtils;
import com.torlelin.device.PortNotFoundOnDeviceException;
import com.torlelin.device.UiPortRegistry;
import com.torlelin.device.ActivityInfo;
import com.torlelin.device.IosAppInfoEndpoint;
import com.torlelin.device.dump.DumpNode;
import com.torlelin.device.ios.IosDeviceModel;
import com.torlelin.device.ios.IosVersions;
import com.torlelin.device.ios.WebkitClient;
import com.torlelin.device.ios.usbmux.MuxConnection;
import com.torlelin.device.ios.usbmux.Port;
import com.torlelin.device.screen.DeviceFrame;
import com.torlelin.device.screen.Frame2;
import com.torlelin.image.agent.HardwareKey;
import com.torlelin.image.agent.InputHandler;
import com.torlelin.image.agent.InputListener;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.SeeTestInternalError;
import com.torlelin.image.agent.appiphone.TouchRecorder;
import com.torlelin.image.agent.commands.ArgumentMap;
import com.torlelin.image.agent.iphone.iosbridge.IosDeviceRegistry;
import com.torlelin.image.agent.iphone.iosbridge.PortTunnel;
import com.torlelin.image.ocr.OcrHelper;
import com.torlelin.image.ocr.OcrMatch;
import com.torlelin.imagestudio.ErrorLogger;
import com.torlelin.imagestudio.model.FileUtils;
import com.torlelin.imagestudio.model.ProjectManager;
import com.torlelin.logging.Log4jConfigurator;
import com.torlelin.recorder.SpecialKey;
import com.torlelin.utils.ProgressMonitor2;
import com.torlelin.utils.Reporter;
import com.torlelin.utils.TempFileManager;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import javax.imageio.ImageIO;

import org.openqa.selenium.WebElement;
import org.python.jline.internal.Log;

import systemobject.terminal.Prompt;

public class IosDevice extends BaseIosDevice {
    /**
     * Created by ensureWebClient only for remote devices, returned by getWebClient, and closed and
     * cleared by close.
     */
    private WebkitClient webClient;

    /**
     * Loaded once by the static block. grabScreen draws it over the last frame, or shows it alone,
     * while no connection is open.
     */
    public static BufferedImage disconnectedImage = null;
    /**
     * deployAgent loads each package as a class resource from this package's folder and copies it
     * to the device; its anyVersion flag chooses the newer pair over the older pair.
     */
    private static String displayServerOldDeb = "com.torlelin.displayserver_1.5-1_iphoneos-arm.deb";
    private static String hidSupportOldDeb = "ch.ringwald.hidsupport_1.0-1_iphoneos-arm.deb";
    private static String displayServerNewDeb = "com.torlelin.displayserver_1.5-6_iphoneos-arm.deb";
    private static String hidSupportNewDeb = "ch.ringwald.hidsupport_1.1-22_iphoneos-arm.deb";

    /**
     * Set true only after resetState finishes initialising a connection, and false in close;
     * applyProperty calls resetState only while this is true.
     */
    private boolean running = false;
    /**
     * Default SSH login for openSshSession; the constructor replaces either value when the device
     * properties ios.user or ios.password are set, and setUser replaces the user.
     */
    private String user = "root", password = "alpine";
    /**
     * Last frame read from a live connection; grabScreen reuses it, with the disconnected image
     * drawn over it, once the connection is gone.
     */
    private BufferedImage lastScreen = null;
    /**
     * Local end of a usbmux tunnel opened by resolvePort; kept and reused until its stop flag is
     * set.
     */
    private PortTunnel portTunnel = null;
    

    static {
        // If the image resource cannot be read, the stack trace is printed and disconnectedImage
        // stays null.
        try {
            disconnectedImage = ImageIO.read(IosDevice.class.getResourceAsStream("/imagestudio/resources/Disconnected.png"));
        } catch (IOException e) {
            e.printStackTrace();  
        }
        
    }

 
    /**
     * The status is set step by step and the last assignment wins: Offline first, Unknown for any
     * host other than "usb", then Ready only when a serial is given and the bridge found for it
     * reports an open injector.
     */
    public IosDevice(DeviceInfo info) {
        super(info);
        setDeviceStatus(DeviceStatus.Offline);
        this.pendingTimeout = 6578;
        if (getDeviceProperty("ios.user") != null)
            user = getDeviceProperty("ios.user");
        if (getDeviceProperty("ios.password") != null)
            password = getDeviceProperty("ios.password");
        if (!"usb".equals(info.getHost()))
        	setDeviceStatus(DeviceStatus.Unknown);
        // With no serial number, no bridge is looked up here; resetState does the lookup later.
        if (info.getSerialNumber() != null) {
        	setControlObject(IosDeviceRegistry.getInstance().findDeviceBySerial(info.getSerialNumber()));
        	if (isInjectorOpen())
        		setDeviceStatus(DeviceStatus.Ready);
        }
		Log4jConfigurator.getLogger(this).info("Device created: " + info);
	}

	@Override
	public String getAgentVersion() {
		return "IOS";
	}

    @Override
    public boolean isStreaming() {
		// Open, Ready and Unknown count as streaming; Offline and Error do not.
		return getStatus()==DeviceStatus.Open || getStatus()==DeviceStatus.Ready || getStatus()==DeviceStatus.Unknown;
    }

    @Override
    public boolean isRunning() {
        // Always true, so isReady is always true as well.
        return true;
    }

	@Override
	public AbstractDevice getAutomationInjector() {
		return this;
	}

	@Override
	public DisplayConnection getAgentInfo() {
		// Returns null while no connection is open, which is why most callers run resetState
		// before using it.
		return (DisplayConnection)injector;
	}

    @Override
    public boolean applyProperty(Object control, boolean setProperties) {
        // The open connection, if any, gets the new bridge; resetState only rebuilds when injector
        // is null, so a live connection is kept.
        this.setControlObject(control);
        if (injector!=null)
        	((DisplayConnection)injector).setIosBridge(getIosBridge());
        if (running)
            resetState();
        return true;
    }

    @Override
    public void disconnect() {
		// The base class is disconnected first, then the connection is closed and dropped, and the
		// UI frame is unbound so it holds no reference to the closed connection.
		super.disconnect();
        if (getAgentInfo() != null)
          getAgentInfo().close();
		setDeviceStatus(DeviceStatus.Offline);
		setControlObject((Object) null);
		injector = null;
		if (getDeviceState()!=null && getDeviceState().getUiFrame()!=null)
			getDeviceState().getUiFrame().bindObjects(null,null);
    }
    
    @Override
    public void setWebviewReady(boolean b) {
    	// webviewReady changes only when a UI frame is present; without one the call has no
    	// effect.
    	if (getDeviceState()!=null && getDeviceState().getUiFrame()!=null) {
    		getDeviceState().getUiFrame().setWindowEnabled(b);
    		webviewReady = b;
    	}
    }
    
    @Override
    public boolean checkConnection() {
		// When switchMode accepts the factory, none of the USB checks below run.
		if (switchMode(UiPortRegistry.getInstance().getFactory(this)))
			return true;
		try {
			// A USB-attached device still listed by the bridge becomes Open and gets its screen
			// initialised; any other device is marked Ready and returns at once, skipping
			// loadClickInterval.
			if (checkItunesForUsb(deviceInfo.getHost())) {
				ensureWebClient();
				setDeviceStatus(DeviceStatus.Open);
				getDeviceState().initScreen();
			}
			else {
				setDeviceStatus(DeviceStatus.Ready);
				return true;
			}
		}
		catch (Exception e) {
			// Any failure while opening marks the device Error, but the method still returns true
			// after loading the click interval.
			setDeviceStatus(DeviceStatus.Error);
		}
		BaseIosDevice.loadClickInterval();
		return true;
    }

	@Override
	public void close() {
		// Each resource is released in turn, and a failure while closing the connection is only
		// printed, so the bridge and UI frame are still released after it.
		super.close();
		closeWebClient();
		if (getAgentInfo() != null) {
          try {
            getAgentInfo().close();
          } catch (Throwable th) {
            System.out.println("Socket already closed");
          }
        }
		if (getIosBridge()!=null)
			getIosBridge().close();
		if (getDeviceState()!=null && getDeviceState().getUiFrame()!=null)
			getDeviceState().setUiFrame(null);
		// Clearing injector and running makes the next resetState build a fresh connection.
		injector = null;
        running = false;
    }


    @Override
    public void performSwipe(String from, int dir, int swipeCount, int id, int holdCount, boolean tap, int period) {
        // Zero repetitions returns before the click-interval wait and before any connection
        // attempt.
        if (holdCount == 0) {
            return;
        }
        waitClickInterval();
        resetState();

        try {
        	// swipeCount and id are the x and y of the tap. In landscape they are rotated: on an
        	// iPhone 320 points wide, (50, 100) becomes x = 320 - 100 = 220, y = 50; an iPad
        	// subtracts from the screen height instead.
        	int x = swipeCount, y = id;
        	if (getAgentInfo().isLandscape()) {
        	    if (deviceInfo.getIosDevice().isIPad()) {
        	    	x = getAgentInfo().getScreenHeight() - y;
        	    	y = swipeCount;
        	    }
        	    else {
        	    	x = getAgentInfo().getScreenWidth() - y;
        	    	y = swipeCount;
        	    }
        	}
            // holdCount is the number of taps sent to the same point.
            for (int i = 0; i < holdCount; i++) {
                // A period of exactly 100 sends a plain click; any other value holds the touch for
                // period milliseconds between begin and end.
                if(period != 100) {
                    getAgentInfo().onTouchBegin(x ,y);
                    Thread.sleep(period);
                    getAgentInfo().onTouchEnd(x, y);
                } else {
                    getAgentInfo().onClick(x,y);
                }
            }

        } catch (Exception e) {
        	throw new RuntimeException(e);
        }
	    // Together with waitClickInterval at the start, this spaces successive actions by the
	    // loaded click interval.
	    markClickTime();
    }

    @Override
    public void invoke(String packageName, ArgumentMap params) {
		// The device is connected and then unlocked, which may use screen reading and a swipe,
		// before the kill and launch commands go out.
		resetState();
 		unlockDevice();
        try{
        	if (params.getBoolean("relaunch"))
        		relaunchApplication(packageName);
            // IOException from either command is wrapped in a RuntimeException.
            getAgentInfo().sendLaunchCommand(packageName);
        }catch(IOException e){
        	throw new RuntimeException(e);
        }
    }

	/**
	 * Kills the app, then waits one second so the launch that follows starts a new process.
	 */
	public void relaunchApplication(String packageName) throws IOException {
		getAgentInfo().sendKillCommand(packageName);
		try {Thread.sleep(1000);} catch (InterruptedException e) {}
	}

    @Override
    public void drag(int holdTime, int x1, int y1, int x2, int y2, long swipeTime) {
        waitClickInterval();
        resetState();
        try {
        	// Same landscape rotation as performSwipe, applied to both end points; the rotated
        	// points are printed.
        	if (getAgentInfo().isLandscape()) {
        	    if (deviceInfo.getIosDevice().isIPad()) {
        	    	int t = y1; y1 = x1; x1 = getAgentInfo().getScreenHeight() - t;
        	    	int t2 = y2; y2 = x2; x2 = getAgentInfo().getScreenHeight() - t2;
        	    }
        	    else {
        	    	int t = y1; y1 = x1; x1 = getAgentInfo().getScreenWidth() - t;
        	    	int t2 = y2; y2 = x2; x2 = getAgentInfo().getScreenWidth()-t2;
        	    }
        	    System.out.println(""+x1+","+y1+","+x2+","+y2);
        	}
        	// The path is cut into 10 equal steps and 11 move events are sent for j = 0 to 10. For
        	// x1 = 0 and x2 = 105, xPart is 10 after truncation, so moves go to 0, 10 … 100 and
        	// the touch ends at 105. Each step sleeps swipeTime / 10 ms.
        	int split = 10;
            int xPart = (int) ((x2 - x1)*1.0/(split*1.0));
            int yPart = (int) ((y2 - y1)*1.0/(split*1.0));
            getAgentInfo().onTouchBegin(x1, y1);
            // A positive holdTime holds the touch still both before and after the movement;
            // unlockDevice passes -1 to skip both waits.
            if (holdTime > 0)
            	try {Thread.sleep(holdTime);} catch (InterruptedException e) {}
            for (int j = 0; j <= split; j++) {
            	getAgentInfo().onTouchMove(x1+j*xPart, y1+j*yPart);
            	try {Thread.sleep(swipeTime/split);} catch (InterruptedException e) {}
            }
            if (holdTime > 0)
            	try {Thread.sleep(holdTime);} catch (InterruptedException e) {}
            getAgentInfo().onTouchEnd(x2, y2);
        } catch (Exception e) {
        	throw new RuntimeException(e);
        }
	    markClickTime();
    }

    @Override
    public ArrayList<String> getDeviceIds() {
        return null;
    }
    
    @Override
	public int getRotation() {
		return -1;
	}

	@Override
	public void setPropertyInt(String pname, int value) {
	}

	@Override
	public String lookupValue(String key, String defaultValue) {
		try {
			// Runs key as a shell command over a new SSH session, with defaultValue appended as an
			// argument when it is non-empty. It waits up to 30 s for the "#" prompt and returns
			// the captured output.
			SshCommandTerminal ssh  = openSshSession();
			Thread.sleep(1000);
			ssh.sendString(key + (defaultValue!=null&&!defaultValue.isEmpty()? " " + defaultValue : "") + "\r\n", false);
			ssh.waitForPrompt(30000);
			String result = ssh.getResult();
			ssh.disconnect();
			return result;
		} catch (Exception e) {
			// Any failure is logged and replaced with a generic RuntimeException; the finally
			// block still closes the bridge's SSH port.
			ErrorLogger.getInstance().logError(e);
			throw new RuntimeException("Failed to run command");
		} finally {
			if (getIosBridge()!=null)
				getIosBridge().closeBridge(Port.SSH, getHost());
		}
	}


	/**
	 * The name is passed to hasElement, which performs the button action rather than only checking
	 * for it.
	 */
	private boolean pressButton(DeviceButton b) {
		return hasElement(b.getName());
	}

    @Override
	public boolean hasElement(String elementName) {
        try {
            if(DeviceButton.HOME.matchesName(elementName)) {
                // Home is pressed and released, then a 1 s wait lets the home screen appear.
                getAgentInfo().pressHome();
                getAgentInfo().releaseHome();
                Thread.sleep(1000);
                return true;
            }  else if (DeviceButton.CHANGE_ORIENTATION.matchesName(elementName)) {
                // Toggles the reported orientation; the 200 ms pause after each orientation change
                // lets the screen settle.
                if (getAgentInfo().isLandscape()) {
                    getAgentInfo().setLandscape(false);
                } else {
                	getAgentInfo().setLandscape(true);
                }
                Thread.sleep(200);
                return true;
           } else if (DeviceButton.LANDSCAPE.matchesName(elementName)) {
        	   getAgentInfo().setLandscape(true);
               Thread.sleep(200);
               return true;
           } else if (DeviceButton.PORTRAIT.matchesName(elementName)) {
        	   getAgentInfo().setLandscape(false);
               Thread.sleep(200);
               return true;
           } else if(DeviceButton.RECENT_APPS.matchesName(elementName)) {
                // Two home presses with no pause between them open the recent apps view.
                getAgentInfo().pressHome();
                getAgentInfo().releaseHome();
                getAgentInfo().pressHome();
                getAgentInfo().releaseHome();
                return true;
            } else if(DeviceButton.UNLOCK.matchesName(elementName)||DeviceButton.WAKE.matchesName(elementName)) {
                	unlockDevice();
                	return true;
            } else if(DeviceButton.POWER.matchesName(elementName)) {
                 getAgentInfo().pressLock();
                 getAgentInfo().releaseLock();
                 return true;
            } else if( DeviceButton.BACK.matchesName(elementName)  ||
                    DeviceButton.MENU.matchesName(elementName)  ||
                    DeviceButton.PASTE.matchesName(elementName) ||
                    DeviceButton.VOLUME_UP.matchesName(elementName) ||
                    DeviceButton.VOLUME_DOWN.matchesName(elementName)   )  {
                // Reporting true keeps scripts that send these buttons running on this device.
                _log.info("Operation " + elementName + "not supported on this device");
                return true;
            }else return false;
            
        } catch (Exception e) {
            // Any exception from the connection is wrapped in a RuntimeException.
            throw new RuntimeException(e);
        }
    }
    
	@Override
	public void performGesture(final String textToType, final String caretId, final int textfieldDiff, final boolean reliable, int clickMode, int typeDelay) {
        // Empty text returns before any connection attempt.
        if (textToType.isEmpty())
            return;
        resetState();
        final String textLower;
        // Text of the form "{event:name}" replays a recorded touch file: "{event:login}" loses its
        // first 7 characters and its last one, giving name "login" and the file events/login.event
        // in the current project directory.
        if (textToType.toLowerCase().startsWith("{event:")) {
            String name = textToType.substring(7, textToType.length()-1);
            File dirs = new File(ProjectManager.getInstance().getCurrentProject().getDirectory(),"events");
            File file = new File(dirs,name + ".event");
            if (!file.exists())
                throw new RuntimeException("File: " + file.getAbsolutePath() + " is not found");
             try {
                TouchRecorder.getInstance().replay(file, injector);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
             return;
        }
        else
        	textLower = textToType.toLowerCase();
        // Text without braces is sent in a single call; any brace switches to
        // character-by-character typing with the tokens below.
        if (!textToType.contains("{") && !textToType.contains("}")) {
        	// Fast type
        	getAgentInfo().sendText(textToType);
        }
        else {
			for (int i = 0; i < textToType.length(); i++) {
				try {
					// Each character or token waits 200 ms before it is sent, on top of any
					// typeDelay.
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				try {
					char currChar = textToType.charAt(i);
					if (currChar == 65535)continue;
					// Tokens are matched case-insensitively on textLower, but plain characters are
					// sent from the original text so their case is kept.
					if (textLower.startsWith("{power}", i)) { 
						pressButton(DeviceButton.POWER);
						// i moves to the token's last character because the loop's i++ then steps
						// past it.
						i += "{power}".length() - 1;
					}
					else if (textLower.startsWith("{esc}", i)) { // simulate press on the back button
					    pressButton(DeviceButton.BACK);
					    i += "{esc}".length() - 1;
					}
					else if (textLower.startsWith(SpecialKey.WEB_BACK.getKeyText().toLowerCase(), i)) { // go back in safari
				        goBackInSafari();
				        i += SpecialKey.WEB_BACK.getKeyText().length() - 1;
				    } else if (textLower.startsWith("{home}{home}", i)) { // open recent apps
				        pressButton(DeviceButton.RECENT_APPS);
				        i += "{home}{home}".length() - 1;
				    } else if (textLower.startsWith("{home}", i)) { // press on the home button
				        pressButton(DeviceButton.HOME);
				        i += "{home}".length() - 1;
				    } else if (textLower.startsWith("{landscape}", i)) { // rotate to landscape mode
				    	pressButton(DeviceButton.LANDSCAPE);
				        i += "{landscape}".length() - 1;
				    } else if (textLower.startsWith("{portrait}", i)) { // rotate to portrait mode
				        i += "{portrait}".length() - 1;
				    	pressButton(DeviceButton.PORTRAIT);
				    } else if (textLower.startsWith("{changeorientation}", i)) {
						i += "{changeorientation}".length() - 1;
				    	pressButton(DeviceButton.CHANGE_ORIENTATION);
				    }
				    else if (textLower.startsWith("{recentapps}", i)) {
				    	pressButton(DeviceButton.RECENT_APPS);
				    	i += "{recentapps}".length() - 1;
				    } else if (textLower.startsWith("{bksp}", i)) { // send backspace
				        getAgentInfo().sendKey(8);
				        i += "{bksp}".length() - 1;
				    } else if (textLower.startsWith("{show_notification}", i)) {
						getAgentInfo().showNotificationCenter();
						i += "{show_notification}".length() - 1;
				    } else if (textLower.startsWith("{hide_notification}", i)) {
						getAgentInfo().hideNotificationCenter();
						i += "{hide_notification}".length() - 1;
				    }
				    else if (textLower.charAt(i) == 8) {
						char c = textToType.charAt(i);
						getAgentInfo().sendKey(c);
				    	
				    } else if (textLower.startsWith("{enter}", i)) {
						getAgentInfo().sendKey(10);
						i += "{enter}".length() - 1;
				    }
				    else if (textLower.startsWith("{closekeyboard}", i)) {
			    		closeKeyboard();
			    		i += "{closekeyboard}".length() - 1;
				    }
				    else if (textLower.charAt(i) == 10)
						getAgentInfo().sendKey(10);
					else
						getAgentInfo().sendKey(textToType.charAt(i));
					// A positive typeDelay adds a further pause after each character or token.
					if (typeDelay > 0)
						Thread.sleep(typeDelay);
				} catch (Exception e) {
					// Any failure stops the rest of the text from being typed.
					e.printStackTrace();
					break;
				}
			}
        }
    }

 

    @Override
    public void performFlick(String content, int type,
            int pros, int len, int typeDelay) {
        
    }

    public DeviceFrame grabScreen(boolean hires) {
		// A failed connection attempt is ignored here, so a disconnected device still returns a
		// frame instead of throwing.
		try {
			resetState();
		} catch (RuntimeException e) {
			// A failed connection leaves the injector null: the frames below stand in for the screen.
		}
		if (injector==null)
			if (lastScreen!=null) {
				// The overlay is drawn into lastScreen itself, so the stored frame keeps the
				// overlay. Both disconnected frames are tagged -1.
				lastScreen.getGraphics().drawImage(disconnectedImage,0,0,null);
				return new DeviceFrame(lastScreen, -1, this);
		    }
			else
			    return new DeviceFrame(disconnectedImage, -1, this);
		try {
			DeviceFrame frame = new DeviceFrame(getAgentInfo(), hires, 500);
			// Only frames read from a live connection update lastScreen.
			lastScreen = frame.getImage();
			return frame;
		} catch (SeeTestInternalError e) {
			throw e;
		}catch(Exception e){
			throw new RuntimeException(e);
		}

    }

	@Override
	public Date getLastActivityTime() {
		// Requires an open connection; there is no resetState call here.
		return injector.getLastActivity();
	}

    @Override
    public void resetState() {
        // Nothing happens while a connection exists, so repeated calls from the input methods are
        // cheap.
        if (injector == null) {
        	// The bridge is looked up by serial only when no control object is set yet.
        	if (getIosBridge()==null)
        		setControlObject(IosDeviceRegistry.getInstance().findDeviceBySerial(deviceInfo.getSerialNumber()));
        	// For a remote device without a bridge, or with a bridge that points at the local
        	// host, a bridge device (iosbridge IosDevice) at the agent address is used instead. The remote
        	// agent is expected in "host:port" form; a missing port throws from the array index or
        	// from parseInt.
        	if (getDeviceInfo().isRemote() && (getIosBridge()==null || getIosBridge().isLocalHost())) {
        		String agentURL = getDeviceInfo().getRemoteAgent();
        		String host = agentURL.split(":")[0]; 
        		int port = Integer.parseInt(agentURL.split(":")[1]);
                com.torlelin.image.agent.iphone.iosbridge.IosDevice bridge = new com.torlelin.image.agent.iphone.iosbridge.IosDevice(0, 0, deviceInfo.getSerialNumber(), 0L, false);
                bridge.setHost(host, port, deviceInfo.isAgentSecured());
                setControlObject(bridge);
        	}
        	
      	   // The new connection gets the current bridge, and an iPad2_1 model is flagged as an
      	   // iPad on it.
      	   injector = new DisplayConnection(this, deviceInfo.getHost(), deviceInfo);      	   
           ((DisplayConnection)injector).setIosBridge(getIosBridge());
           if (deviceInfo.getIosDevice() == IosDeviceModel.iPad2_1)
        	   getAgentInfo().setIpad(true);
            try {
            	// init gets one retry: after a first failure the connection is closed and
            	// initialised again; a second failure goes to the outer catch.
            	try {
					getAgentInfo().init(6000);
				} catch (Exception e) {
					getAgentInfo().close();
    				getAgentInfo().init(6000);
				}
               	// Binding the UI frame lets it show this connection's screen and send input
               	// through this device.
               	if (getDeviceState()!=null && getDeviceState().getUiFrame()!=null)
            		getDeviceState().getUiFrame().bindObjects(getAgentInfo(), this);
        	    // Status becomes Open for a USB device still listed by the bridge, otherwise
        	    // Ready.
        	    if (checkItunesForUsb(deviceInfo.getHost()))
        	    	setDeviceStatus(DeviceStatus.Open);
            	else
                	setDeviceStatus(DeviceStatus.Ready);
                running = true;
            } catch (Exception e) {
            	// On failure the connection is closed and injector cleared, so the next call tries
            	// again from the start. A missing port gets a message about the agent not running.
            	getAgentInfo().close();
                injector = null;
                if (e instanceof PortNotFoundOnDeviceException)
                	throw new RuntimeException("It looks like as if the jailbroken agent is not running on this device.\nPlease check that SSH is installed on the device and re-deploy the agent.");
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Installs the two agent packages over SSH and reboots the device, reporting progress in 6
     * steps. A cancelled monitor stops the work at the next checkpoint; the finally block still
     * closes the bridge's SSH port.
     */
    public void deployAgent(ProgressMonitor2 monitor, boolean anyVersion) {
        try {
            SCPClient scp;
            SshCommandTerminal ssh = null;
            int i = 0;
            if (monitor != null) {
                if (monitor.isCanceled()) {
                    return;
                }
                monitor.setRange(0, 6);
                monitor.setProgress(i++, "Connecting...");
            }
            try {
                 ssh = openSshSession();
            } catch (Exception ex) {
                // When the SSH session cannot be opened, the error is shown to the user and the
                // method returns without throwing.
                Reporter.reportError(ex.getMessage(), "iPhone Connect Error");
                ex.printStackTrace();
                return;
            }
            Thread.sleep(1000);
            if (monitor != null) {
                if (monitor.isCanceled()) {
                    return;
                }
                monitor.setProgress(i++, "Check for previous installation");
            }
            // Creates the target directory and enters it so the dpkg -i commands below can name
            // the package files without a path.
            ssh.sendString("mkdir /experitest\r\n", false);
            ssh.waitForPrompt(10000);
            String returnedResult = ssh.getResult();
            Thread.sleep(1000);
            ssh.sendString("cd /experitest\r\n", false);
            ssh.waitForPrompt(10000);
            returnedResult = ssh.getResult();
            Thread.sleep(1000);
            if (monitor != null) {
                if (monitor.isCanceled()) {
                    return;
                }
                monitor.setProgress(i++, "Deploy package");
            }
            scp = ssh.getSshConnection().createSCPClient();
            // The temp file only supplies a temp directory; both packages are written beside it
            // under their own names, then copied with mode 0600.
            File dir = TempFileManager.getInstance().createTempFile2("infile", "deb", null, true);
            File file = new File(dir.getParentFile(),anyVersion ? displayServerNewDeb : displayServerOldDeb);
            FileUtils.saveInputStreamToFile(getClass().getResourceAsStream("/com/torlelin/image/agent/iphone/" + (anyVersion ? displayServerNewDeb : displayServerOldDeb)), file);
            scp.put(file.getAbsolutePath(),file.length(), "/experitest", "0600");
            File hidFile = new File(dir.getParentFile(), anyVersion ? hidSupportNewDeb : hidSupportOldDeb);
            FileUtils.saveInputStreamToFile(getClass().getResourceAsStream("/com/torlelin/image/agent/iphone/" + (anyVersion ? hidSupportNewDeb : hidSupportOldDeb)), hidFile);
            scp.put(hidFile.getAbsolutePath(), hidFile.length(),"/experitest", "0600");
            file.delete();
            dir.delete();
            if (monitor != null) {
                if (monitor.isCanceled()) {
                    return;
                }
                monitor.setProgress(i++, "Uninstall existing package");
            }
            // Both existing packages are removed before the new ones are installed; the output of
            // these commands is read but not checked.
            ssh.sendString("dpkg -r com.torlelin.displayserver\r\n", false);
            ssh.waitForPrompt(10000);
            Thread.sleep(1000);
            returnedResult = ssh.getResult();
            ssh.sendString("dpkg -r ch.ringwald.hidsupport\r\n", false);
            ssh.waitForPrompt(10000);
            Thread.sleep(1000);
            returnedResult = ssh.getResult();
            if (monitor != null) {
                if (monitor.isCanceled()) {
                    return;
                }
                monitor.setProgress(i++, "Install package");
            }
            // The hid support package is installed before the display server, with a 3 s pause
            // after each install.
            ssh.sendString("dpkg -i " + (anyVersion ? hidSupportNewDeb : hidSupportOldDeb) + "\r\n", false);
            ssh.waitForPrompt(10000);
            Thread.sleep(1000);
            returnedResult = ssh.getResult();
            Thread.sleep(3000);
            ssh.sendString("dpkg -i " + (anyVersion ? displayServerNewDeb : displayServerOldDeb) + "\r\n", false);
            ssh.waitForPrompt(10000);
            Thread.sleep(1000);
            returnedResult = ssh.getResult();
            Thread.sleep(3000);
            // Only the output of the last install is checked: a missing substrate package, or any
            // "error" or "failed" text, aborts before the reboot.
            if (returnedResult != null && returnedResult.contains("Package mobilesubstrate is not installed")) {
                throw new Exception("Please install mobile substrate package on the device");
            }
            if (returnedResult.toLowerCase().contains("error") || returnedResult.toLowerCase().contains("failed"))
            	throw new Exception("Deploy agent failed: " + returnedResult);
            if (monitor != null) {
                if (monitor.isCanceled()) {
                    return;
                }
                monitor.setProgress(i++, "Reboot");
            }
            ssh.sendString("cd /sbin\r\n", false);
            ssh.waitForPrompt(10000);
            returnedResult = ssh.getResult();
            Thread.sleep(2000);
            // The reboot ends the session, so it is disconnected after a 2 s pause without waiting
            // for a prompt.
            ssh.sendString("reboot\r\n", false);
            Thread.sleep(2000);
            ssh.disconnect();
            if (monitor != null) {
                if (monitor.isCanceled()) {
                    return;
                }
                monitor.setProgress(i++, "Done");
            }
        } catch (Exception ex) {
            // Every failure, including the checks above, is logged and replaced with a generic
            // RuntimeException.
            ErrorLogger.getInstance().logError(ex);
            throw new RuntimeException("Failed to deploy application");
        } finally {
			if (getIosBridge()!=null)
				getIosBridge().closeBridge(Port.SSH, getHost());
		}
    }

    public void setUser(String user) {
        this.user = user;
    }

    @Override
    public Dimension getScreenSize() {
        // Returns null while no connection is open; unlike most methods it does not call
        // resetState first.
        if (injector!=null) {
            return getAgentInfo().getPreferredSize();
        } else {
            return null;
        }
    }

    @Override
    public com.torlelin.imagestudio.model.DeviceType getDeviceModel() {
        return com.torlelin.imagestudio.model.DeviceType.IPHONE;
    }

    @Override
    public void tap(int x, int y) {
        // Only begins a touch; touchUp ends it.
        resetState();
        getAgentInfo().onTouchBegin(x,y);
    }
    
    @Override
    public void touchUp(int x, int y) {
        resetState();
        getAgentInfo().onTouchEnd(x,y);
    }

	/**
	 * Returns the port to dial for bridgePort. Non-USB hosts use the port's fixed number. A USB
	 * host opens a bridge socket and a local PortTunnel, whose start returns the local port to
	 * connect to.
	 */
	public int resolvePort(Port bridgePort, String host) {
		if (!"usb".equals(host))
			return bridgePort.getPort();
		if (portTunnel==null || portTunnel.stop) {
			getIosBridge().openBridgeSocket(bridgePort);
			
			MuxConnection bridgeClient = getIosBridge().getBridge(bridgePort);
			portTunnel = new PortTunnel(bridgePort.name(), bridgeClient); 
			return portTunnel.start();
		}
		// While the tunnel has not stopped, its existing local port is returned without opening
		// another socket.
		return portTunnel.getServerPort();
	}
	
	private SshCommandTerminal openSshSession() {
    	// The fixed SSH port is used unless a bridge exists, in which case resolvePort may route
    	// it through a tunnel.
    	int port = Port.SSH.getPort();
    	if (getIosBridge()!=null)
    		port = resolvePort(Port.SSH,getHost());
        SshCommandTerminal ssh = new SshCommandTerminal(DeviceUtils.resolveHost(deviceInfo.getHost()),user,password,-1,-1,false,port);
        // The "#" prompt marks the end of each command's output, which waitForPrompt and getResult
        // rely on.
        Prompt promptCommandEnd = new Prompt();
        promptCommandEnd.setCommandEnd(true);
        promptCommandEnd.setPrompt("#");
        ArrayList<Prompt> list = new ArrayList<Prompt>();
        list.add(promptCommandEnd);
        ssh.setPrompts(list);

        try {
            ssh.connect();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // Waits up to 2 s for the first prompt and prints the login banner, so callers start with
        // an empty result.
        ssh.waitForPrompt(2000);
        System.out.println(ssh.getResult());
        return ssh;
    }

	@Override
	public String getLastSms(long timeLimit) {
		throw new RuntimeException("This operation is not supported on this device.");
	}

	@Override
	public void clearAllSms() {
		throw new RuntimeException("This operation is not supported on this device.");
	}


	@Override
	public boolean isEmulator() {
		return false;
	}


	@Override
	public DeviceType getDeviceType() {
		return DeviceType.IOS;
	}

	@Override
	public boolean applicationClose(String identifier) {
		resetState();
        try {
            getAgentInfo().sendKillCommand(identifier);
        } catch (IOException e) {
            return false;
        }
		return true;
	}

	/**
	 * Errors are of the user-input kind.
	 */
	private static InternalException notSupportedHere() {
		return new InternalException(null, "This option is not supported on this device", InternalException.USER_INPUT_ERROR);
	}

	// The jailbroken agent sends screens and touches only: it has no UI dump, web view or app info.
	@Override
	public String getElementText(WebElement element, int index, String script, long timeout) {
		throw notSupportedHere();
	}

	@Override
	public String getElementText(DumpNode dump, WebElement element, int index, String script, long timeout) {
		throw notSupportedHere();
	}

	@Override
	public String getWebProperty(DumpNode node, WebElement element, int elementIndex, String property, long timeout) {
		throw notSupportedHere();
	}

	@Override
	public Map<IosAppInfoEndpoint, String> getAppInfo() {
		throw notSupportedHere();
	}

	@Override
	public String readElementValue(DumpNode node, int index) {
		throw notSupportedHere();
	}

	@Override
	public int getElementIndex(DumpNode el, int from) {
		throw notSupportedHere();
	}

	@Override
	public String readElementProperty(DumpNode node, String property) {
		throw notSupportedHere();
	}

	@Override
	public String readElementText(DumpNode node, String property) {
		throw notSupportedHere();
	}

	@Override
	public String readElementAttribute(DumpNode node, String property) {
		throw notSupportedHere();
	}

	@Override
	public int getChildCount(DumpNode node) {
		throw notSupportedHere();
	}

	@Override
	public void setTabIndex(DumpNode node, Integer index, int mode) {
		throw notSupportedHere();
	}

	@Override
	public boolean checkFeature(String feature, boolean defVal) {
		throw notSupportedHere();
	}

	@Override
	public void pushFile(String path) {
		throw notSupportedHere();
	}

	/** The XCTest element types setting does not apply: this device has no dumps. */
	@Override
	public void setTrustEnabled(Boolean ignoreTrust) {
	}

	@Override
	public boolean usesWebKit() {
		return false;
	}

	@Override
	public double getScale() {
		return 1.0;
	}

	/** The major iOS version ("9.3.1" is 9). */
	@Override
	public int getPortNumber() {
		// A null version gives 0.
		return getVersion() == null ? 0 : (int) IosVersions.versionNumber(getVersion());
	}

	@Override
	public boolean isTrackingEnabled() {
		return trackingEnabled;
	}

	@Override
	public ActivityInfo startActivity(String bundleId, boolean relaunch, boolean enforceAgent, long timeout) {
		invoke(bundleId, ArgumentMap.create().put("relaunch", relaunch));
		return getRecorder();
	}

	@Override
	public boolean waitForDevice(long timeout) {
		// Delegates to the base class's startDevice with the same timeout.
		return super.startDevice(timeout);
	}

	@Override
	public boolean isReady() {
		return isRunning();
	}

	/** Safari's back: a swipe from the left edge of the screen to the right. */
	private void goBackInSafari() {
		// On a 320 x 480 screen this drags from (1, 240) to (213, 240) over 300 ms with no hold.
		// Needs an open connection, since getScreenSize is null without one.
		Dimension size = getScreenSize();
		drag(0, 1, size.height / 2, size.width * 2 / 3, size.height / 2, 300L);
	}

	/** The jailbroken agent has no UI dump to find the keyboard in: the return key hides it. */
	private void closeKeyboard() {
		getAgentInfo().sendKey(10);
	}

	/** Connected through USB: the host is "usb" and usbmuxd (iTunes) still lists the device. */
	private boolean checkItunesForUsb(String host) {
		return "usb".equals(host) && getIosBridge() != null && !getIosBridge().isStale();
	}

	/** The web inspector of a cloud device; local devices have none here. */
	private void ensureWebClient() {
		// Local devices never get a web client; a remote one is recreated when the old one is no
		// longer alive.
		if (deviceInfo.isRemote() && (webClient == null || !webClient.isAlive())) {
			webClient = new WebkitClient(deviceInfo);
		}
	}

	@Override
	protected WebkitClient getWebClient() {
		return webClient;
	}

	private void closeWebClient() {
		if (webClient != null) {
			webClient.close();
			webClient = null;
		}
	}

	@Override
	public boolean isLandscape() {
		// Connects first if needed, so the orientation comes from a live connection.
		resetState();
		return getAgentInfo().isLandscape();
	}
	
	  @Override
	  protected boolean unlockDevice() {
		  Rectangle rect = null;
		  for (int i = 0; i < 8; i++) {
			  BufferedImage img = grabScreen(false).getImage();
			  if ((img.getRGB(100, 100) & 0xffffff) == 0) {
				  System.out.println("Screen is power off");
				  // "{POWER}" contains braces, so performGesture types it token by token; it
				  // lowercases to "{power}" and reaches pressLock and releaseLock through
				  // hasElement.
				  performGesture("{POWER}",null,-1,false,-1,-1);
				  try {Thread.sleep(500);} catch (InterruptedException e) {}
	              img = grabScreen(false).getImage();
			  }
			  int minY = (img.getHeight()*3)/4;
			  Rectangle r = new Rectangle(0,minY,img.getWidth(),img.getHeight());
			  // OCR runs on a freshly grabbed frame, not on img. The match is relative to region
			  // r, so its y is shifted by minY to screen coordinates.
			  OcrMatch[] matches = OcrHelper.getInstance().findText("slide", grabScreen(false).getImage(),r,false,1,false,false,null,null,-1,null,false,null,false);
			  if (matches!=null && matches.length>0) {
				  System.out.println("Text was identify");
				  rect = matches[0].rec;
				  rect.y+=minY;
				  break;
			  }
		  }
		  if (rect!=null) {
			  // For a match at x = 100 with width 50, the swipe runs from x = 20 to x = 250 along
			  // the top edge of the text.
			  int x1 = rect.x - 80, y = rect.y, x2 = rect.x+rect.width*3;
			  System.out.println("Drag: x: " + x1 + "-" + x2 + ", y: " + y);
			  for (int i = 0; i < 8; i++) {
				  // Up to 8 checks with the same black-pixel test, pressing power and waiting 500
				  // ms each time until the screen is lit.
				  boolean screenOff = (grabScreen(false).getImage().getRGB(100, 100) & 0xffffff) == 0;
				  if (screenOff) {
					  System.out.println("Screen is power off");
					  performGesture("{POWER}",null,-1,false,-1,-1);
					  try {Thread.sleep(500);} catch (InterruptedException e) {}
				  }
				  else
					  break;
			  }
			  // Hold -1 skips both hold waits; the 4 s pause gives the unlock time to finish
			  // before the caller continues.
			  drag(-1,x1, y, x2, y, 200);
			  try {Thread.sleep(4000);} catch (InterruptedException e) {}
		  }
		  return true;
	  }

	  @Override
	  public boolean isInteractive() {
			return true;
     }

     @Override
     public void reconnectBrowser() {
     }

	 @Override
	 public String getDeviceScheme() {
			return "ios:";
	 }

	 public boolean supportsNativeWeb() {
		 return false;
	 }

	 @Override
	 public InputHandler getAgent() {
		return injector;
	 }

	 @Override
	 public String[] getAllSms(long timeLimit) {
			return null;
	 }

	 @Override
	 protected void launchBrowser(boolean relaunch) {
		 // Opens the browser through invoke, so it is unlocked and relaunched the same way as any
		 // app.
		 invoke(DeviceUtils.browserPackage,ArgumentMap.create().put("relaunch", relaunch));
	 }

	 @Override
	 public boolean pinch(boolean pinchOut, int x, int y, int length, boolean pinchPrint) {
		 throw new RuntimeException("pinch is not supported on this device");
	 }

	 @Override
	 public InetAddress getWifiAddress() {
		 throw new InternalException(null,"Retrieval of the local WiFi address of a jail-breaked iOS device is not supported",InternalException.INTERNAL_ERROR);
	 }

	 @Override
	 public boolean isSameDeviceInfo(HardwareKey key) {
		 if (key == HardwareKey.Landscape) {
			 getAgentInfo().setLandscape(true);
			 return true;
		 }
		 if (key == HardwareKey.Portrait) {
			 getAgentInfo().setLandscape(false);
			 return true;
		 }
		 if (key == HardwareKey.ChangeOrientation) {
			 if (getAgentInfo().isLandscape()) {
				 getAgentInfo().setLandscape(false);
			 } else {
				 getAgentInfo().setLandscape(true);
			 }
			 return true;
		 }
		 throw new InternalException(null,"Button Click is not supported for button: " + key,InternalException.INTERNAL_ERROR);
	 }

	 @Override
	 public boolean sendKey(KeyEvent event) {
		 // The key event goes straight to the open connection, which decides whether it was
		 // handled.
		 return getAgentInfo().onKeyEvent(event);
	 }

	 @Override
	 public InputListener getInputListener() {
		 return getAgent();
	 }

	 @Override
	 public Frame2 getScreen(boolean hires) {
		 return grabScreen(hires);
	 }
	
}
