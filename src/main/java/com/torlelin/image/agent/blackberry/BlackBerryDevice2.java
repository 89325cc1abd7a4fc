/*
 * Adapts a BlackBerry device to the device framework by sending touches, keys and UI dump requests
 * through a BlackBerryConnection. The connection is opened lazily: getConnection calls resetState
 * when the field is null, and close or a failed checkConnection set it back to null so the next
 * call reopens it. Element lookup fetches the UI dump as JSON, turns its first entry into a
 * BBResponse, flattens its fields and filters them by text or class. A successful find stores the
 * element in boundsElement, which executeAction, getElementProperty and setElementProperty require
 * first. Application files are installed through BlackberryAgentDeployer using the device address
 * and password.
 */
package com.torlelin.image.agent.blackberry;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.ActivityInfo;
import com.torlelin.device.DeviceStatus;
import com.torlelin.device.DeviceType;
import com.torlelin.device.IndexedPropertyName;
import com.torlelin.device.Recorder;
import com.torlelin.device.UiPortRegistry;
import com.torlelin.device.UniqueIdBuilder;
import com.torlelin.device.ViewNode;
import com.torlelin.device.dump.DumpNode;
import com.torlelin.device.screen.DeviceFrame;
import com.torlelin.device.screen.Frame2;
import com.torlelin.image.AgentCommands;
import com.torlelin.image.ImageOperationType;
import com.torlelin.image.ImageRegion;
import com.torlelin.image.OperationResult;
import com.torlelin.image.agent.HardwareKey;
import com.torlelin.image.agent.InputHandler;
import com.torlelin.image.agent.InputListener;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.appiphone.uinative.ElementNotFoundException;
import com.torlelin.image.agent.bb.uinative.BBDeviceAdaptor;
import com.torlelin.image.agent.bb.uinative.BBField;
import com.torlelin.image.agent.bb.uinative.BBOrigin;
import com.torlelin.image.agent.bb.uinative.BBResponse;
import com.torlelin.image.agent.bb.uinative.BBSize;
import com.torlelin.image.agent.bb.uinative.BBUIElement;
import com.torlelin.image.agent.bb.uinative.BBUIElement.LocatorType;
import com.torlelin.image.agent.bb.uinative.BBUtils;
import com.torlelin.image.agent.commands.ArgumentMap;
import com.torlelin.image.locator.ElementFinder;
import com.torlelin.imagestudio.DialogRegistry;
import com.torlelin.imagestudio.DialogType;
import com.torlelin.imagestudio.ErrorLogger;
import com.torlelin.imagestudio.app.AppPackage;
import com.torlelin.imagestudio.app.AppRepository;
import com.torlelin.imagestudio.app.AppUtils;
import com.torlelin.licenseutil.LicenseFeature;
import com.torlelin.javascript.HeadlessJavaScriptEngine;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.openqa.selenium.Point;
import org.openqa.selenium.WebElement;

public class BlackBerryDevice2 extends AbstractDevice implements DeviceHandle, BBDeviceAdaptor {

	/**
	 * Scheme prefix returned by getDeviceScheme for this device type.
	 */
	public static String prefix = "bb:";
	public static Logger _log = Logger.getLogger(BlackBerryDevice2.class);
	/**
	 * Null until resetState opens it; close and a failed checkConnection reset it to null.
	 * getScreenSize, isLandscape, isReady, getResponse, getAgent and getLastActivityTime read this
	 * field directly and so never open a connection.
	 */
	BlackBerryConnection connection;
	
	/**
	 * Sent with the address both when opening the connection and on each deployer call.
	 */
	String password = null;
	String host = null;
	int port = 7777;
	
	/**
	 * Read from the device properties bb.x.offset and bb.y.offset and handed to each BBUIElement
	 * built here; a non-integer property makes the constructor throw NumberFormatException.
	 */
	int xOffset = 0;
	int yOffset = 0;
	
	/**
	 * Stays true unless the prefer.native property equals "false" in any letter case; a missing
	 * property keeps it true.
	 */
	boolean preferNative = true;
	/**
	 * Set by close and cleared only when resetState opens a new connection.
	 */
	boolean closed = false; 	
	/**
	 * When true, a lookup without an area also demands that the element's bounds intersect the
	 * screen bounds.
	 */
	protected boolean checkOnScreen = false;

    /**
     * serial is either an address or "address,host"; for "2f00a1, lab" the address is "2f00a1" and
     * the host is "lab", only the host being trimmed. The address must be hexadecimal because
     * resetState parses it in base 16. The recorder dialog registered under the same serial is
     * bound to this device, so that dialog must exist before construction.
     */
    public BlackBerryDevice2(String serial, String password) {
		super();
		
		deviceInfo.setPlatform(DeviceType.BB);
		deviceInfo.setSerialNumber(serial);
		
		this.password = password;
		if(serial.contains(",")){
			String[] split = serial.split(",");
			setAddress(split[0]);
			host = split[1].trim();
		}else{
			setAddress(serial);
		}
		
		String xProp = getDeviceProperty("bb.x.offset");
		if(xProp!=null){
			xOffset = Integer.parseInt(xProp);
		}
		String yProp = getDeviceProperty("bb.y.offset");
		if(yProp!=null){
			yOffset = Integer.parseInt(yProp);
		}
		
		String preferNativeString = getDeviceProperty("prefer.native");
		preferNative = !"false".equalsIgnoreCase(preferNativeString);
		
		Recorder recorder = (Recorder) DialogRegistry.getInstance().getDialog(serial, DialogType.VideoCore);
		recorder.setDevice(this);
	}

