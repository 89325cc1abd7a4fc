/*
 * Builds Command2 objects for device, element, gesture, launch and utility steps, each with its
 * name, invoked method and an ordered, named parameter list. Every builder follows the same order:
 * set the display name and registry name, set the method, ask CommandRegistry for a parameter list
 * keyed by the name returned from getCommandName, then fill the entries by index with string
 * values and labels. getInstance picks this class or ProxyCommandFactory once, from
 * StudioConfig.tmOnlyMode, and keeps that choice for the rest of the run. The getCommandName hook
 * is what a subclass can override to change the registry key.
 */
package com.torlelin.imagestudio.command;

import com.torlelin.application.StudioConfig;
import com.torlelin.image.agent.InternalException;

import java.awt.Point;

/**
 * Stateless apart from the shared instance; each builder returns a new Command2, except
 * createClickCoordinate, which can fill a command the caller passes in.
 */
public class CommandFactory {

    /**
     * Created lazily by getInstance; it can hold a ProxyCommandFactory as well as this class.
     */
    private static CommandFactory instance;

    /**
     * Returns the shared factory, a proxy factory when running in TM-only mode.
     * 
     * @return singleton
     */

    public static CommandFactory getInstance() {
	// StudioConfig.tmOnlyMode is read only on the first call, so changing the flag later does not
	// swap the factory already stored.
	if (instance == null) {
	    if (StudioConfig.tmOnlyMode)
		instance = new ProxyCommandFactory();

	    else

		instance = new CommandFactory();

	}
	return instance;
    }

    /**
     * The key each builder passes to CommandRegistry.createParameters; the base version returns
     * the command's registry name, so setName must run before this is called.
     */
    protected String getCommandName(Command2 cmd) {
	return cmd.getName();
    }

    /**
     * Delegates to createSetDevice with no other change.
     */
    public Command2 setDevice(String device) {
	return createSetDevice(device);
    }

    public Command2 createSetDevice(String device) {
	Command2 command = new Command2();
	command.setDisplayName("SetDevice(Device)");
	command.setName("SetDevice(Device)");
	command.setMethod("setDevice");
	// One entry is requested, and index 0 is filled below; the device string goes in unchanged
	// under the label "Title".
	command.setParameters(CommandRegistry.getInstance().createParameters(getCommandName(command), 1), true);
	Parameter2 par = command.getParameters().get(0);
	par.setValue(device);
	par.setName("Title");
	return command;
    }

    public Command2 createSendText(String text) {
	Command2 command = new Command2();
	command.setDisplayName("SendText(Text)");
	command.setName("SendText(Text)");
	command.setMethod("sendText");
	// The text is stored as given, with no escaping or length check here.
	command.setParameters(CommandRegistry.getInstance().createParameters(getCommandName(command), 1), true);
	Parameter2 par = command.getParameters().get(0);
	par.setValue(text);
	par.setName("Text");
	return command;
    }

    public Command2 createDeviceAction(String action) {
	Command2 command = new Command2();
	command.setDisplayName("DeviceAction(Action)");
	command.setName("DeviceAction(Action)");
	command.setMethod("deviceAction");
	command.setParameters(CommandRegistry.getInstance().createParameters(getCommandName(command), 1), true);
	Parameter2 par = command.getParameters().get(0);
	par.setValue(action);
	par.setName("Action");
	return command;
    }

    public Command2 createCloseKeyboard() {
	Command2 command = new Command2();
	command.setDisplayName("CloseKeyboard()");
	command.setName("CloseKeyboard()");
	command.setMethod("closeKeyboard");
	// Requests zero parameters and passes false as the second argument, unlike the other builders,
	// which pass true, so nothing is read from the list afterwards.
	command.setParameters(CommandRegistry.getInstance().createParameters(getCommandName(command), 0), false);
	return command;
    }

