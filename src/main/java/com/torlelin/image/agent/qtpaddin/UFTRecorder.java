/*
 * Turns device actions into recorded test steps and sends them to a local Thrift recording server.
 * Each step is sent as an object ID hierarchy (the target first, then its ancestors), a
 * description, a step name and Arg parameters, and record opens a new connection for every step.
 * doBeforeAction chooses the step from the action type: pinches and clicks find the element under
 * the touch point, typed text goes to the last clicked text object, and swipes and hardware
 * buttons become device steps. Two fields carry state between calls: the device last recorded
 * against and the text object that clicks last focused.
 */
package com.torlelin.image.agent.qtpaddin;

import com.torlelin.device.Device;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.qtpaddin.record.Arg;
import com.torlelin.image.agent.qtpaddin.record.Recorder;
import com.torlelin.image.agent.qtpaddin.web.MWebProxy;
import com.torlelin.image.deviceactions.ActionListener2;
import com.torlelin.image.deviceactions.actions.ActionTarget;
import com.torlelin.image.deviceactions.actions.ButtonClickAction;
import com.torlelin.image.deviceactions.actions.DeviceAction;
import com.torlelin.image.deviceactions.actions.DeviceActionType;
import com.torlelin.image.deviceactions.actions.InputAction;
import com.torlelin.image.deviceactions.actions.MouseClickAction;
import com.torlelin.image.deviceactions.actions.SendTextAction;
import com.torlelin.image.deviceactions.actions.SwipeAction;
import com.torlelin.imagestudio.app.AppPackage;

import java.awt.Point;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;

public class UFTRecorder implements ActionListener2 {
	
	/**
	 * Compared by reference, so a different Device instance for the same hardware counts as a new
	 * device.
	 */
	private Device activeRecordedDevice = null;
	/**
	 * Set only by clicks on a text field or a web edit, and cleared by other clicks, swipes and
	 * button presses; SendText reads it.
	 */
	private MObject recordedFocusedTextObject = null;
	/**
	 * The value -1 means no server, and record then throws.
	 */
	private int recordingServerPort = -1;
	
	public UFTRecorder(int port) {
		this.recordingServerPort = port;
	}

	/**
	 * The first step for a newly seen device sends its full name and serial and remembers the
	 * device; later steps on that device send an empty name and serial. A "focus" step on the
	 * device already active is skipped and returns false.
	 */
	public boolean recordDeviceStep(Device device, String stepName, List<Arg> parameters) {
		MDevice mdevice;
		if(device == activeRecordedDevice) {
			if("focus".equalsIgnoreCase(stepName)) {
				return false;
			}
			mdevice = MDevice.forNameAndSerial("", "");
		} else {
			this.activeRecordedDevice = device;
			mdevice = MDevice.forNameAndSerial(this.activeRecordedDevice.getFullName(), this.activeRecordedDevice.getDeviceInfo().getSerialNumber());
		}
		List<String> hierarchy = new LinkedList<>();
		hierarchy.add(mdevice.getObjectID().stringify());
		return this.record(hierarchy, mdevice.buildDescription(), stepName, parameters);
	}
	
	public boolean recordAppStep(AppPackage pack, String stepName, List<Arg> parameters) {
		List<String> hierarchy = new LinkedList<>();
		// An application package with no file is described with an empty path.
		MApplication mpack = MApplication.forNameAndPath(pack.toString(), pack.getFile() == null ? "" : pack.getFile().getAbsolutePath());
		hierarchy.add(mpack.getObjectID().stringify());
		return this.record(hierarchy, mpack.buildDescription(), stepName, parameters);
	}
	