    /**
     * Translates a key sequence into the key presses to send to the device.
     * Braced names such as {enter} stand for special keys, % and + press alt and
     * shift with the next key, and digits and symbols are typed with alt.
     *
     * @param keys the user input
     * @return a list of press_key parameters
     */
    public static List<DeviceInfo> parseKeySequence(String keys) {
        // Each entry holds a key code and the shift, alt and ctrl flags; an empty string yields an
        // empty list.
        List<DeviceInfo> out = new ArrayList<>();
        int len = keys.length();
        boolean altPressed = false;
        boolean shiftPressed = false;
        boolean ctrlPressed = false;
        for (int i = 0; i < len; ++i) {

            // Braced names are matched against a lowercased copy, so "{ENTER}" and "{Enter}" work
            // too, while plain characters are read from the original string to keep their case.
            // Each match advances i by the name's length minus one because the loop adds one more;
            // for "{enter}a", i jumps from 0 to 6 and the next pass reads 'a'. An unknown name
            // such as "{tab}" matches nothing and falls to the character branch one character at a
            // time, braces included.
            String control = keys.toLowerCase();
            if (control.startsWith("{esc}", i)) {
                out.add(new DeviceInfo(KeyEvent.VK_ESCAPE, shiftPressed, altPressed, ctrlPressed));
                i += "{esc}".length() - 1;
            } else if (control.startsWith("{f2}", i)) {
                out.add(new DeviceInfo(4098, shiftPressed, altPressed, ctrlPressed));
                i += "{f2}".length() - 1;
            } else if (control.startsWith("{pgup}", i)) {
                out.add(new DeviceInfo(65365, shiftPressed, altPressed, ctrlPressed));
                i += "{PgUp}".length() - 1;
            } else if (control.startsWith("{home}", i)) {
                out.add(new DeviceInfo(65360, shiftPressed, altPressed, ctrlPressed));
                i += "{home}".length() - 1;
            } else if (control.startsWith("{pgdn}", i)) {
                out.add(new DeviceInfo(65366, shiftPressed, altPressed, ctrlPressed));
                i += "{PgDn}".length() - 1;
            } else if (control.startsWith("{f3}", i)) {
                out.add(new DeviceInfo(KeyEvent.VK_CONTROL, shiftPressed, altPressed, ctrlPressed));
                i += "{F3}".length() - 1;
            } else if (control.startsWith("{f4}", i)) {
                out.add(new DeviceInfo(KeyEvent.VK_ALT, shiftPressed, altPressed, ctrlPressed));
                i += "{F4}".length() - 1;
            } else if (control.startsWith("{f5}", i)) {
                out.add(new DeviceInfo(65474, shiftPressed, altPressed, ctrlPressed));
                i += "{F5}".length() - 1;
            } else if (control.startsWith("{f7}", i)) {
                out.add(new DeviceInfo(65476, shiftPressed, altPressed, ctrlPressed));
                i += "{F7}".length() - 1;
            } else if (control.startsWith("{f9}", i)) {
                out.add(new DeviceInfo(65478, shiftPressed, altPressed, ctrlPressed));
                i += "{F9}".length() - 1;
            } else if (control.startsWith("{enter}", i)) {
                out.add(new DeviceInfo(KeyEvent.VK_ENTER, shiftPressed, altPressed, ctrlPressed));
                i += "{enter}".length() - 1;
            } else if (control.startsWith("{left}", i)) {
                out.add(new DeviceInfo(KeyEvent.VK_LEFT, shiftPressed, altPressed, ctrlPressed));
                i += "{left}".length() - 1;
            } else if (control.startsWith("{right}", i)) {
                out.add(new DeviceInfo(KeyEvent.VK_RIGHT, shiftPressed, altPressed, ctrlPressed));
                i += "{right}".length() - 1;
            } else if (control.startsWith("{up}", i)) {
                out.add(new DeviceInfo(KeyEvent.VK_UP, shiftPressed, altPressed, ctrlPressed));
                i += "{up}".length() - 1;
            } else if (control.startsWith("{down}", i)) {
                out.add(new DeviceInfo(KeyEvent.VK_DOWN, shiftPressed, altPressed, ctrlPressed));
                i += "{down}".length() - 1;
            } else if (control.startsWith("{f12}", i)) {
                out.add(new DeviceInfo(4098, shiftPressed, altPressed, ctrlPressed));
                i += "{f12}".length() - 1;
            } else if (control.startsWith("{bksp}", i)) {
                out.add(new DeviceInfo(KeyEvent.VK_BACK_SPACE, shiftPressed, altPressed, ctrlPressed));
                i += "{BKSP}".length() - 1;
            } else if (control.startsWith("%", i)) {
                altPressed = true;
            } else if (control.startsWith("+", i)) {
                shiftPressed = true;
            } else {
                // Characters listed in this table are sent as the named letter key with alt set
                // and shift and ctrl cleared, whatever % or + came before; one entry instead
                // passes the character itself with the pending flags. Any other character is sent
                // as its own char value, and an uppercase letter forces shift, so "A" gives key
                // 'A' with shift.
                char ch = keys.charAt(i);
                if (ch == (char) 49) {
                    out.add(new DeviceInfo(KeyEvent.VK_W, false, true, false));
                } else if (ch == (char) 50) {
                    out.add(new DeviceInfo(KeyEvent.VK_E, false, true, false));
                } else if (ch == (char) 51) {
                    out.add(new DeviceInfo(KeyEvent.VK_R, false, true, false));
                } else if (ch == (char) 52) {
                    out.add(new DeviceInfo(KeyEvent.VK_S, false, true, false));
                } else if (ch == (char) 53) {
                    out.add(new DeviceInfo(KeyEvent.VK_D, false, true, false));
                } else if (ch == (char) 54) {
                    out.add(new DeviceInfo(KeyEvent.VK_F, false, true, false));
                } else if (ch == (char) 55) {
                    out.add(new DeviceInfo(KeyEvent.VK_Z, false, true, false));
                } else if (ch == (char) 56) {
                    out.add(new DeviceInfo(KeyEvent.VK_X, false, true, false));
                } else if (ch == (char) 57) {
                    out.add(new DeviceInfo(KeyEvent.VK_C, false, true, false));
                } else if (ch == (char) 36) {
                    out.add(new DeviceInfo(ch, shiftPressed, altPressed, ctrlPressed));
                } else if (ch == (char) 35) {
                    out.add(new DeviceInfo(KeyEvent.VK_Q, false, true, false));
                } else if (ch == (char) 40) {
                    out.add(new DeviceInfo(KeyEvent.VK_T, false, true, false));
                } else if (ch == (char) 41) {
                    out.add(new DeviceInfo(KeyEvent.VK_Y, false, true, false));
                } else if (ch == (char) 95) {
                    out.add(new DeviceInfo(KeyEvent.VK_U, false, true, false));
                } else if (ch == (char) 45) {
                    out.add(new DeviceInfo(KeyEvent.VK_I, false, true, false));
                } else if (ch == (char) 43) {
                    out.add(new DeviceInfo(KeyEvent.VK_O, false, true, false));
                } else if (ch == (char) 64) {
                    out.add(new DeviceInfo(KeyEvent.VK_P, false, true, false));
                } else if (ch == (char) 42) {
                    out.add(new DeviceInfo(KeyEvent.VK_A, false, true, false));
                } else if (ch == (char) 47) {
                    out.add(new DeviceInfo(KeyEvent.VK_G, false, true, false));
                } else if (ch == (char) 58) {
                    out.add(new DeviceInfo(KeyEvent.VK_H, false, true, false));
                } else if (ch == (char) 59) {
                    out.add(new DeviceInfo(KeyEvent.VK_J, false, true, false));
                } else if (ch == (char) 39) {
                    out.add(new DeviceInfo(KeyEvent.VK_K, false, true, false));
                } else if (ch == (char) 34) {
                    out.add(new DeviceInfo(KeyEvent.VK_L, false, true, false));
                } else if (ch == (char) 63) {
                    out.add(new DeviceInfo(KeyEvent.VK_V, false, true, false));
                } else if (ch == (char) 33) {
                    out.add(new DeviceInfo(KeyEvent.VK_B, false, true, false));
                } else if (ch == (char) 44) {
                    out.add(new DeviceInfo(KeyEvent.VK_N, false, true, false));
                } else if (ch == (char) 46) {
                    out.add(new DeviceInfo(KeyEvent.VK_M, false, true, false));
                } else {
                    if (Character.isUpperCase(ch)) {
                        shiftPressed = true;
                    }
                    out.add(new DeviceInfo(ch, shiftPressed, altPressed, ctrlPressed));
                }
                // Flags are cleared after every plain character, so a prefix affects one character
                // only: "+ab" sends 'a' with shift and 'b' without.
                shiftPressed = false;
                altPressed = false;
                ctrlPressed = false;
            }
        }
        return out;
    }
    
