/*
 * Builds an element record from the dump node selected in the current scene, crops that node's
 * area out of the screenshot, and lets the user either add the record or merge it into an existing
 * element. importElement picks one fill method, either the web one for web nodes or the one for
 * the scene's platform. That method copies the dump properties into the record, sets a default
 * locator kind, and returns a value used to name the element. An xpath is then computed when the
 * platform's locator is not already xpath. The crop is clipped to the screenshot and may shrink to
 * a detected region before the import dialog decides what happens to the record.
 */
package com.torlelin.image;

import com.torlelin.device.DeviceType;
import com.torlelin.device.dump.DumpNode;
import com.torlelin.device.dump.DumpProperty;
import com.torlelin.image.util.IdGenerator;
import com.torlelin.imagestudio.RegionDetector;
import com.torlelin.imagestudio.model.ImageProject;
import com.torlelin.imagestudio.model.ObjectsTableModel;
import com.torlelin.imagestudio.model.ProjectManager;
import com.torlelin.imagestudio.model.ZoneManager;
import com.torlelin.recorder.GestureConfig;
import com.torlelin.recorder.LocatorBuilder;
import com.torlelin.recorder.locator.ElementLocator;
import com.torlelin.utils.Resources;
import imagestudio.ImageStudioApp;
import imagestudio.ImportDialog;
import imagestudio.panels.PropertiesDialog;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.List;

import org.apache.log4j.Logger;

public class ElementImporter {
	final private static Logger _log = Logger.getLogger(ElementImporter.class);
	/**
	 * Supplies the selected dump node, the platform, the screenshot and its path; this class reads
	 * it but never replaces it.
	 */
	private ImageContext context;
	
	public ElementImporter(ImageContext context) {
		this.context = context;
	}