    public Command2 createApplicationApiCall(String zone, String element,
	    int elementIndex, String script) {
	Command2 command = new Command2();
	command.setDisplayName("ApplicationAPICall(Zone, Element, Index, Script)");
	// The registry name differs from the display name, so the registry lookup uses
	// "RunNativeAPICall(...)" while users see "ApplicationAPICall(...)".
	command.setName("RunNativeAPICall(Zone, Element, Index, Script)");
	command.setMethod("applicationAPICall");
	command.setParameters(CommandRegistry.getInstance().createParameters(getCommandName(command), 4), true);
	Parameter2 par = command.getParameters().get(0);
	par.setValue(zone);
	par.setName("Zone");
	par = command.getParameters().get(1);
	par.setValue(element);
	par.setName("Element");
	par = command.getParameters().get(2);
	// Integers are stored as decimal strings; for example, elementIndex 3 becomes "3".
	par.setValue(String.valueOf(elementIndex));
	par.setName("Index");
	par = command.getParameters().get(3);
	par.setValue(script);
	// The fourth entry holds the script but is labelled "Text".
	par.setName("Text");
	return command;
    }

    public Command2 createElementSendText(String zone, String element,
	    int elementIndex, String text) {
	Command2 command = new Command2();
	command.setDisplayName("ElementSendText(Zone, Element, Index, Text)");
	command.setName("ElementSendText(Zone, Element, Index, Text)");
	command.setMethod("elementSendText");
	command.setParameters(CommandRegistry.getInstance().createParameters(getCommandName(command), 4), true);
	Parameter2 par = command.getParameters().get(0);
	par.setValue(zone);
	par.setName("Zone");
	par = command.getParameters().get(1);
	par.setValue(element);
	par.setName("Element");
	par = command.getParameters().get(2);
	par.setValue(String.valueOf(elementIndex));
	par.setName("Index");
	par = command.getParameters().get(3);
	par.setValue(text);
	par.setName("Text");
	return command;
    }

    public Command2 createLaunch(String activity, boolean instrument) {
	Command2 command = new Command2();
	command.setDisplayName("Launch(activity, instrument)");
	command.setName("Launch(activity, instrument)");
	command.setMethod("launch");
	command.setParameters(CommandRegistry.getInstance().createParameters(getCommandName(command), 2), true);
	Parameter2 par = command.getParameters().get(0);
	par.setValue(activity);
	par.setName("Activity");
	par = command.getParameters().get(1);
	// Boolean.toString yields exactly "true" or "false".
	par.setValue(Boolean.toString(instrument));
	par.setName("Instrument");
	return command;
    }

    public Command2 createNotImplemented(String application, boolean instrument,
	    boolean noReset) {
	// Always throws InternalException with the UNKNOWN code and never returns a command, whatever
	// arguments are passed.
	throw new InternalException(null, "Command not implemented",
		InternalException.UNKNOWN);
    }

    public Command2 createElementClickAtOffset(String zone, String element,
	    int elementIndex, int clickCount, int xOffset, int yOffset,
	    boolean leftOrRight) {
	// true selects a left click with an empty prefix; false prefixes the name with "Right". For
	// example, false gives "RightClick(Zone, Element, Index, ClickCount, X, Y)" and the method
	// rightClick.
	String leftRight = leftOrRight ? "" : "Right";
	Command2 command = new Command2();
	command.setDisplayName(leftRight + "Click(Zone, Element, Index, ClickCount, X, Y)");
	command.setName(leftRight + "Click(Zone, Element, Index, ClickCount, X, Y)");
	command.setMethod(leftOrRight ? "click" : "rightClick");
	// Six entries are requested so that the X and Y offsets sit at indexes 4 and 5 after the four
	// element fields.
	command.setParameters(CommandRegistry.getInstance().createParameters(getCommandName(command), 6), true);
	Parameter2 par = command.getParameters().get(0);
	par.setValue(zone);
	par.setName("Zone");
	par = command.getParameters().get(1);
	par.setValue(element);
	par.setName("Element");
	par = command.getParameters().get(2);
	par.setValue(Integer.toString(elementIndex));
	par.setName("Index");
	par = command.getParameters().get(3);
	par.setValue(Integer.toString(clickCount));
	par.setName("Click Count");
	par = command.getParameters().get(4);
	// Offsets are written as signed decimal strings, so -10 becomes "-10".
	par.setValue(Integer.toString(xOffset));
	par.setName("X");
	par = command.getParameters().get(5);
	par.setValue(Integer.toString(yOffset));
	par.setName("Y");
	return command;
    }