    @Override
	public String getAgentVersion() {
		return "BlackBerry";
	}

    @Override
	public boolean isStreaming() {
		return true;
	}

    public boolean isCloudDevice(){
        return false;
    }

    @Override
    public boolean applyProperty(Object com, boolean f) {
        return false;
    }
    
	/**
	 * Opens the connection on first use through resetState, which throws a RuntimeException when
	 * the device is offline or opening fails; afterwards the same connection is returned until
	 * close.
	 */
	public BlackBerryConnection getConnection() {
		if(connection==null){
			resetState();
		}
		return connection;
	}
	
	public void setConnection(BlackBerryConnection connection) {
		this.connection = connection;
	}
	
	/**
	 * Closes the connection if one is open and nulls the field, so a later getConnection opens a
	 * new one.
	 */
	@Override
	public void close() {
		closed = true;
		super.close();
		if (connection != null) {
			connection.close();
		}
		connection = null;
	}
	
	public boolean isClosed() {
		return closed;
	}

	/**
	 * Every repetition sends fingerDown, click, unclick and fingerUp at the same point, sleeping
	 * between click and unclick when sleep is positive, so the point is held for sleep ms. Zero or
	 * negative times send nothing; the first failure, including an interrupted sleep, is wrapped
	 * in a RuntimeException and the remaining repetitions are skipped.
	 */
	@Override
	public void performSwipe(String location, int count, int x, int y, int times, boolean relative, int sleep) {

        if(0 == times) {
            return;
        }

        while(times-- > 0) {
            try {
                getConnection().sendTouch("fingerDown", x, y);
                getConnection().sendTouch("click", x, y);

                if(sleep > 0) {
                    Thread.sleep(sleep);
                }

                getConnection().sendTouch("unclick", x, y);
                getConnection().sendTouch("fingerUp", x, y);

            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

	}

    @Override
    public void drag(int pointerId, int startX, int startY, int endX, int endY, long duration) {
        try {
            getConnection().sendSwipe(startX, startY, endX, endY);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

	public ArrayList<String> getLogLines() {
		return null;
	}

	public int getDefaultDisplayId() {
		return -1;
	}

	@Override
	public void setPropertyInt(String application, int mode) {
	}
	
	@Override
	public void performFlick(String location, int count, int x, int y, int msDuration) {
	}
	
	/**
	 * Returns a rectangle at the origin with the connection's preferred size. When the size is
	 * unknown one frame is requested; a failure there is only logged, and if the size is still
	 * unknown an empty rectangle is returned.
	 */
	@Override
	public Rectangle getElementBoundsAt(String name, int index) {
		if(getConnection().getPreferredSize()==null){
			try{
				getConnection().getFrame(true);
			}catch(Exception e){
				ErrorLogger.getInstance().logError(e);
			}
			if(getConnection().getPreferredSize()==null){
				return new Rectangle();
			}
		}
		return new Rectangle(0,0,getConnection().getPreferredSize().width, getConnection().getPreferredSize().height);
	}
	
	/**
	 * getConnection may open the connection first; any failure building the frame becomes a
	 * RuntimeException.
	 */
	public DeviceFrame createScreen(boolean async) {
		try {
			return new DeviceFrame(getConnection(), async, -1);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public boolean isLoaded(String s) {
		return false;
	}

    /**
     * Each parsed key is sent as a keydown and keyup pair with a type mask. shift adds bit 1 and
     * alt adds 2 and 0x20, so both together give 0x23. A failing key is only printed, and the
     * rest of the sequence is still sent.
     */
    @Override
    public void performGesture(String keys, String locator, int delay, boolean checkLoad, int waitTime, int pressDelay) {

        List<DeviceInfo> keyList = parseKeySequence(keys);

        int keyType;

        for (DeviceInfo key : keyList) {

            // Reset per key so a modifier from the previous key does not leak into this key's
            // mask.
            keyType = 0;

            if (key.shift) {
                keyType = 1;
            }

            if (key.alt) {
                keyType = keyType | 2 | 0x20;
            }

            try {

                // Arrow keys go through pressArrowKey in one call instead of a keydown and keyup
                // pair.
                if(getConnection().isArrowKey(key.key)){
                    getConnection().pressArrowKey(key.key, keyType);
                }else if(key.key == 65478){
                    getConnection().sendClick();
                }else {
                    getConnection().sendKeyEvent("keydown", key.key, keyType);
                    getConnection().sendKeyEvent("keyup", key.key, keyType);
                }
                // The pause sits inside the try, so it follows only keys that were sent without an
                // exception.
                if(pressDelay > 0){
                    Thread.sleep(pressDelay);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

	}

	@Override
	public boolean checkConnection() throws Exception {

        // The port is switched on every call, including when the session is already ready.
        switchMode(UiPortRegistry.getInstance().getFactory(this));
        // An already visible window counts as connected without touching the connection.
        if(isWindowVisible()) {
            return true;
        }
        else if((getConnection() != null) && (getConnection().isAlive())) {
            getDeviceState().initScreen();
            setDeviceStatus(DeviceStatus.Open);
            return true;
        }

        // Dropping the connection and returning to Ready means the next call tries a new
        // connection before reporting failure again.
        connection = null;
        setDeviceStatus(DeviceStatus.Ready);
		
		throw new Exception("Failure to open the screen of the device.");
	}
	
	@Override
	public Date getLastActivityTime() {
		// Reads the field directly, so it never opens a connection and needs one already open.
		return connection.getLastActivity();
	}
	
	@Override
	public void resetState() {
		// An offline device is refused before any attempt to open, with running cleared.
		if (getStatus() == DeviceStatus.Offline) {
			running = false;
			throw new RuntimeException("The device is offline");
		}
		// Only opens when no connection exists; an existing one is kept even if it is no longer
		// alive.
		if (connection == null) {
			
			try {
				// The address is parsed as hexadecimal, so "1f" gives device id 31; a non-hex
				// address throws NumberFormatException, which the second catch wraps like any
				// other failure.
				Long deviceId = Long.parseLong(getAddress(), 16);
				connection = BlackBerryConnection.open(this, deviceId, password);
				closed = false;
				running = true;
			} catch (IOException e) {
				running = false;
				throw new RuntimeException(e);
			} catch (Exception e) {
				running = false;
				throw new RuntimeException(e);
			}
		}
	}
	
	public String getSetting(String setting, String defVal) {
		return "";
	}
	
	@Override
	public Dimension getScreenSize() {
		// Returns null without a connection rather than opening one.
		if(connection!=null){
			return getConnection().getPreferredSize();
		}
		return null;
	}

	@Override
	public com.torlelin.imagestudio.model.DeviceType getDeviceModel() {
		return com.torlelin.imagestudio.model.DeviceType.BB;
	}

	@Override
	public void tap(int x, int y) {
		// Sends only the finger-down half of a tap; touchUp sends the matching finger-up.
		getConnection().sendTouch("fingerDown", x, y);		
	}

	@Override
	public void touchUp(int x, int y) {
		getConnection().sendTouch("fingerUp", x, y);
	}

	@Override
	protected boolean startDevice(long timeoutMs) {
		return false;
	}

    public ActivityInfo installApp(String path, boolean bl, long appId) {
        // The given path is resolved through readFileIgnoringTrust before being checked on disk.
        String appPath = readFileIgnoringTrust(path);
        String address = getAddress();
		try {
			File file = new File(appPath);

			// A path that is not an existing file is looked up as an application, reloading the
			// repository first when it holds no applications; if no application matches, the check
			// below fails.
			if (!file.exists()) {
				if (AppRepository.getInstance().getApplicationCount() == 0) {
					AppRepository.getInstance().reload();
				}
				AppPackage app = AppUtils.getApp(appPath, appId);
				if (app != null) {
					file = app.getFile();
					appPath = file.getAbsolutePath();
				}
			}

			if (!file.exists()) {
				throw new RuntimeException("Failed to find application file: " + appPath);
			}

			File jadFile = null;
			File codFile = file;
			// For "app.cod" the sibling "app.jad" in the same folder is preferred when it exists;
			// the last four characters, ".cod", are replaced.
			if (file.getName().toLowerCase().endsWith(".cod")) {
				String jadName = file.getName();
				jadName = jadName.substring(0, jadName.length() - 4) + ".jad";
				jadFile = new File(file.getParentFile(), jadName);
				if (!jadFile.exists()) {
					jadFile = null;
				}
			}

			if (jadFile != null) {
				try {
					// If loading the .jad fails, the .cod is loaded instead, and a failure there
					// escapes to the outer catch.
					BlackberryAgentDeployer.getInstance().loadFile(address, password, jadFile.getAbsolutePath());
				} catch (Exception ex) {
					_log.error("Failed to install the .JAD file. Will try to install .COD", ex);
					BlackberryAgentDeployer.getInstance().loadFile(address, password, codFile.getAbsolutePath());
				}
			} else {
				BlackberryAgentDeployer.getInstance().loadFile(address, password, codFile.getAbsolutePath());
			}

			// A library descriptor in the same folder is loaded after the application when
			// present; its failure is only printed and does not fail the install.
			File libJad = new File(file.getParentFile(), "ExperitestLib.jad");
			if (libJad.exists()) {
				try {
					BlackberryAgentDeployer.getInstance().loadFile(address, password, libJad.getAbsolutePath());
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

		} catch (Exception ex) {
			// Any failure above is printed and rethrown as a RuntimeException; on success an empty
			// ActivityInfo is returned.
			ex.printStackTrace();
			throw new RuntimeException(ex);
		}
        return new ActivityInfo();
    }

	public ActivityInfo installApp(String path, boolean bl) {
		return installApp(path, bl, -1);
	}

    @Override
	public boolean isEnabledFor(String type,boolean removeData) {
		// Calls the deployer's erase with type and returns its result; failures are printed and
		// rethrown as a RuntimeException.
		String address = getAddress();
		try {
			return BlackberryAgentDeployer.getInstance().erase(address, password, type);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

    @Override
	public String getLastSms(long since) {
		throw new RuntimeException("This operation is not supported on this device");
	}

	@Override
	public void clearAllSms() {
		throw new RuntimeException("This operation is not supported on this device");
	}

    @Override
    public WebElement findElementInArea(String method, String locator, int index, long timeout, Rectangle area, boolean fullyWithin, Rectangle dumpedBounds) {
        // Polls until timeout ms have passed since this point. The inner loop retries at once
        // while matchElement returns false; an exception instead pauses 500 ms before the next
        // attempt. At least one attempt is made even when timeout is zero.
        long start = System.currentTimeMillis();

        while(true) {
            try {
                do {
                    // The area depends on fullyWithin: area is used when it is false, dumpedBounds when it is true.
                    if(matchElement(method, locator, index, !fullyWithin ? area : dumpedBounds, fullyWithin)) {
                        return this.boundsElement;
                    }
                } while(System.currentTimeMillis() - start <= timeout);
                // This throw is caught by the catch below, which rethrows the same message because
                // the time is already past.
                throw new RuntimeException("Failed to find element, " + method + ": " + locator);
            } catch (Exception e) {
                e.printStackTrace();
                if(System.currentTimeMillis() - start > timeout) {
                    throw new RuntimeException("Failed to find element, " + method + ": " + locator);
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e1) {}
            }
        }
    }

    private boolean matchElement(String path, String value, int elementIndex, Rectangle area, boolean fullyWithin) {

        // With no method given, it is taken from value before the first '=': "text=OK" gives
        // method "text" and value "OK". Without '=' the method stays null.
        if(path == null) {
            int index = value.indexOf('=');
            if(index >= 0) {
                path = value.substring(0, index);
                value = value.substring(index + 1);
            }
        }

        // When value carries an index according to IndexedPropertyName, its stripped value and
        // index replace the given ones.
        IndexedPropertyName pn = new IndexedPropertyName(value);

        if(pn.indexed) {
            value = pn.value;
            elementIndex = pn.index;
        }

        if(area != null) {
            // With an area, the whole dump is searched through findElements and each candidate's
            // bounds are tested for visibility.
            List<WebElement> list = findElements(path, value);
            int index = -1;
            for(WebElement w: list) {
                Point p = w.getLocation();
                org.openqa.selenium.Dimension s = w.getSize();
                Rectangle rr = new Rectangle(p.x, p.y, s.width, s.height);
                // The index counts only elements visible in the area, so elementIndex selects among the
                // visible matches, starting at 0.
                if(ElementFinder.getInstance().isVisibleIn(area, rr, fullyWithin) && elementIndex == ++index) {
                    this.boundsElement = w;
                    return true;
                }
            }
            return false;
        }else {
            LocatorType locatorType = null;
            // Here path must not be null; a method other than class, text or partial_text leaves
            // locatorType null.
            String method = path.toLowerCase();
            if(method.equals("class")) {
                locatorType = LocatorType.clazz;
            }else if(method.equals("text")) {
                locatorType = LocatorType.text;
            }else if(method.equals("partial_text")){
                locatorType = LocatorType.partial_text;
            }

            BBUIElement element = new BBUIElement(null, locatorType, value, elementIndex, 1.0, isRelative(), getScreenBounds(), this, xOffset, yOffset);

            // Any exception while reading the location counts as no match; without checkOnScreen,
            // a location read without error is enough to succeed.
            try {
                Point location = element.getLocation();
                if(checkOnScreen) {
                    System.out.println("Check on screen");
                    org.openqa.selenium.Dimension size = element.getSize();
                    if(getScreenBounds().intersects(new Rectangle(location.x, location.y, size.width, size.height))) {
                        this.boundsElement = element;
                        return true;
                    }
                    System.out.println("Found but not on screen");
                    return false;
                }
            } catch (Exception e) {
                return false;
            }

            this.boundsElement = element;
            return true;
        }
    }

    private String[] parseLocator(String locator) {
        String method = null;
        // The "class=" prefix is matched in any case but "text=" only in lower case; any other
        // locator is taken whole as text, so "Text=OK" searches for the text "Text=OK".
        if (locator.toLowerCase().startsWith("class=")) {
            locator = locator.substring(6);
            method = "class";
        } else if (locator.startsWith("text=")) {
            locator = locator.substring(5);
            method = "text";
        } else if (method == null) {
            method = "text";
        }
        return new String[] { method, locator };
    }

    @Override
    public List<WebElement> findElements(String method, String locator) {

        // Each call fetches a fresh dump; each top-level field gets poplateScroll(0, 0) before its
        // subtree is flattened into fieldList.
        BBResponse response = getResponse();
        ArrayList<BBField> fieldList = new ArrayList<BBField>();
        for(BBField field : response.Fields) {
            field.poplateScroll(0, 0);
            BBUtils.collectFields(field, fieldList);
        }

        ArrayList<WebElement> elementList = new ArrayList<WebElement>();

        // without a method the locator may carry it as a prefix
        if(method == null && locator != null){
            String[] locatorTokens = parseLocator(locator);
            method = locatorTokens[0];
            locator = locatorTokens[1];
        }

        String lower = null;
        LocatorType locatorType = null;

        if(method != null) {
            lower = method.toLowerCase();
            if(lower.equals("class")) {
                locatorType = LocatorType.clazz;
            }else if(lower.equals("text")) {
                locatorType = LocatorType.text;
            }else if(lower.equals("partial_text")){
                locatorType = LocatorType.partial_text;
            }
        }

        for(BBField field : fieldList) {
            BBUIElement element = new BBUIElement(field, locatorType, locator, 0, 1.0, isRelative(), getScreenBounds(), this, xOffset, yOffset);
            // Fields without an origin are skipped; the rest get bounds from origin and size. Each
            // element is built with index 0.
            if(field.origin == null) {
                continue;
            }
            element.bounds = new Rectangle(field.origin.x, field.origin.y, field.size.width, field.size.height);
            // With neither method nor locator, every positioned field is returned.
            if(method == null && locator == null) {
                System.out.println(field.text);
                elementList.add(element);
            }else if(lower.equals("text")) {
                if(locator.equals(field.text) || locator.equals(field.label)) {
                    elementList.add(element);
                }
            }else if(lower.equals("class")) {
                if(locator.equals(field.clazz)) {
                    elementList.add(element);
                }
            }else {
                // Any other method, partial_text included, throws here, but only once at least one
                // positioned field exists; an empty dump returns an empty list.
                throw new RuntimeException("unsupported method: " + method);
            }
        }

        return elementList;
    }

	@Override
	public void executeAction(String text, AgentCommands commands, ImageRegion region) {
		requireNativeElement();
		// Only the all-lower and all-upper forms become newlines; "{Enter}" is typed as written.
		text = text.replaceAll("\\{enter\\}", "\n");
		text = text.replaceAll("\\{ENTER\\}", "\n");
		boundsElement.sendKeys(text);
	}

	public String getHardwareId() {
		return null;
	}

	public boolean isPreferNative() {
		return preferNative;
	}

	private void requireNativeElement() {
		if (boundsElement == null) {
			throw new RuntimeException("Befor you can operate on an object you should use nativeFind.");
		}
	}

    @Override
    public void invoke(String id, ArgumentMap argumentMap) {
        getConnection().sendCommand("launchApp?name="+id);
    }

    @Override
	public DeviceType getDeviceType() {
		return DeviceType.BB;
	}

	public String getElementProperty(String property, String argument) {
		requireNativeElement();
		// The stored element's locator and index are used to search a fresh dump, so the property
		// reflects the current screen rather than the state at find time.
		BBUIElement current = (BBUIElement) boundsElement;
		LocatorType type = current.getLocatorType();
		
		// clazz maps to "class" and other types use their enum name; a partial_text locator is
		// rejected by findElements.
		List<WebElement> list = findElements(type == LocatorType.clazz ? "class" : type.name(), ((BBUIElement) boundsElement).getValue());
		// When the fresh dump has too few matches for the stored index, for example index 2 with
		// two matches, ElementNotFoundException is thrown.
		if (list.size() <= ((BBUIElement) boundsElement).getIndex()) {
			_log.info("total element found: "+list.size()+", index: "+((BBUIElement) boundsElement).getIndex());
			throw new ElementNotFoundException("Element " + ((BBUIElement) boundsElement).getValue() + " wasn't found");
		}
		
		BBUIElement nativeElement = (BBUIElement) list.get(((BBUIElement) boundsElement).getIndex());
		BBField data = nativeElement.getField();
		// Property names match in any case; checked is returned as "true" or "false".
		if ("checked".equalsIgnoreCase(property)) {
			return String.valueOf(data.isChecked);
		}else if ("text".equalsIgnoreCase(property)) {
			return data.text;
		}else if ("label".equalsIgnoreCase(property)) {
			return data.label;
		}
		throw new RuntimeException("unsupported property: " + property);
	}

	public boolean isRelative() {
		return false;
	}

	@Override
	public boolean installApplication(String appLocation, String name, int flags) {
		throw new RuntimeException("This method is not supported on this device.");
	}

	@Override
	public String getPageHtml(String locator, int index, long timeout) {
		throw new RuntimeException("This method is not supported on this device.");
	}

	@Override
	public String readFile(String locator, int index, String script, long timeout) {
		// The find stores the first BrowserField found within 5 seconds in boundsElement or
		// throws; the script then runs through a new element built on the same class locator with
		// index 0.
		BBUIElement nativeElement = new BBUIElement(null, LocatorType.clazz, "net.rim.device.api.browser.field2.BrowserField", 0, 1.0, isRelative(), getScreenBounds(), this, xOffset, yOffset);
		findElementInArea("class", "net.rim.device.api.browser.field2.BrowserField", 0, 5000L, null, false, null);
		// The appended tail returns a variable named result when it is not null, empty or
		// 'undefined', otherwise the string 'true', so a script that returns a value must store it
		// in result.
		return nativeElement.runScript(script+"if(result != null && result != '' && result != 'undefined'){ return result; } else { return 'true';}");
	}

    @Override
    public BBResponse getResponse() {
        System.out.println("Getting the UI application dump");
        String uiDump;
        try {
            // Reads the connection field directly; if fetching the dump fails, the error is
            // printed and null is returned.
            uiDump = connection.getUiDump();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        System.out.println(uiDump);

        System.out.println("Create json reader");
        JsonReader reader = new JsonReader(new StringReader(uiDump));
        System.out.println("Create json parser");
        JsonParser parser = new JsonParser();
        System.out.println("Get the json element our of value");
        JsonElement element = parser.parse(reader);
        // A top-level value that is not an array makes getAsJsonArray throw; an empty array throws
        // below as well.
        JsonArray asJsonArray = element.getAsJsonArray();
        if(asJsonArray==null){
            throw new RuntimeException("Can get the array out of the value element");
        }
        System.out.println("get the first element in the array, size: "+asJsonArray.size());
        if(asJsonArray.size()==0){
            System.out.println(asJsonArray);
            throw new RuntimeException("Can get the array values");
        }
        // Only the first entry of the array is used.
        JsonElement firstEntry = asJsonArray.get(0);
        System.out.println("Create the gson element");
        Gson gson = new Gson();
        System.out.println("serialize to object");
        return gson.fromJson(firstEntry, BBResponse.class);
    }

    @Override
    public void typeText(String s, int i, String s1, String s2, String s3, long l) {
    }

    public String setElementProperty(String property, String value) {
        // Requires a prior find; the property is set on that element and null is returned.
        requireNativeElement();
        ((BBUIElement) boundsElement).setProperty(property, value);
        return null;
    }

	@Override
	public boolean isReady() {
		// Does not open a connection; false when none exists or it is not alive.
		return connection != null && connection.isAlive();
	}

	@Override
	public boolean hasElement(String name) {
		// With isSameDeviceInfo as defined in this class, every name gives false, whether or not
		// it names a HardwareKey.
		for (HardwareKey key : HardwareKey.values())
			if (key.name().equalsIgnoreCase(name))
				return isSameDeviceInfo(key);
		return false;
	}

	@Override
	public boolean isLandscape() {
		Dimension size = connection != null ? connection.getPreferredSize() : null;
		// For a 480 by 360 size this is true; a square size, no connection or an unknown size give
		// false.
		return size != null && size.width > size.height;
	}

	@Override
	public boolean isInteractive() {
		return false;
	}

	@Override
	public void reconnectBrowser() {
	}

	@Override
	public WebElement findElementBy(String method, int index, String locator) {
		return null;
	}
	
	@Override
	public WebElement findElementWithDump(String method, int index, String locator, DumpNode dumpNode) {
		return null;
	}

    @Override
    public String getDeviceScheme() {
        return prefix;
    }

    @Override
	public String getLog() {
		return null;
	}
	
	@Override
	public String getElementText(WebElement element, int index, String script, long timeout) {
		Exception check;
		// An invalid script is rejected as user input before anything is sent; the script then
		// runs on the first BrowserField without a prior find and without the result tail that
		// readFile adds.
		if ((check = HeadlessJavaScriptEngine.INSTANCE.checkSyntax(script)) != null) {
			throw new InternalException(check, check.getMessage(), InternalException.USER_INPUT_ERROR);
		}
		BBUIElement nativeElement = new BBUIElement(null, LocatorType.clazz, "net.rim.device.api.browser.field2.BrowserField", 0, 1.0, isRelative(), getScreenBounds(), this, xOffset, yOffset);
		return nativeElement.runScript(script);
	}
	
	@Override
	public boolean isNativeDumpSupported() {
		return false;
	}
	
	public boolean isUsable() {
		// Ready, Open and Unknown count as usable; other statuses do not.
		return getStatus() == DeviceStatus.Ready || getStatus() == DeviceStatus.Open || getStatus() == DeviceStatus.Unknown;
	}

    public String getPropertyValue(String name) {
        return null;
    }

    public String getDeviceAttribute(String command, String param) {
        return null;
    }

    @Override
    public boolean waitForApp(String name, long timeout) {
        return false;
    }

    @Override
    public InputHandler getAgent() {
        // Returns the field as is, so it is null before a connection is opened or after close.
        return connection;
    }

    public String getUniqueId() {
        return UniqueIdBuilder.build(getDeviceType(), false, getDeviceCategory(), isAudioSupported());
    }

    @Override
    public String[] getAllSms(long since) {
        return null;
    }

    public boolean isFileSupported(String s) {
        return false;
    }

    @Override
    public DumpNode getDump(){
        BBResponse response = getResponse();
        // A single top-level field becomes the root itself; several are wrapped under a synthetic
        // root at (0, 0) with the screen size. A dump without fields gives null.
        if(response.Fields!=null){
            ViewNode root = null;

            if(response.Fields.length == 1){
                return new ViewNode(response.Fields[0], root, null);
            }

            BBField bbField = new BBField();
            bbField.origin = new BBOrigin();
            bbField.origin.x = 0;
            bbField.origin.y = 0;
            bbField.size = new BBSize();
            // The screen size comes from the element bounds, which fetch a frame first when the
            // size is not yet known.
            Rectangle screenBounds = getElementBoundsAt(null, 0);
            bbField.size.width = screenBounds.width;
            bbField.size.height = screenBounds.height;
            bbField.SubElements = response.Fields;
            root = new ViewNode(bbField, root, null);
            return root;
        }
        return null;
    }

    @Override
    public OperationResult runOperation(DumpNode dumpNode, ImageOperationType imageOperationType, String... strings) {
        return null;
    }

    public void clearOverlay() {
    }

    @Override
    public boolean pinch(boolean zoomIn, int x, int y, int radius, boolean vertical) {
        throw new RuntimeException("pinch is not supported on this device");
    }

    @Override
    public boolean applicationClose(String pkg) {
        throw new RuntimeException("application close is not supported on this device");
    }

    @Override
    public Pair<LicenseFeature, String> getLicenseInfo() {
        return Pair.of(LicenseFeature.BLACKBERRY, "Blackberry");
    }

    public List<WebElement> findBrowserFields() {
        List<WebElement> fields = new ArrayList<WebElement>();
        // The returned list holds exactly one element; if none is found within 5000 ms the lookup
        // throws instead.
        fields.add(findElementInArea("class", "net.rim.device.api.browser.field2.BrowserField", 0, 5000, null, false, null));
        return fields;
    }

    @Override
    public boolean waitForDevice(long timeout) {
        return false;
    }

    public boolean isAudioCapable() {
        return false;
    }
    
	public DumpNode getNonInstrumentedDump() {
		throw new InternalException(null, "Non instrumented dump is not supported for this device", InternalException.USER_INPUT_ERROR);
	}

    public void initDevice(){
        try {
            // Failures opening the connection, including an offline device, are rethrown as an
            // internal error.
            resetState();
        } catch (Exception e) {
            throw new InternalException(e, "Failed to init injector", InternalException.INTERNAL_ERROR);
        }
    }

    @Override
    public InetAddress getWifiAddress() {
        throw new InternalException(null, "Retrieval of the local WiFi address of a BlackBerry device is not supported",
                InternalException.INTERNAL_ERROR);
    }

    @Override
    public boolean isSameDeviceInfo(HardwareKey key) {
        return false;
    }

    public boolean handleKeyRelease(HardwareKey key) {
        return false;
    }

    public boolean handleKeyHold(HardwareKey key) {
        return false;
    }

    @Override
    public boolean sendKey(KeyEvent ev) {
        try {
            // The key is pressed and released through the connection, as the screen's key dispatcher does.
            int flags = getConnection().getModifierFlags(ev);
            int code = getConnection().mapDigitToKey(ev.getKeyCode(), ev.getKeyChar());
            getConnection().sendKeyEvent("keydown", code, flags);
            getConnection().sendKeyEvent("keyup", code, flags);
            // true only when both events were sent; any failure is logged and reported as false.
            return true;
        } catch (Exception e) {
            _log.error("Failed to send KeyType event: ", e);
        }
        return false;
    }

    @Override
    public String execute(String locator) {
        // Delegates to the connection, opening it first if needed.
        return getConnection().getLocator(locator);
    }

    @Override
    public Frame2 getScreen(boolean async) {
        return createScreen(async);
    }

    @Override
    public InputListener getTrace() {
        // Returns the connection, so trace and agent are the same object.
        return getAgent();
    }
}