	/**
	 * Returns at once when no node is selected. Everything after the dialogs closes depends on the
	 * user's choice: cancel stores nothing, edit adds a new record, and the remaining choice
	 * merges into an existing one.
	 */
	public void importElement() {
		DumpNode dumpObject = context.getOriginator().getSelected();
		if (dumpObject == null) {
			return;
		}
		ElementRecord rec = new ElementRecord();
		
		// Stays null for an unrecognised platform or when a fill method finds no usable value, in
		// which case no name is assigned further down.
		String locatorValue = null;
		
		if (dumpObject.isWeb()) {
			locatorValue = fillWebProperties(dumpObject, rec);
		} else {
			// An unrecognised platform is only logged, leaving the record without any platform
			// properties.
			switch (context.getPlatform()) {
			case IPHONE:
				locatorValue = fillIPhoneProperties(dumpObject, rec);
				break;
			case WINDOWS_PHONE:
				locatorValue = fillWindowsPhoneProperties(dumpObject, rec);
				break;
			case BB:
				locatorValue = fillBlackBerryProperties(dumpObject, rec);
				break;
			case ANDROID:
				locatorValue = fillAndroidProperties(dumpObject, rec);
				break;
			default:
				_log.error("Unkonwn Originator " + context.getPlatform().name());
				break;
			}
			
			DeviceType platform = context.getPlatform().getDeviceType();
			// A null locator kind counts as not xpath, because equalsIgnoreCase(null) is false, so
			// an xpath is still computed in that case.
			if (platform!=null && !"xpath".equalsIgnoreCase(rec.getLocatorBy(platform))) {
				try {
					// compute an xpath for the element when the platform does not already locate it by xpath
					ElementLocator locator = ElementLocator.fromElement(context.getOriginator().getRoot(), dumpObject);
					String xpath = (locator==null) ? null : locator.getXpath();
					if (xpath != null) {
						rec.setLocatorBy("xpath", platform);
						rec.setLocatorValue(xpath, platform);
					}
				} catch (Exception e) {
					// Failures here are only logged, and the record keeps the locator that the
					// fill method chose.
					_log.error("There was an error while trying to find an xpath of the extracted element", e);
				}
			}
		}


		FileImageItem file = new FileImageItem();
		// Clamps the top-left corner to the screenshot. For example, x=-10 with width 50 on a
		// 40-wide image gives x1=0 and x2=40, so w=40.
		int x1 = dumpObject.getScreenBounds().x;
		int y1 = dumpObject.getScreenBounds().y;
		if (x1 < 0) {
			x1 = 0;
		}
		if (y1 < 0) {
			y1 = 0;
		}
		// Uses the unclamped x and y, so the part cut off by clamping shortens the width. For
		// example, x=30 with width 20 on a 40-wide image gives x2=40 and w=10.
		int x2 = dumpObject.getScreenBounds().x + dumpObject.getScreenBounds().width;
		int y2 = dumpObject.getScreenBounds().y + dumpObject.getScreenBounds().height;

		if (x2 > context.getImage().getWidth()) {
			x2 = context.getImage().getWidth();
		}
		if (y2 > context.getImage().getHeight()) {
			y2 = context.getImage().getHeight();
		}

		// w or h is zero or negative when the node lies wholly outside the screenshot; such a
		// rectangle fails the intersects test below.
		int w = x2 - x1;
		int h = y2 - y1;
		Rectangle bounds = new Rectangle(x1, y1, w, h); 
		
		// narrow the bounds to the detected region when it is smaller but not tiny
		GestureConfig config = GestureConfig.forDevice(com.torlelin.imagestudio.model.DeviceType.ANDROID, -1, -1);
		RegionDetector detector = new RegionDetector(context.getImage(), new Rectangle(x1, y1, w, h), config.getTapTimeout(), config.getMinTapDistance(), config.getMaxTapDistance(), config.getTapRadius());
		if (detector.detect(true)) {
			Rectangle customRect = detector.getRegion();
			// The detected region is adopted only if its area is strictly below the clipped area
			// and above 25 pixels. With 40x10 bounds (area 400), a 6x5 region (30) is adopted,
			// while a 5x5 region (25) is not.
			if (customRect.width*customRect.height < bounds.width*bounds.height &&
				customRect.width*customRect.height > 25) {
				bounds = customRect;
			}
		}
		BufferedImage originalImage = context.getImage();
		Rectangle imageRect = new Rectangle(originalImage.getWidth(), originalImage.getHeight());
		
		// Without an intersection, the record is marked as having no image, and the file keeps no
		// image, which matters to the merge path.
		if (bounds.intersects(imageRect)) {
			// The crop is taken from the result of cloneImage, not from the scene image itself.
			file.setImage(ImageUtils.cloneImage(context.getImage()).getSubimage(bounds.x, bounds.y, bounds.width, bounds.height));
			file.setId(IdGenerator.next());
			file.setOriginatorName(context.getImagePath());
			// Records the source platform, the full screenshot size and, below, the crop's offset
			// within it.
			file.setOriginator(context.getPlatform(), context.getImage().getWidth(), context.getImage().getHeight());
			file.setOriginatorX(bounds.x);
			file.setOriginatorY(bounds.y);
			rec.setImageItem(file);
		} else {
			rec.setImageAvailable(false);
		}
		
		if (locatorValue!=null) {
			// Derives a name from the fill method's returned value that is unique within the
			// currently selected project.
			rec.assignName(LocatorBuilder.createUniqueName(ProjectManager.getInstance().getSelection(), locatorValue), true, true);
		}

		ImportDialog diag = new ImportDialog(ImageStudioApp.getInstance().getMainFrame(), true, false, null);

		diag.setLocationRelativeTo(ImageStudioApp.getInstance().getMainFrame());
		diag.setTitle(Resources.getString("scenesPanel.ImportDialog.title"));
		// The user's choice is read back from the dialog once setVisible returns.
		diag.setVisible(true);

		// if the user press the cancel button we will not import the element
		if (diag.isCanceled()) {
			return;
		}

		// if user select set properties - we will show the properties panel
		// and let him edit the object's properties
		else if (diag.isEditPropertiesSelected()) {
			// The new record goes to the project chosen in the dialog, which may differ from the
			// current selection.
			ImageProject proj = diag.getSelectedProject();
			PropertiesDialog prop = new PropertiesDialog(ImageStudioApp.getInstance().getMainFrame(), rec, proj);
			prop.setTitle(Resources.getString("scenesPanel.PropertiesDialog.title"));
			prop.setLocationRelativeTo(ImageStudioApp.getInstance().getMainFrame());
			prop.setVisible(true);
			if (prop.isCanceled()) {
				// if user pressed cancel - we do nothing
				return;
			} else {
				System.out.println("Dialog object was update");
				// Copies the edits made in the properties dialog into rec before it is added and
				// the objects table is refreshed.
				prop.updateElement(rec);
				ZoneManager.getInstance().addElement(proj, rec);
				ObjectsTableModel.getInstance().fireTableDataChanged();
				return;
			}
		}
		// if user select to merge to update the object
		else if (!diag.isCanceled()) {
			List<ElementRecord> existings = diag.getSelectedElements();
			// With no existing element selected, nothing is updated and the new record is dropped.
			if (existings.size() > 0) {
				// Only the first selected element is updated; any other selections are ignored.
				ElementRecord updateRec = existings.get(0);
				
				// With no crop, or if the existing element's search items already match the new crop
				// at index 0, the old image is kept and the file is not saved.
				boolean identical = true;
				if (file.getImage() != null) {
					// Searches the whole new crop for the existing element's items; a match at
					// index 0 under the existing name counts as identical.
					ImageSearchArea sp = new ImageSearchArea(file.getImage(), new Rectangle(0,0,file.getImage().getWidth(), file.getImage().getHeight()));
					Domain.runSearch(updateRec.getElements(), sp, new Point(0,0), null, true, false);
					identical = sp.getMatchAt(updateRec.getName(), 0) != null; 
				}
				
				if (!identical) {
					updateRec.setImageItem(file);				
					// The crop file is saved only when it replaces the old image.
					file.save();
				}
				// Only the web properties of a web node, or else the current platform's properties, are
				// copied over; any platform other than Android, Windows Phone or BlackBerry is treated as iPhone.
				if (dumpObject.isWeb()) {
					// Web properties are refilled straight from the dump node rather than copied
					// from rec.
					fillWebProperties(dumpObject, updateRec);
				} else if(context.getPlatform() == com.torlelin.imagestudio.model.DeviceType.ANDROID) {
					updateRec.setAndroid(rec.isAndroid());
					updateRec.setAndroidClass(rec.getAndroidClass());
					updateRec.setAndroidId(rec.getAndroidId());
					updateRec.setAndroidLocatorBy(rec.getAndroidLocatorBy());
					updateRec.setAndroidText(rec.getAndroidText()); 
					updateRec.setAndroidLocatorValue(rec.getAndroidLocatorValue());
					
				} else if (context.getPlatform() == com.torlelin.imagestudio.model.DeviceType.WINDOWS_PHONE) {
					updateRec.setWindowsPhone(rec.isWindowsPhone());
					updateRec.setWindowsPhoneClass(rec.getWindowsPhoneClass());
					updateRec.setWindowsPhoneContent(rec.getWindowsPhoneContent());
					updateRec.setWindowsPhoneName(rec.getWindowsPhoneName());
					updateRec.setWindowsPhoneText(rec.getWindowsPhoneText());
					// The locator kind comes through the generic getLocatorBy for the device type,
					// while the other Windows Phone fields come from their own getters.
					updateRec.setWindowsPhoneLocatorBy(rec.getLocatorBy(context.getPlatform().getDeviceType()));
					updateRec.setWindowsPhoneLocatorValue(rec.getWindowsPhoneLocatorValue());
					
					
				}
				else if (context.getPlatform() == com.torlelin.imagestudio.model.DeviceType.BB) {
					// BlackBerry fields are refilled from the dump node, and then the locator kind
					// and value from rec overwrite whatever that fill set.
					fillBlackBerryProperties(dumpObject, updateRec);
					updateRec.setLocatorBy(rec.getLocatorBy(context.getPlatform().getDeviceType()), context.getPlatform().getDeviceType());
					updateRec.setLocatorValue(rec.getPropertyValue(context.getPlatform().getDeviceType()), context.getPlatform().getDeviceType());
				}
				else {
					// Reached for iPhone and also for any platform not matched above, and it
					// always sets the iPhone flag.
					updateRec.setIPhone(true);
					updateRec.setIPhoneAccessibilityLabel(rec.getIPhoneAccessibilityLabel());
					updateRec.setIPhoneAccessibilityIdentifier(rec.getIPhoneAccessibilityIdentifier());
					updateRec.setIPhoneClass(rec.getIPhoneClass());
					updateRec.setIPhonePlaceholder(rec.getIPhonePlaceholder());
					updateRec.setIPhoneValue(rec.getIPhoneValue());
					updateRec.setIPhoneText(rec.getIPhoneText());
					updateRec.setIPhoneLocatorValue(rec.getIPhoneLocatorValue());
					updateRec.setIPhoneLocatorBy(rec.getIPhoneLocatorBy());
				}
				
				// Marks the currently selected project as changed, not the project picked in the
				// dialog, and pushes it back so the table redraws.
				ImageProject proj = ProjectManager.getInstance().getSelection();
				proj.setChanged(true);
				ProjectManager.getInstance().updateSelection(proj);
				ObjectsTableModel.getInstance().fireTableDataChanged();
			}	
		}
	
	}