    public Command2 createElementClick(String zone, String element,
	    int elementIndex, int clickCount, boolean leftOrRight) {
	Command2 command = new Command2();
	// Builds the name from the left/right flag: true gives "Click(Zone, Element, Index,
	// ClickCount)", and false gives "RightClick(Zone, Element, Index, ClickCount, X, Y)".
	command.setDisplayName((leftOrRight ? "" : "Right")
		+ "Click(Zone, Element, Index, ClickCount"
		+ (leftOrRight ? "" : ", X, Y") + ")");
	command.setName((leftOrRight ? "" : "Right")
		+ "Click(Zone, Element, Index, ClickCount"
		+ (leftOrRight ? "" : ", X, Y") + ")");
	command.setMethod(leftOrRight ? "click" : "rightClick");
	Parameter2 par;
	// Only the left-click form records clickOffset as an alternate method; the right-click form
	// has none.
	if (leftOrRight) {
	    command.setAlternateMethod("clickOffset");
	}
	// Four entries are requested in both cases, and only indexes 0 to 3 are filled, even when the
	// name lists X and Y.
	command.setParameters(CommandRegistry.getInstance().createParameters(getCommandName(command),
	         4), true);
	{
	    par = command.getParameters().get(0);
	    par.setValue(zone);
	    par.setName("Zone");
	    par = command.getParameters().get(1);
	    par.setValue(element);
	    par.setName("Element");
	    par = command.getParameters().get(2);
	    par.setValue(Integer.toString(elementIndex));
	    par.setName("Index");
	    par = command.getParameters().get(3);
	    par.setValue(Integer.toString(clickCount));
	    par.setName("Click Count");

	}

	return command;
    }

    /**
     * Same layout as the left-click path of createElementClick, but it sets no alternate method.
     */
    public Command2 createClick(String zone, String element, int elementIndex,
	    int clickCount) {
	Command2 command = new Command2();
	command.setDisplayName("Click(Zone, Element, Index, ClickCount)");
	command.setName("Click(Zone, Element, Index, ClickCount)");
	command.setMethod("click");
	command.setParameters(CommandRegistry.getInstance().createParameters(getCommandName(command), 4), true);
	Parameter2 par = command.getParameters().get(0);
	par.setValue(zone);
	par.setName("Zone");
	par = command.getParameters().get(1);
	par.setValue(element);
	par.setName("Element");
	par = command.getParameters().get(2);
	par.setValue(Integer.toString(elementIndex));
	par.setName("Index");
	par = command.getParameters().get(3);
	par.setValue(Integer.toString(clickCount));
	par.setName("Click Count");

	return command;
    }

    public Command2 createWaitForElement(String zone, String element,
	    int elementIndex, int timeout) {
	Command2 command = new Command2();
	command.setDisplayName("WaitForElement(Zone, Element, Index, Timeout)");
	command.setName("WaitForElement(Zone, Element, Index, Timeout)");
	command.setMethod("waitForElement");
	command.setParameters(CommandRegistry.getInstance().createParameters(getCommandName(command), 4), true);
	Parameter2 par = command.getParameters().get(0);
	par.setValue(zone);
	par.setName("Zone");
	par = command.getParameters().get(1);
	par.setValue(element);
	par.setName("Element");
	par = command.getParameters().get(2);
	par.setValue(Integer.toString(elementIndex));
	par.setName("Index");
	par = command.getParameters().get(3);
	// The timeout is stored as the integer passed in; this method does not apply any unit
	// conversion.
	par.setValue(Integer.toString(timeout));
	par.setName("Timeout");

	return command;

    }

    /**
     * Three parameters, with no click count or timeout: zone, element and index.
     */
    public Command2 createVerifyElementFound(String zone, String element,
	    int elementIndex) {

	Command2 command = new Command2();
	command.setDisplayName("VerifyElementFound(Zone, Element, Index)");
	command.setName("VerifyElementFound(Zone, Element, Index)");
	command.setMethod("verifyElementFound");
	command.setParameters(CommandRegistry.getInstance().createParameters(getCommandName(command), 3), true);
	Parameter2 par = command.getParameters().get(0);
	par.setValue(zone);
	par.setName("Zone");
	par = command.getParameters().get(1);
	par.setValue(element);
	par.setName("Element");
	par = command.getParameters().get(2);
	par.setValue(Integer.toString(elementIndex));
	par.setName("Index");

	return command;
    }

