package com.torlelin.image.agent.qtpaddin;

import com.torlelin.device.ExtendedDeviceController;
import com.torlelin.device.dump.DumpNode;
import com.torlelin.image.AgentCommands;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.appiphone.IosAgentListener;
import com.torlelin.image.agent.qtpaddin.ObjectID.InitSource;
import com.torlelin.image.agent.qtpaddin.xmlgen.Type.VariantType;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Test object for iOS pickers; each command works on the element returned by getSearchElement.
 */
@Component
public class MPicker extends MObject {
	/**
	 * Property metadata for this type: all inherited entries plus "value" as a String.
	 */
	private static Map<String, PropertyMeta> propertiesMeta;
	
	static {
		Class<? extends AbstractTestableObject> supty = MPicker.class.getSuperclass().asSubclass(AbstractTestableObject.class);
		propertiesMeta = new HashMap<String, PropertyMeta>(
				AbstractTestableObject.getPropsMeta(supty));
		propertiesMeta.put("value", new PropertyMeta("value",VariantType.String, false));
		
	}
		
	public MPicker(
			Collection<Property> properties, 
			Collection<Property> extraPropeties, 
			String className, 
			ObjectID objectId, 
			InitSource source) {
		
		super(properties, extraPropeties, className, objectId, source);		
	}
	
	/**
	 * Pick a value or index in this picker. If the same value repeats, specify OrdinalIndexOfValue.
	 * The value parameter can also specify a zero-based index to pick, for instance '#2' will pick the 3'rd row.
	 * In case the picker has multiple columns (components), specify the ColumnIndex parameter.
	 */
	@FunctionMeta(
			description = "Pick a value or index in this picker. If the same value repeats, specify OrdinalIndexOfValue.\n"+
							"The value parameter can also specify a zero-based index to pick, for instance '#2' will pick the 3'rd row.\n"+
							"In case the picker has multiple columns (components), specify the ColumnIndex parameter.",
			returnType=VariantType.String
			)
	public Map<String, Object> pick(AgentCommands controller,
			@ArgMeta(name="ValueToPick", isMandatory=true) String valueToPick,
			@ArgMeta(name="ColumnIndex", isMandatory=false,defaultValue="0") Integer componentIndex,
			@ArgMeta(name="OrdinalIndexOfValue", isMandatory=false,defaultValue="0") Integer valueInstanceIndex) {
		
		// Every picker command begins with the same device check and throws before the element is
		// looked up.
		if (!(getDevice() instanceof IosAgentListener)) {
			throw new InternalException(null, "Pick is currently only supported for iOS UIPickers.", 
					InternalException.INTERNAL_ERROR);
		}
		DumpNode node = getSearchElement();
		// Only IosAgentListener devices pass the check above; this cast assumes those devices are
		// also ExtendedDeviceController.
		int compCount = ((ExtendedDeviceController)getDevice()).getChildCount(node);
		// Checked before rows are read, so an invalid column never reaches getPickerRows.
		if (componentIndex<0 || componentIndex>=compCount) {
			throw new InternalException(new ArrayIndexOutOfBoundsException(), "Component index: "+componentIndex+
					" is out of bound in picker: "+node, InternalException.USER_INPUT_ERROR);
		}
		
		String[] rows = ((ExtendedDeviceController)getDevice()).getPickerValues(node, componentIndex);
		int selectedIndex = -1;
		// A leading "#" means a zero-based row index, so "#2" selects the third row; a leading
		// "##" is an escape for a literal value that starts with "#".
		if (valueToPick.startsWith("#") && !valueToPick.startsWith("##")) { // Index
			// A non-numeric suffix such as "#abc" throws NumberFormatException here rather than
			// InternalException.
			selectedIndex = Integer.parseInt(valueToPick.substring(1));
			if (selectedIndex<0 || selectedIndex>=rows.length) {
				throw new InternalException(new ArrayIndexOutOfBoundsException(), "Index: "+selectedIndex+
						" is out of bound in picker: "+node+" component: "+componentIndex, InternalException.USER_INPUT_ERROR);
			}
		} else { // Value
			if (valueToPick.startsWith("##")) {
				// Strips one "#" so "##A" matches the row text "#A".
				valueToPick=valueToPick.substring(1);
			}
			boolean found = false;
			String value = null;
			for (int i = 0; i < rows.length; i++) {
				// selectedIndex starts at -1 and advances once per row, so on a match it equals i.
				selectedIndex++;
				value = rows[i];
				// Null rows are skipped; they never match and never consume an occurrence.
				if (value!=null && value.equals(valueToPick)) {
					// OrdinalIndexOfValue counts matches from zero: with rows "A,B,A" and ordinal
					// 1, the first "A" lowers the count to 0 and the second "A" at index 2 is
					// picked.
					if (valueInstanceIndex==0) {
						found = true;
						break;
					}
					valueInstanceIndex--;
				}
			}
			// Also reached when the ordinal is larger than the number of matches, or negative,
			// since a negative count never reaches zero.
			if (!found) {
				throw new InternalException(null, "Value: "+valueToPick+ " not found in picker: "+node +
						" component: "+componentIndex, InternalException.USER_INPUT_ERROR);
			}
		} 
		
		((ExtendedDeviceController)getDevice()).setTabIndex(node, componentIndex, selectedIndex);
				
		// Returns the value read back from the device after selecting, not the requested value.
		return QtpAddinControllerHelper.buildSimpleResponseMap("picked", 
				((ExtendedDeviceController)getDevice()).readElementValue(node, componentIndex));
	}
	