	/**
	 * The first property, in map iteration order, of type text, id or name sets the web locator
	 * kind and value and marks the record as web. Its trimmed value is returned. When no property
	 * has one of those types, the method returns null and the web flag is left unset.
	 */
	public String fillWebProperties(DumpNode dumpObj, ElementRecord rec) {
		String firstPropertyName = null;
		for (DumpProperty prop : dumpObj.getProperties().values()) {
			if ("text".equals(prop.getType())) {
				rec.setWebLocatorBy("text");
			} else if ("id".equals(prop.getType())) {
				rec.setWebLocatorBy("id");
			} else if ("name".equals(prop.getType())) {
				rec.setWebLocatorBy("name");
			} else {
				continue;
			}
			
			if (firstPropertyName == null) {
				firstPropertyName = prop.getValue().trim();
			}
			
			// The stored locator value is untrimmed, while the returned name is trimmed.
			rec.setWebLocatorValue(prop.getValue());
			rec.setWeb(true);
			break;
		}
		
		// Copies every property, of any type, as a web property, trimming only text values.
		for (DumpProperty prop : dumpObj.getProperties().values()) {
			if ("text".equals(prop.getType())) {
				rec.setWebProperty(prop.getType(), prop.getValue().trim());
			} else {
				rec.setWebProperty(prop.getType(), prop.getValue());
			}
		}
		
		return firstPropertyName;
	}
	