    /**
     * Uses two locators instead of a zone/element pair; the click flag is stored as "true" or
     * "false".
     */
    public Command2 createElementListSelect(String listLocator,
	    String elementLocator, int index, boolean click) {
	Command2 command = new Command2();
	command.setDisplayName("ElementListSelect(ListLocator, ElementLocator, Index, Click)");
	command.setName("ElementListSelect(ListLocator, ElementLocator, Index, Click)");
	command.setMethod("elementListSelect");
	command.setParameters(CommandRegistry.getInstance().createParameters(getCommandName(command), 4), true);
	Parameter2 par = command.getParameters().get(0);
	par.setValue(listLocator);
	par.setName("ListLocator");
	par = command.getParameters().get(1);
	par.setValue(elementLocator);
	par.setName("ElementLocator");
	par = command.getParameters().get(2);
	par.setValue(Integer.toString(index));
	par.setName("Index");
	par = command.getParameters().get(3);
	par.setValue(Boolean.toString(click));
	par.setName("Click");
	return command;
    }

    public Command2 createDrag(String zone, String element, int elementIndex,
	    int x, int y) {

	Command2 command = new Command2();
	command.setDisplayName("Drag(Zone, Element, Index, XOffset, YOffset)");
	command.setName("Drag(Zone, Element, Index, XOffset, YOffset)");
	command.setMethod("drag");
	// The x and y arguments are stored as XOffset and YOffset at indexes 3 and 4.
	command.setParameters(CommandRegistry.getInstance().createParameters(getCommandName(command), 5), true);
	Parameter2 par = command.getParameters().get(0);
	par.setValue(zone);
	par.setName("Zone");
	par = command.getParameters().get(1);
	par.setValue(element);
	par.setName("Element");
	par = command.getParameters().get(2);
	par.setValue(Integer.toString(elementIndex));
	par.setName("Index");
	par = command.getParameters().get(3);
	par.setValue(Integer.toString(x));
	par.setName("XOffset");
	par = command.getParameters().get(4);
	par.setValue(Integer.toString(y));
	par.setName("YOffset");

	return command;
    }

    public Command2 createSwipeWhileNotFound(String direction, int offset,
	    long swipeTime, String zone, String elementToFind,
	    int elementToFindIndex, int delay, int rounds) {
	Command2 command = new Command2();
	command.setDisplayName("SwipeWhileNotFound(Direction, Offset, SwipeTime, Zone, ElementToFind, ElementToFindIndex, Delay, Rounds, Click)");
	command.setName("SwipeWhileNotFound(Direction, Offset, SwipeTime, Zone, ElementToFind, ElementToFindIndex, Delay, Rounds, Click)");
	// The method string starts with a capital letter, unlike most other builders; it is passed
	// through as is.
	command.setMethod("SwipeWhileNotFound");
	// Nine entries are requested for eight arguments, because the name also lists Click.
	command.setParameters(CommandRegistry.getInstance().createParameters(getCommandName(command), 9), true);
	Parameter2 par = command.getParameters().get(0);
	par.setValue(direction);
	par.setName("Direction");
	par = command.getParameters().get(1);
	par.setValue(Integer.toString(offset));
	par.setName("Offset");
	par = command.getParameters().get(2);
	// swipeTime is a long and is stored with Long.toString, so values beyond the int range are
	// kept.
	par.setValue(Long.toString(swipeTime));
	par.setName("SwipeTime");
	par = command.getParameters().get(3);
	par.setValue(zone);
	par.setName("Zone");
	par = command.getParameters().get(4);
	par.setValue(elementToFind);
	par.setName("ElementToFind");
	par = command.getParameters().get(5);
	par.setValue(Integer.toString(elementToFindIndex));
	par.setName("ElementToFindIndex");
	par = command.getParameters().get(6);
	par.setValue(Integer.toString(delay));
	par.setName("Delay");
	par = command.getParameters().get(7);
	par.setValue(Integer.toString(rounds));
	par.setName("Rounds");
	par = command.getParameters().get(8);
	// The Click entry is always "false"; no argument controls it.
	par.setValue(Boolean.toString(false));
	par.setName("Click");
	return command;

    }