	/**
	 * Null parameters become an empty list. The transport is closed by try-with-resources after
	 * each call, and any TException is printed and turned into false.
	 */
	public boolean record(List<String> fullHierarchy, String description, String stepName, List<Arg> parameters) {
		if(this.recordingServerPort == -1) {
			throw new InternalException(null, "No active recording server", InternalException.INTERNAL_ERROR);
		}
		if(parameters == null) {
			parameters = Collections.emptyList();
		}
		try {
			try(TTransport transport = new TSocket("localhost", this.recordingServerPort)) {
				transport.open();
				TProtocol protocol = new TBinaryProtocol(transport);
				Recorder.Client client = new Recorder.Client(protocol);
				return client.record(fullHierarchy, description, stepName, parameters);
			}
		} catch (TException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Queued actions are not recorded; recording happens only in doBeforeAction.
	 */
	@Override	
	public void actionQueued(DeviceAction action) {
		
	}

	@Override
	public void doBeforeAction(DeviceAction action) {
		try {
			// When the action targets a different device than the last recorded one, a Focus step
			// is requested first; failures are only printed so the action itself is still
			// recorded.
			if(action.resolveDevice() != this.activeRecordedDevice) {
				QtpAddinController.recordDeviceStep(action.resolveDevice(), "Focus", null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
		boolean requiredParams = false;
		try {
			switch (action.getType()) {
			// PinchIn falls through into PinchOut, so the first Pinch parameter is true for
			// PinchIn and false for PinchOut; the second is always 20.
			case PinchIn:
				requiredParams = true;
			case PinchOut:
				ActionTarget actionTarget = (ActionTarget) action;
				// The element ID string is read from the map entry under the empty key.
				String elementId = (String) QtpAddinController.getInstance().ISpyable_GetElementFromPoint(action.resolveDevice(), 
						actionTarget.getPoint()).get("");
				ObjectID objectId = ObjectID.parse(elementId);
				AbstractTestableObject element = QtpAddinController.getInstance().getStoredTestable(objectId);
				String description = element.buildDescription();
				List<String> hierarchy = new LinkedList<>();
				hierarchy.add(elementId);
				AbstractTestableObject parent = element;
				// Walks up the parents until null, so the list runs from the element to its
				// topmost ancestor.
				while((parent = (AbstractTestableObject) parent.getParent()) != null) {
					hierarchy.add(parent.getObjectID().stringify());
				}
				List<Arg> parameters = new LinkedList<>();
				parameters.add(Arg.b(requiredParams));
				parameters.add(Arg.i(20));
				record(hierarchy, description, "Pinch", parameters);
				break;
			
			case MouseClick:
			case MouseMultiClick:
			case LongMouseClick:
				MouseClickAction click = (MouseClickAction)action;
				hierarchy = new LinkedList<>();
				elementId = (String) QtpAddinController.getInstance().ISpyable_GetElementFromPoint(action.resolveDevice(), 
						click.getPoint()).get("");
				objectId = ObjectID.parse(elementId);
				element = QtpAddinController.getInstance().getStoredTestable(objectId);
				// Only a text field or a web proxy whose micclass is "mwebedit" (any case) is kept
				// as the target for later typed text.
				if(element instanceof MTextField) {
					this.recordedFocusedTextObject = (MTextField) element;
				} else if(element instanceof MWebProxy && ((MWebProxy)element).micclass.equalsIgnoreCase("mwebedit")) {
					this.recordedFocusedTextObject = (MWebProxy) element;
				} else {
					this.recordedFocusedTextObject = null;
				}
				description = element.buildDescription();
				hierarchy.add(elementId);
				parent = element;
				while((parent = (AbstractTestableObject) parent.getParent()) != null) {
					hierarchy.add(parent.getObjectID().stringify());
				}
				parameters = new LinkedList<>();
				// each click consists of a press and a release
				int clicks = click.getAtomicActions().size() / 2;
				// For example, a double click with four atomic actions gives clicks = 2, so
				// parameters are [2] and are sent; a long single click gives [1, 1500]; a plain
				// single click sends null.
				if(clicks > 1) {
					parameters.add(Arg.i(clicks));
					requiredParams = true;
				}
				else {					
					parameters.add(Arg.i(1));
				}
				if(action.getType() == DeviceActionType.LongMouseClick) {
					parameters.add(Arg.i(1500));
					requiredParams = true;
				}
				record(hierarchy, description, "Click", requiredParams ? parameters : null);
				break;
			case SendText:
				hierarchy = new LinkedList<>();
				parameters = new LinkedList<>();
				
				String s = ((SendTextAction)action).getText();
				parameters.add(Arg.s(s));
				// With no focused text object, the text is recorded as a SendText step on the
				// device instead.
				if(this.recordedFocusedTextObject != null) {
					description = this.recordedFocusedTextObject.buildDescription();
					hierarchy.add(this.recordedFocusedTextObject.getObjectID().stringify());
					parent = this.recordedFocusedTextObject;
					while((parent = (AbstractTestableObject) parent.getParent()) != null) {
						hierarchy.add(parent.getObjectID().stringify());
					}
					if(this.recordedFocusedTextObject instanceof MTextField) {
						record(hierarchy, description, "SetText", parameters);
					} else if(this.recordedFocusedTextObject instanceof MWebProxy && ((MWebProxy)this.recordedFocusedTextObject).micclass.equalsIgnoreCase("mwebedit")) {
						record(hierarchy, description, "Set", parameters);
					}
				} else {
					recordDeviceStep(action.resolveDevice(), "SendText", parameters);
				}
				break;
			
			case MouseSwipe:
			case LongMouseSwipe:
				this.recordedFocusedTextObject = null;
				SwipeAction swipe = (SwipeAction)action;
				parameters = new LinkedList<>();
				List<InputAction> l = swipe.getAtomicActions();
				// Endpoints come from the first and last atomic actions, but the duration uses the
				// first and second; for example, times 1000 and 1350 give 350. Parameters are
				// duration, from x, from y, to x, to y.
				Point from = ((ActionTarget) l.get(0)).getPoint();
				Point to = ((ActionTarget) l.get(l.size() - 1)).getPoint();
				long start = ((InputAction)l.get(0)).getEvent().getWhen();
				long finish = ((InputAction)l.get(1)).getEvent().getWhen();
			    parameters.add(Arg.i((int)(finish - start)));
			    parameters.add(Arg.i(from.x));
			    parameters.add(Arg.i(from.y));
			    parameters.add(Arg.i(to.x));
			    parameters.add(Arg.i(to.y));
			    recordDeviceStep(action.resolveDevice(), "Drag", parameters);
				break;
			case ButtonClick:
			case ButtonMultiClick:
			case LongButtonClick:
				this.recordedFocusedTextObject = null;
				parameters = new LinkedList<>();
				String agentType = null; 
				// Only these five buttons are recorded; any other agent returns without recording
				// anything.
				switch(((ButtonClickAction) action).getAgent()) {
				case Back:
					agentType = "Back";
					break;
				case Home:
					agentType = "Home";
					break;
				case Menu:
					agentType = "Menu";
					break;
				case Power:
					agentType = "Power";
					break;
				case Unlock:
					agentType = "Unlock";
					break;
				default:
					//do nothing
					return;
				}
				recordDeviceStep(action.resolveDevice(), agentType, parameters);
				break;
			default:
				break;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Nothing is recorded after an action runs.
	 */
	@Override
	public void doAfterAction(DeviceAction action) {
	}

}