	/**
	 * A later property of the same type overwrites an earlier one. The returned value is that of
	 * the first property in iteration order, even one of an unrecognised type.
	 */
	public String fillIPhoneProperties(DumpNode dumpObj, ElementRecord rec) {
		String firstProperty = null;
		
		boolean locatedText = false;
		boolean locatedClass = false;
		boolean locatedLabel = false;
		boolean locatedId = false;
		boolean locatedPlaceHolder = false;

		for (DumpProperty dumpProperty : dumpObj.getProperties().values()) {
			if ("text".equals(dumpProperty.getType())) {
				rec.setIPhoneText(dumpProperty.getValue());
				locatedText = true;
			} else if ("class".equals(dumpProperty.getType())) {
				rec.setIPhoneClass(dumpProperty.getValue());
				locatedClass = true;
			} else if ("accessibilityLabel".equals(dumpProperty.getType())) {
				rec.setIPhoneAccessibilityLabel(dumpProperty.getValue());
				locatedLabel = true;
			} else if ("accessibilityIdentifier".equals(dumpProperty.getType())) {
				rec.setIPhoneAccessibilityIdentifier(dumpProperty.getValue());
				locatedId = true;
			} else if ("placeholder".equals(dumpProperty.getType())) {
				rec.setIPhonePlaceholder(dumpProperty.getValue());
				locatedPlaceHolder = true;
			}
			if (firstProperty == null) {
				firstProperty = dumpProperty.getValue();
			}
		}
		
		// set the default locator type
		
		if (locatedPlaceHolder) {
			rec.setIPhoneLocatorBy("placeholder");
		} else if (locatedText) {
			rec.setIPhoneLocatorBy("text");
		} else if (locatedLabel) {
			rec.setIPhoneLocatorBy("accessibilityLabel");
		} else if (locatedId) {
			rec.setIPhoneLocatorBy("accessibilityIdentifier");
		} else if (locatedClass) {
			rec.setIPhoneLocatorBy("class");
		} else {
			// With none of the five types present, class is still chosen, although no class value
			// was stored.
			_log.error("Assuming by default that the property is 'class'");
			rec.setIPhoneLocatorBy("class");
		}
		rec.setIPhone(true); 

		return firstProperty;
	}

