/*
 * Models a mobile device as a testable object. The device is identified by its "name" description
 * property, falling back to "serial_number", and that identifier is used to look up the live
 * Device in DeviceManager on each call. getProperties combines live screen and activity values
 * with the description properties and answers in the order of the requested names. execute focuses
 * the device by that identifier, records the focused handler in shared static state, takes a
 * screenshot, runs the command through the superclass and attaches the saved image path under
 * "outFile". The annotated methods are thin wrappers around AgentCommands, and some of them
 * temporarily override a setting on it and then restore it.
 */
package com.torlelin.image.agent.qtpaddin;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceController;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.dump.DumpNode;
import com.torlelin.device.screen.Frame2;
import com.torlelin.image.AgentCommands;
import com.torlelin.image.agent.HardwareKey;
import com.torlelin.image.agent.ImageRenderer;
import com.torlelin.image.agent.ImageRendererBuilder;
import com.torlelin.image.agent.qtpaddin.xmlgen.Type.VariantType;
import com.torlelin.imagestudio.command.CommandRegistry;
import com.google.common.base.Strings;

import java.awt.Dimension;
import java.awt.Point;
import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class MDevice extends AbstractTestableObject {
	private static final Logger log = Logger.getLogger(MDevice.class);

	public MDevice(String id,
	               Set<Property> properties) {
		super(id, properties, null);
	}

	@Override
	protected ObjectID generateObjectID() {
		// The device name slot is filled from the name property only and the id name from the
		// serial only, so either is null when its property is missing or empty.
		return ObjectID.getObjectIDBuilder().setIdType(ObjectID.IdType.MDEVICE)
				.setDeviceName(getDeviceNameORSerial(getDescriptionProperties(), true))
				.setIdName(getDeviceNameORSerial(getDescriptionProperties(), false)).build();
	}

	public static void init() {
	}

	/**
	 * Null arguments add no property. The id is the name when it is non-empty, otherwise the
	 * serial: (null, "X1") gives id "X1", and ("", "X1") also gives "X1" because empty names are
	 * ignored.
	 */
	public static MDevice forNameAndSerial(String name, String serial) {
		Set<Property> properties = new HashSet<>();
		if (name != null) {
			properties.add(new Property("name", name, MDevice.class));
		}
		if (serial != null) {
			properties.add(new Property("serial_number", serial, MDevice.class));
		}
		return new MDevice(getDeviceNameORSerial(properties), properties);
	}

	/**
	 * Resolves the identifier again on every call, so each caller gets whatever DeviceManager
	 * currently holds for that name or serial.
	 */
	public Device getDeviceObject() {
		return DeviceManager.getInstance().getOrCreateDevice(getDeviceNameORSerial());
	}

	
	@Override
	public List<Object> getProperties(String[] names) {
		Map<String, Object> vals = new HashMap<>();
		List<Object> ret = new LinkedList<>();

		Device theDevice = getDeviceObject();
		// rootNode may come back null; the activity blocks below test for that and fall back to an
		// empty string.
		DumpNode rootNode = theDevice.getRange(0L, 1000L);
		try {
			// Stored as "width;height", so a 1080 by 1920 screen gives "1080;1920"; the casts drop
			// any fractional part.
			int width = (int)theDevice.getScreenSize().getWidth();
			int height = (int)theDevice.getScreenSize().getHeight();
			vals.put("screen_size", "" + width + ";" + height);
		}
		catch (Exception e) {
			e.printStackTrace();
			// A failure in any one of these blocks makes the whole call return null rather than a
			// partial list.
			return null;
		}

		try {
			//Landscape or Portrait Screen Orientation 
			String orientation = theDevice.isLandscape()? "Landscape" : "Portrait";
			vals.put("screen_orientation", orientation);
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		try {
			//Android current_activity
			String currentActivity = "";
			if (rootNode != null && rootNode.getActivity() != null){	
				currentActivity = rootNode.getActivity();
				// Keeps only the text after the last dot, so "com.example.MainActivity" becomes
				// "MainActivity"; a value without a dot is kept whole.
				if(currentActivity.contains(".")){
					currentActivity = currentActivity.split(Pattern.quote("."))[currentActivity.split(Pattern.quote(".")).length - 1];
				}
			}
			vals.put("current_activity", currentActivity);
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		try {
			//Android current_application
			String currentApp = "";
			// Uses the same activity string as current_activity, but without shortening it.
			if (rootNode != null && rootNode.getActivity() != null){	
				currentApp = rootNode.getActivity();
			}
			vals.put("current_application", currentApp);
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		// Computed live values win over description properties of the same name, because a key
		// that is already present is not overwritten.
		for (Property descriptionProp : getDescriptionProperties()) {
			if (!vals.containsKey(descriptionProp.getName())) {
				vals.put(descriptionProp.getName(), descriptionProp.getValue());
			}
		}

		// The result follows the order of names, with one entry per requested name including
		// duplicates; a name with no value gives an empty string.
		for (String name : names) {
			if (vals.containsKey(name)) {
				ret.add(vals.get(name));
			}
			else {
				ret.add("");
			}
		}

		return ret;
	}

	public String getDeviceNameORSerial() {
		// descriptionPropMap comes from the superclass, so this reads the same description
		// properties the object holds.
		return MDevice.getDeviceNameORSerial(descriptionPropMap.values());
	}
	
	public static String getDeviceNameORSerial(Collection<Property> props) {
		return getDeviceNameORSerial(props, null);
	}

	// nameOnly: null prefers the name and falls back to the serial, true looks at the name only, false at the serial only
	public static String getDeviceNameORSerial(Collection<Property> props, Boolean nameOnly) {
		// With nameOnly null, the first non-empty name returns at once and the serial is returned
		// only if no name was found; when several serial properties exist, the last one seen wins.
		// With true and no name, or false and no serial, the result is null.
		String serial = null;
		for (Property prop : props) {
			if (prop.getName().equals("name") && prop.getValue() instanceof String && !((String)prop.getValue()).isEmpty()) {
				if (nameOnly == null || nameOnly) {
					return (String)prop.getValue();
				}
			}

			if (prop.getName().equals("serial_number") && prop.getValue() instanceof String && !((String)prop.getValue()).isEmpty()) {
				if (nameOnly == null || !nameOnly) {
					serial = (String)prop.getValue();
				}
			}
		}

		return serial;
	}

	
	/**
	 * Metadata for the six properties this type exposes: name and serial_number are flagged true,
	 * and the four values computed in getProperties are flagged false.
	 */
	private static Map<String, PropertyMeta> propertiesMeta = new HashMap<>();
	static {
		propertiesMeta.put("name", new PropertyMeta("name", VariantType.String, true));
		propertiesMeta.put("serial_number", new PropertyMeta("serial_number", VariantType.String, true));
		propertiesMeta.put("screen_size",  new PropertyMeta("screen_size", VariantType.String, false));
		propertiesMeta.put("screen_orientation",  new PropertyMeta("screen_orientation", VariantType.String, false));
		propertiesMeta.put("current_activity",  new PropertyMeta("current_activity", VariantType.String, false));
		propertiesMeta.put("current_application",  new PropertyMeta("current_application", VariantType.String, false));
	}

	@Override
	public Map<String, Object> execute(String command, Object[] args, QtpAddinControllerInterface qtpAddinController) {
		qtpAddinController.initCommandParams();
		try {
			// Without a name or serial, no focusing is attempted and the command goes straight on.
			if (!Strings.isNullOrEmpty(getDeviceNameORSerial())) {
				Map<String, Object> focusMsg = (Map<String, Object>) qtpAddinController.setApplicationTitle(getDeviceNameORSerial());
				// setApplicationTitle reports failure inside its result map rather than by
				// throwing. Both forms are rethrown here so the catch below turns them into one
				// error map.
				if (focusMsg.containsKey("exception") && focusMsg.get("exception") instanceof Throwable) {
					throw (Throwable)focusMsg.get("exception");
				}
				if (focusMsg.containsKey("errorMessage") && focusMsg.get("errorMessage") instanceof String) {
					throw new RuntimeException((String)focusMsg.get("errorMessage"));
				}
				// A bare Focus with no arguments is fully served by the focusing above, so it
				// returns early with no screenshot and no superclass dispatch.
				if (command.equalsIgnoreCase("Focus") && args.length == 0) {
					return focusMsg;
				}
			}
		}
		catch (Throwable e) {
			return QtpAddinControllerHelper.buildErrorMessageMap(String.format("Failed to call '%s' on device %s, since the device could not be focused.\n" + 
					  																"Make sure the device is added to the device manager, and is properly connected and reserved.\n" +
					  																"Also make sure the device name is correctly spelled, and has the correct operating system prefix ('adb:' \\ 'ios_app:' \\ 'wp:').\n\n" + 
					  																"Error details: %s", command, getDeviceNameORSerial(), e.getClass() + ": " + e.getMessage()));
		}
				
		// Only a Device handler is recorded in the shared static lastFocused; any other handler
		// leaves the previous value in place.
		if (qtpAddinController.getUiHandler() instanceof Device) {
			QtpAddinControllerHelper.lastFocused = (Device)qtpAddinController.getUiHandler();
		}
		Frame2 screenImg = null;
		try {
			// The screenshot is taken before the command runs, so the report image shows the
			// screen as the command found it. A failure here is only logged, and the command still
			// runs without an image.
			screenImg = getDeviceObject().getScreen(false);
		}
		catch (Exception e) {
			log.warn("Exception while saving report image", e);
		}
		
		Map<String, Object> superRet = null;
		try {
			// If the command throws, the error map is returned and the screenshot taken above is
			// never saved.
			superRet = super.execute(command, args, qtpAddinController);
		}
		catch (Throwable e) {
			return QtpAddinControllerHelper.buildErrorMessageMap(String.format("Failed to Execute %s: %s", command, e.getMessage()));
		}
		if (screenImg != null) {
			ImageRendererBuilder imgRenderBuilder = ImageRenderer.builder();
			// A nonzero imageScaleInto scales the image into a square of that many pixels per
			// side; zero saves it unscaled.
			if (QtpAddinControllerHelper.imageScaleInto != 0) {
				imgRenderBuilder.setSize(QtpAddinControllerHelper.imageScaleInto, QtpAddinControllerHelper.imageScaleInto);
			}
			else {
				imgRenderBuilder.setScaleEnabled(false);
			}
			// The superclass result is changed in place to carry the absolute path of the saved
			// image.
			superRet.put("outFile", qtpAddinController.saveImage(screenImg, imgRenderBuilder.build(), null, "outFile", true).getAbsolutePath());
		}
		
		return superRet;
	}
	
	@FunctionMeta(description="Natively find an element with the given description property in a visible list, and scroll it into view.\n"
							 +"Desc and ListDesc should be given in the following format: prop_name=prop_value.\n"
							 +"NOTE: not all the properties are supported for every platform."
			  , returnType=VariantType.Void)
	public Map<String, ?> ScrollListByDescriptor(final AgentCommands commands, @ArgMeta(isMandatory=true, name="Desc") String desc,
											 														  @ArgMeta(isMandatory=false, name="ListDesc", defaultValue="") String listDesc,
											 														  @ArgMeta(isMandatory=false, name="Index", defaultValue="0") Integer index) {
		// An empty ListDesc, which is the default, is passed on as null rather than as an empty
		// descriptor.
		listDesc = "".equals(listDesc)? null : listDesc;
		
		return commands.elementListSelect(listDesc, desc, index, false);
	}
	
	@FunctionMeta(description="Open the device screen dialog window", returnType=VariantType.Void)
	public Map<String, ?> open(final AgentCommands commands) {
		return commands.openDevice();
	}
	
	@FunctionMeta(description="Send text to the device", returnType=VariantType.Void)
	public Map<String, ?> sendText(final AgentCommands commands, @ArgMeta(isMandatory=true, name="Text") String text) {
		return commands.sendText(text);
	}
	
	@FunctionMeta(description="NetLab integration - Select a profile name from the predefined network profiles\n"
							+ "(See NetLab documentation)")
	public Map<String, ?> setNVProfile(final AgentCommands commands, @ArgMeta(name="Profile") String profile) {
		return commands.setNetworkConditions(profile);
	}
	
	@FunctionMeta(description="Simulate pressing the device's 'Home' button", returnType=VariantType.Void)
	public Map<String, ?> home(final AgentCommands commands) {
		return commands.sendText(HardwareKey.Home.getKeyCommand());
	}
	
	@FunctionMeta(description="Simulate pressing the device's 'Back' button", returnType=VariantType.Void)
	public Map<String, ?> back(final AgentCommands commands) {
		return commands.sendText(HardwareKey.Back.getKeyCommand());
	}
	
	@FunctionMeta(description="Simulate pressing the device's 'Power' button", returnType=VariantType.Void)
	public Map<String, ?> power(final AgentCommands commands) {
		return commands.sendText(HardwareKey.Power.getKeyCommand());
	}
	
	@FunctionMeta(description="Simulate unlocking the device", returnType=VariantType.Void)
	public Map<String, ?> unlock(final AgentCommands commands) {
		return commands.sendText(HardwareKey.Unlock.getKeyCommand());
	}
	
	@FunctionMeta(description="Simulate pressing the device's 'Menu' button", returnType=VariantType.Void)
	public Map<String, ?> menu(final AgentCommands commands) {
		return commands.sendText(HardwareKey.Menu.getKeyCommand());
	}
	
	@FunctionMeta(description="Close the device screen dialog window", returnType=VariantType.Void)
	public Map<String, ?> close(final AgentCommands commands) {
		return commands.closeDevice();
	}
	
	@FunctionMeta(description="Reboot the device", returnType=VariantType.Boolean)
	public Map<String, Object> reboot(final AgentCommands commands, @ArgMeta(name="Timeout", isMandatory=true) Integer timeout) {
		Map<String, Object> retMap = (Map<String, Object>) commands.reboot(timeout);
		// retKey names the entry that holds the return value and is taken from the registered
		// reboot command; the result map is changed in place.
		retMap.put("retKey", CommandRegistry.getInstance().getCommand("reboot").getReturnKey());
		return retMap;
	}

	@FunctionMeta(description="Click the device's screen in given coordinates", returnType=VariantType.Void)
	public Map<String, ?> click(final AgentCommands commands, @ArgMeta(name="X", isMandatory=true) Integer x, 
																   @ArgMeta(name="Y", isMandatory=true) Integer y, 
																   @ArgMeta(name="ClickCount", isMandatory=false, defaultValue="1") Integer clickCount, 
																   @ArgMeta(name="ClickDuration", isMandatory=false, defaultValue="100") Integer clickDuration) {
		// The click duration is set on the commands object only for this click. The finally block
		// puts the previous default back even if the click throws.
		int origClickDuration = commands.getDefaultClickDownTime();
		try {
			commands.setDefaultClickDownTime(clickDuration);
			return commands.clickCoordinate(x, y, clickCount);
		}
		finally {
			commands.setDefaultClickDownTime(origClickDuration);
		}
	}
	
	@FunctionMeta(description="Capture the device screen, and return a temporary path to the captured file\n" + 
												"(NOTE: the file will be deleted upon test execution termination.)", returnType=VariantType.String)
	public Map<String, Object> capture(final AgentCommands commands) {
		// The capture is saved with scaling disabled, and its file path is returned under "path".
		Frame2 screenFrame = getDeviceObject().getScreen(true);
		File f = commands.saveImage(screenFrame, ImageRenderer.builder().setScaleEnabled(false).build(), null, null, false);
		return QtpAddinControllerHelper.buildSimpleResponseMap("path", f.getAbsolutePath());
	}
	
	@FunctionMeta(description="Get the name of the current running application.", returnType=VariantType.String)
	public Map<String, Object> GetRunningApplicationName(final AgentCommands commands) {
		return QtpAddinControllerHelper.buildSimpleResponseMap("appName", getDeviceObject().getRecorder().getPackageName());
	}
	
	@FunctionMeta(description="Get the class name of the current activity (Android only).", returnType=VariantType.String)
	public Map<String, Object> GetRunningActivity(final AgentCommands commands) {
		// Only a DeviceController exposes the activity property; any other device kind gets an
		// error map. Each getDeviceObject call does its own lookup.
		if (getDeviceObject() instanceof DeviceController) {
			return QtpAddinControllerHelper.buildSimpleResponseMap("activityName", ((DeviceController)getDeviceObject()).getProperties().get("activity"));
		}
		else {
			return QtpAddinControllerHelper.buildErrorMessageMap("GetRunningActivity is only supported for Android devices.");
		}
	}
	
	@FunctionMeta(description="Set the device's orientation to Landscape (=True) / Portrait (=False) mode", returnType=VariantType.Void)
	public Map<String, ?> changeOrientation(final AgentCommands commands, @ArgMeta(name="Landscape", isMandatory=true) Boolean isLandscape) {
		// The orientation is sent as text: "{landscape}" for true and "{portrait}" for false.
		return commands.sendText("{" + (isLandscape? "landscape" : "portrait") + "}");
	}
	
	
	@FunctionMeta(description="Swipe the screen in a specified direction (Right / Left / Up / Down)", returnType=VariantType.Void)
	public Map<String, ?> swipe(final AgentCommands commands, @ArgMeta(isMandatory=true, name="Direction") String direction,
																   @ArgMeta(isMandatory=true, name="PixelOffset") Integer pixelOffset,
																   @ArgMeta(isMandatory=false, defaultValue="1000", name="OperationTime") Integer duration) {
		return commands.swipe(direction, pixelOffset, duration);
	}
	
	@FunctionMeta(description="Flick the screen in a specified direction (Right / Left / Up / Down)", returnType=VariantType.Void)
	public Map<String, ?> flick(final AgentCommands commands, @ArgMeta(isMandatory=true, name="Direction") String direction, @ArgMeta(isMandatory=true, name="PixelOffset") Integer pixelOffset) {
		return commands.flick(direction, pixelOffset);
	}
	
	@FunctionMeta(description="Drag the screen by specific coordinates, with optional delayed touch on the start location", returnType=VariantType.Void)
	public Map<String, ?> drag(final AgentCommands commands, @ArgMeta(isMandatory=false, name="StartDelay", defaultValue="0") Integer startDelay,
																  @ArgMeta(isMandatory=true, name="X1") Integer x1, 
																  @ArgMeta(isMandatory=true, name="Y1", defaultValue="0") Integer y1,
																  @ArgMeta(isMandatory=true, name="X2", defaultValue="0") Integer x2, 
																  @ArgMeta(isMandatory=true, name="Y2", defaultValue="0") Integer y2, 
																  @ArgMeta(isMandatory=false, name="OperationTime", defaultValue="1000") Integer duration) {
		// Same pattern as click: the start delay is changed only when it differs, but the finally
		// block always writes the original back, so a failing drag leaves the setting as it was.
		int origDelay = commands.getDragStartDelay();
		try {
			if (startDelay != origDelay) {
				commands.setDragStartDelay(startDelay);
			}
			return commands.dragCoordinates(x1, y1, x2, y2, duration);
		}
		finally {
			commands.setDragStartDelay(origDelay);
		}
	}
	
	@FunctionMeta(description="Perform 'In Pinch' or 'Out Pinch' operation the device's screen", returnType=VariantType.Void)
	public Map<String, ?> pinch(final AgentCommands commands, @ArgMeta(isMandatory=false, name="In", defaultValue="true") Boolean in, 
																   @ArgMeta(isMandatory=true, name="X") Integer x, 
																   @ArgMeta(isMandatory=true, name="Y") Integer y, 
																   @ArgMeta(isMandatory=true, name="Radius") Integer rEndPoints) {
		return commands.pinch(in, x, y, rEndPoints);
	}
	
	@FunctionMeta(description="Close the device's soft keyboard", returnType=VariantType.Void)
	public Map<String, ?> closeKeyboard(final AgentCommands commands) {
		return commands.closeKeyboard();
	}
	
	@FunctionMeta(description="Save the device's log to local disk. Returns the log file path.", returnType=VariantType.String)
	public Map<String, Object> saveLog(final AgentCommands commands) {
		Map<String, Object> retMap = (Map<String, Object>) commands.getDeviceLog();
		// Same retKey pattern as reboot, using the return key of the getDeviceLog command.
		retMap.put("retKey", CommandRegistry.getInstance().getCommand("getDeviceLog").getReturnKey());
		return retMap;
	}
	
	@FunctionMeta(description="Clear the device's log.", returnType=VariantType.Void)
	public Map<String, ?> clearLog(final AgentCommands commands) {
		return commands.clearDeviceLog();
	}

	@FunctionMeta(description="Set focus on this device.", returnType=VariantType.Void)
	public Map<String, ?> focus(final AgentCommands commands) {
		// Focuses through setDevice with the name-or-serial identifier, whereas execute focuses
		// through setApplicationTitle.
		return commands.setDevice(getDeviceNameORSerial());
	}
	
	@Override
	public ITestable.tagRECT getRectangle() {
		// Passes y, y plus height, x, and x plus width of the visible screen window, so location
		// (100, 50) with size 400 by 800 gives (50, 850, 100, 500). A missing or hidden screen
		// state gives null.
		Device dev = DeviceManager.getInstance().getOrCreateDevice(getDeviceNameORSerial());
		if ((dev.getScreenState() != null) && (dev.getScreenState().isVisible())) {
			Point point = dev.getScreenState().getLocationOnScreen();
			Dimension dim = dev.getScreenState().getSize();
			return new ITestable.tagRECT((int) point.getY(), (int) (point.getY() + dim.getHeight()), (int) point.getX(), (int) (point.getX() + dim.getWidth()));
		}
		else {
			log.warn("Device is closed, can't get location.");
			return null;
		}
	}

	@Override
	public ITestable getParent() {
		// Every device reports the single MDriver instance as its parent.
		return MDriver.getInstance();
	}
	

}