    public Command2 createPinch(boolean inside, int x, int y, int radius) {

	Command2 command = new Command2();
	command.setDisplayName("Pinch(Inside, X, Y, Radius)");
	command.setName("Pinch(Inside, X, Y, Radius)");
	command.setMethod("pinch");
	command.setParameters(CommandRegistry.getInstance().createParameters(getCommandName(command), 4), true);
	Parameter2 par = command.getParameters().get(0);

	// The stored value is the negation of the argument under the label "In". For example,
	// inside=true stores "false" and inside=false stores "true".
	par.setValue(Boolean.toString(!inside));
	par.setName("In");
	par = command.getParameters().get(1);
	par.setValue(Integer.toString(x));
	par.setName("X");
	par = command.getParameters().get(2);
	par.setValue(Integer.toString(y));
	par.setName("Y");

	par = command.getParameters().get(3);
	par.setValue(Integer.toString(radius));
	par.setName("Radius");

	return command;
    }

    /**
     * A non-null command argument is reused and its names, method, command type and parameter list
     * are replaced, so the caller gets back the same object it passed in.
     */
    public Command2 createClickCoordinate(int x, int y, int clickCount,
	    String commandType, Command2 command) {
	if (command == null) {
	    command = new Command2();
	}
	command.setDisplayName("ClickCoordinate(X, Y, ClickCount)");
	command.setName("ClickCoordinate(X, Y, ClickCount)");
	command.setMethod("clickCoordinate");
	// The only builder in this class that sets a command type, and it stores the caller's string
	// as given.
	command.setCommandType(commandType);
	command.setParameters(CommandRegistry.getInstance().createParameters(getCommandName(command), 3), true);
	Parameter2 par = command.getParameters().get(0);
	par.setValue(Integer.toString(x));
	par.setName("X");
	par = command.getParameters().get(1);
	par.setValue(Integer.toString(y));
	par.setName("Y");
	par = command.getParameters().get(2);
	par.setValue(Integer.toString(clickCount));
	par.setName("Click Count");
	return command;
    }

    /**
     * Always passes true for instrument and forwards stopIfRunning, producing the three-parameter
     * Launch form.
     */
    public Command2 createLaunchDefault(String activity, boolean stopIfRunning) {

	return createLaunchStopIfRunning(activity, true, stopIfRunning);
    }

    /**
     * A separate registry name from createLaunch's "Launch(activity, instrument)", so the two
     * forms get parameter lists looked up under different keys.
     */
    public Command2 createLaunchStopIfRunning(String activity,
	    boolean instrument, boolean stopIfRunning) {
	Command2 command = new Command2();
	command.setDisplayName("Launch(activity, instrument, stopIfRunning)");
	command.setName("Launch(activity, instrument, stopIfRunning)");
	command.setMethod("launch");
	command.setParameters(CommandRegistry.getInstance().createParameters(getCommandName(command), 3), true);
	Parameter2 par = command.getParameters().get(0);
	par.setValue(activity);
	par.setName("Activity");
	par = command.getParameters().get(1);
	par.setValue(instrument ? "true" : "false");
	par.setName("Instrument");
	par = command.getParameters().get(2);
	par.setValue(stopIfRunning ? "true" : "false");
	// The third entry is labelled "Stop if run" and holds "true" or "false".
	par.setName("Stop if run");
	return command;
    }

    /**
     * Both points are dereferenced for their x and y fields, so a null point throws
     * NullPointerException before the command is returned.
     */
    public Command2 createDragCoordinates(Point startPoint, Point endPoint,
	    long time) {

	Command2 command = new Command2();
	command.setDisplayName("DragCoordinates(X1, Y1, X2, Y2, Time)");
	command.setName("DragCoordinates(X1, Y1, X2, Y2, Time)");
	command.setMethod("dragCoordinates");
	command.setParameters(CommandRegistry.getInstance().createParameters(getCommandName(command), 5), true);
	Parameter2 par = command.getParameters().get(0);
	// Point fields are ints, so the start point (10, 20) gives "10" and "20" for X1 and Y1.
	par.setValue(String.valueOf((startPoint.x)));
	par.setName("X1");
	par = command.getParameters().get(1);
	par.setValue(String.valueOf(startPoint.y));
	par.setName("Y1");
	par = command.getParameters().get(2);
	par.setValue(String.valueOf(endPoint.x));
	par.setName("X2");
	par = command.getParameters().get(3);
	par.setValue(String.valueOf(endPoint.y));
	par.setName("Y2");
	par = command.getParameters().get(4);
	// This label is lower-case, unlike the other labels.
	par.setValue(String.valueOf(time));
	par.setName("time");
	return command;

    }