	/**
	 * Both text and label values go into the text field, so whichever comes later in iteration
	 * wins. The returned value is that of the first property of any type.
	 */
	public String fillBlackBerryProperties(DumpNode dumpObj, ElementRecord rec) {
		String firstProperty = null;
		
		boolean locatedText = false;
		
		for (DumpProperty dumpProperty : dumpObj.getProperties().values()) {
			
			if ("text".equals(dumpProperty.getType()) || "label".equals(dumpProperty.getType())) {
				rec.setBlackBerryText(dumpProperty.getValue());
				locatedText = true;
			} else if ("class".equals(dumpProperty.getType())) {
				rec.setBlackBerryClass(dumpProperty.getValue());

			}
			if (firstProperty == null) {
				firstProperty = dumpProperty.getValue();
			}
		}
		
		// set the default locator type
		
		if (locatedText) {
			rec.setBlackBerryLocatorBy("text");
		} else {
			rec.setBlackBerryLocatorBy("class");
		}
		rec.setBlackBerry(true);
		
		return firstProperty;
	}

	/**
	 * A later property of the same type overwrites an earlier one. The returned value is that of
	 * the first property of any type.
	 */
	public String fillWindowsPhoneProperties(DumpNode dumpObj, ElementRecord rec) {
		String firstProperty = null;
		
		boolean locatedClass = false;
		boolean locatedName = false;
		boolean locatedText = false;
		boolean locatedContent = false;
		
		for (DumpProperty dumpProperty : dumpObj.getProperties().values()) {

			if ("text".equals(dumpProperty.getType())) {
				rec.setWindowsPhoneText(dumpProperty.getValue());
				locatedText = true;
			} else if ("content".equals(dumpProperty.getType())) {
				rec.setWindowsPhoneContent(dumpProperty.getValue());
				locatedContent = true;
			} else if ("name".equals(dumpProperty.getType())) {
				rec.setWindowsPhoneName(dumpProperty.getValue());
				locatedName = true;
			} else if ("class".equals(dumpProperty.getType())) {
				rec.setWindowsPhoneClass(dumpProperty.getValue());
				locatedClass = true;
			} 
			if (firstProperty == null) {
				firstProperty = dumpProperty.getValue();
			}
		}
		
		// set the default locator type
		
		if (locatedName) {
			rec.setWindowsPhoneLocatorBy("name");
		} else if (locatedText) {
			rec.setWindowsPhoneLocatorBy("text");
		} else if (locatedContent) {
			rec.setWindowsPhoneLocatorBy("content");
		} else if (locatedClass) {
			rec.setWindowsPhoneLocatorBy("class");
		} else {
			rec.setWindowsPhoneLocatorBy("class");
		}
		rec.setWindowsPhone(true);
		
		return firstProperty;
	}

	/**
	 * Reads id, text and class by name rather than looping over the properties, and treats an id
	 * of NO_ID, in any case, as absent.
	 */
	public String fillAndroidProperties(DumpNode elem, ElementRecord rec) {
		String firstProperty = null;
		String id = elem.getPropertyValue("id");
		 if (id != null && id.equalsIgnoreCase("NO_ID")){
			 id = null; 
		 }
		String text = elem.getPropertyValue("text");
		String className = elem.getPropertyValue("class");
		rec.setAndroidText(text);
		rec.setAndroidId(id);
		rec.setAndroidClass(className);
		rec.setAndroid(true);

		// Locates by non-empty text, else by id, else by class. For example, with empty text and
		// no id the method picks class and returns null, so no name is assigned.
		if (text != null && !text.isEmpty()) {
			rec.setAndroidLocatorBy("text");
			if (firstProperty == null) {
				firstProperty = text;
			}
		} else if (id != null) {
			rec.setAndroidLocatorBy("id");
			if (firstProperty == null) {
				firstProperty = id;
			}
		} else {
			rec.setAndroidLocatorBy("class");
		}
		
		return firstProperty;
	}
}