	/**
	 * Pick a date in the date picker.
	 * Should only be used with elements of UIDatePicker class.
	 * The date should have the format: dd.mm.yyyy
	 */
	@FunctionMeta(
			description = "Pick a date in the date picker.\n"+
						  "Should only be used with elements of UIDatePicker class.\n"+
						  "The date should have the format: dd.mm.yyyy",
			returnType=VariantType.String
			)
	public Map<String, Object> pickDate(AgentCommands controller,
			@ArgMeta(name="Date", isMandatory=true) String date) {
		
		if (!(getDevice() instanceof IosAgentListener)) {
			throw new InternalException(null, "PickDate is only supported for iOS UIDatePickers.", 
					InternalException.INTERNAL_ERROR);
		}
		DumpNode node = getSearchElement();		
		// The controller returns an error message instead of throwing; it is passed back under
		// "picked" unchanged.
		String errorMsg = ((ExtendedDeviceController)getDevice()).readElementProperty(node, date);
				
		return QtpAddinControllerHelper.buildSimpleResponseMap("picked", errorMsg);
	}
	
	/**
	 * Pick a time in the date picker.
	 * Should only be used with elements of UIDatePicker class.
	 * The time should have the format: hh.mm
	 */
	@FunctionMeta(
			description = "Pick a time in the date picker.\n"+
						  "Should only be used with elements of UIDatePicker class.\n"+
						  "The time should have the format: hh.mm",
			returnType=VariantType.String
			)
	public Map<String, Object> pickTime(AgentCommands controller,
			@ArgMeta(name="Time", isMandatory=true) String time) {
		
		if (!(getDevice() instanceof IosAgentListener)) {
			throw new InternalException(null, "PickTime is only supported for iOS UIDatePickers.", 
					InternalException.INTERNAL_ERROR);
		}
		DumpNode node = getSearchElement();		
		String errorMsg = ((ExtendedDeviceController)getDevice()).readElementText(node, time);
				
		return QtpAddinControllerHelper.buildSimpleResponseMap("picked", errorMsg);
	}	
	
	/**
	 * Pick a datetime in the date picker.
	 * Should only be used with elements of UIDatePicker class.
	 * The datetime should have the format: dd.mm.yyyy hh.mm
	 */
	@FunctionMeta(
			description = "Pick a datetime in the date picker.\n"+
						  "Should only be used with elements of UIDatePicker class.\n"+
						  "The datetime should have the format: dd.mm.yyyy hh.mm",
			returnType=VariantType.String
			)
	public Map<String, Object> pickDateTime(AgentCommands controller,
			@ArgMeta(name="DateTime", isMandatory=true) String datetime) {
		
		if (!(getDevice() instanceof IosAgentListener)) {
			throw new InternalException(null, "PickDate is only supported for iOS UIDatePickers.", 
					InternalException.INTERNAL_ERROR);
		}
		DumpNode node = getSearchElement();		
		String errorMsg = ((ExtendedDeviceController)getDevice()).readElementAttribute(node, datetime);
				
		return QtpAddinControllerHelper.buildSimpleResponseMap("picked", errorMsg);
	}	

	
	

	/**
	 * Get the number of columns (components) in this picker.
	 */
	@FunctionMeta(
			description = "Get the number of columns (components) in this picker.",
			returnType=VariantType.Integer
			)
	public Map<String, Object> GetColumnCount(AgentCommands controller) {
		if (!(getDevice() instanceof IosAgentListener)) {
			throw new InternalException(null, "GetColumnCount is currently only supported for iOS UIPickers.", 
					InternalException.INTERNAL_ERROR);
		}
		DumpNode node = getSearchElement();
				
		return QtpAddinControllerHelper.buildSimpleResponseMap("count", 
				((ExtendedDeviceController)getDevice()).getChildCount(node));
	}