    /**
     * Direction is stored as given; it is not checked against a set of values here.
     */
    public Command2 createSwipe(String direction, int offset, long time) {
	Command2 command = new Command2();
	command.setDisplayName("Swipe(Direction, Offset, Time)");
	command.setName("Swipe(Direction, Offset, Time)");
	command.setMethod("swipe");
	command.setParameters(CommandRegistry.getInstance().createParameters(getCommandName(command), 3), true);
	Parameter2 par = command.getParameters().get(0);
	par.setValue(direction);
	par.setName("Direction");
	par = command.getParameters().get(1);
	par.setValue(Integer.toString(offset));
	par.setName("Offset");
	par = command.getParameters().get(2);
	par.setValue(Long.toString(time));
	par.setName("Time");
	return command;
    }

    public Command2 createLongClick(String zone, String element,
	    int elementIndex, int clickCount) {

	Command2 command = new Command2();
	command.setDisplayName("LongClick(Zone, Element, Index, ClickCount, X, Y)");
	command.setName("LongClick(Zone, Element, Index, ClickCount, X, Y)");
	command.setMethod("longClick");
	// The registry key comes from command.getName() directly, not from getCommandName, so an
	// override of that hook does not change this lookup.
	command.setParameters(CommandRegistry.getInstance().createParameters(command.getName(), 6), true);
	Parameter2 par = command.getParameters().get(0);
	par.setValue(zone);
	par.setName("Zone");
	par = command.getParameters().get(1);
	par.setValue(element);
	par.setName("Element");
	par = command.getParameters().get(2);
	par.setValue(Integer.toString(elementIndex));
	par.setName("Index");


	// Six entries are requested but only indexes 0 to 3 are filled; the X and Y entries keep
	// whatever the registry put there.
	par = command.getParameters().get(3);
	par.setValue(Integer.toString(clickCount));
	par.setName("Click Count");

	return command;
    }

    public Command2 createSleep(int time) {

	Command2 command = new Command2();
	command.setDisplayName("Sleep(time)");
	command.setName("Sleep(time)");
	// The method string is "Sleep" with a capital letter.
	command.setMethod("Sleep");
	command.setParameters(CommandRegistry.getInstance().createParameters(getCommandName(command), 1), true);
	Parameter2 par = command.getParameters().get(0);
	// The time is stored as a decimal string of the int passed in, for example 500 gives "500".
	par.setValue(Integer.toString(time));
	par.setName("Time");
	return command;

    }

    /**
     * The display name and registry name are both the bare word "LayoutTest", with no parameter
     * list in the name, unlike the other builders.
     */
    public Command2 createLayoutTest(String xml) {

	Command2 command = new Command2();
	command.setDisplayName("LayoutTest");
	command.setName("LayoutTest");
	command.setMethod("runLayoutTest");
	command.setParameters(CommandRegistry.getInstance().createParameters(getCommandName(command), 1), true);
	Parameter2 par = command.getParameters().get(0);
	// The XML text is stored as one string value, with no parsing or validation here.
	par.setValue(xml);
	par.setName("xml");
	return command;

    }

    public Command2 createSetContext(String context) {

	Command2 command = new Command2();
	command.setDisplayName("Set Context");

	// The registry key is "SetContext" without a space, while the display name has one.
	command.setName("SetContext");
	command.setMethod("setContext");
	command.setParameters(CommandRegistry.getInstance().createParameters(getCommandName(command), 1), true);
	Parameter2 par = command.getParameters().get(0);


	// The context string is stored unchanged under the lower-case label "context".
	par.setValue(context);
	par.setName("context");
	return command;



    }

}