	/**
	 * Get the number of rows in this picker.
	 * In case the picker has multiple columns (components), specify the ColumnIndex parameter.
	 */
	@FunctionMeta(
			description = "Get the number of rows in this picker."+
							"In case the picker has multiple columns (components), specify the ColumnIndex parameter.",
			returnType=VariantType.Integer
			)
	public Map<String, Object> GetRowCount(AgentCommands controller,
			@ArgMeta(name="ColumnIndex", isMandatory=false, defaultValue="0") Integer componentIndex) {
		if (!(getDevice() instanceof IosAgentListener)) {
			throw new InternalException(null, "GetRowCount is currently only supported for iOS UIPickers.", 
					InternalException.INTERNAL_ERROR);
		}
		DumpNode node = getSearchElement();
		// Unlike pick, the column index is not bounds-checked here; an invalid index goes straight
		// to the device controller.
		String[] rows = ((ExtendedDeviceController)getDevice()).getPickerValues(node, componentIndex);
		
		return QtpAddinControllerHelper.buildSimpleResponseMap("count", 
				rows.length);
	}
	
	/**
	 * Get a list of values in this picker. Returns a list seperated by ';'.
	 * In case the picker has multiple columns (components), specify the ColumnIndex parameter.
	 */
	@FunctionMeta(
			description = "Get a list of values in this picker. Returns a list seperated by ';'."+
							"In case the picker has multiple columns (components), specify the ColumnIndex parameter.",
			returnType=VariantType.String
			)
	public Map<String, Object> GetAllValues(AgentCommands controller,
			@ArgMeta(name="ColumnIndex", isMandatory=false, defaultValue="0") Integer componentIndex) {
		if (!(getDevice() instanceof IosAgentListener)) {
			throw new InternalException(null, "GetAllValues is currently only supported for iOS UIPickers.", 
					InternalException.INTERNAL_ERROR);
		}
		DumpNode node = getSearchElement();
		String[] rows = ((ExtendedDeviceController)getDevice()).getPickerValues(node, componentIndex);
		// An empty column yields an empty string, which cannot be told apart from a single empty
		// row.
		String allValues = "";
		for (int i = 0; i < rows.length; i++) {
			// Values are joined with ";" without escaping, so a row containing ";" cannot be split
			// back out unambiguously.
			allValues += (i==0 ? "" : ";") + rows[i];
		}
		return QtpAddinControllerHelper.buildSimpleResponseMap("values", allValues);
	}

	/**
	 * Get the selected values in this picker.
	 * In case the picker has multiple columns (components), specify the ColumnIndex parameter.
	 */
	@FunctionMeta(
			description = "Get the selected values in this picker."+
							"In case the picker has multiple columns (components), specify the ColumnIndex parameter.",
			returnType=VariantType.String
			)
	public Map<String, Object> GetSelectedValue(AgentCommands controller,
			@ArgMeta(name="ColumnIndex", isMandatory=false, defaultValue="0") Integer componentIndex) {
		if (!(getDevice() instanceof IosAgentListener)) {
			throw new InternalException(null, "GetSelectedValue is currently only supported for iOS UIPickers.", 
					InternalException.INTERNAL_ERROR);
		}
		DumpNode node = getSearchElement();
		
		return QtpAddinControllerHelper.buildSimpleResponseMap("value", 
				((ExtendedDeviceController)getDevice()).readElementValue(node, componentIndex));
	}

	/**
	 * Get the selected zero-based index in this picker.
	 * In case the picker has multiple columns (components), specify the ColumnIndex parameter.
	 */
	@FunctionMeta(
			description = "Get the selected zero-based index in this picker."+
							"In case the picker has multiple columns (components), specify the ColumnIndex parameter.",
			returnType=VariantType.Integer

			)
	public Map<String, Object> GetSelectedIndex(AgentCommands controller,
			@ArgMeta(name="ColumnIndex", isMandatory=false, defaultValue="0") Integer componentIndex) {
		if (!(getDevice() instanceof IosAgentListener)) {
			throw new InternalException(null, "GetSelectedIndex is currently only supported for iOS UIPickers.", 
					InternalException.INTERNAL_ERROR);
		}
		DumpNode node = getSearchElement();
		return QtpAddinControllerHelper.buildSimpleResponseMap("index", 
				((ExtendedDeviceController)getDevice()).getElementIndex(node, componentIndex.intValue()));
	}

}
