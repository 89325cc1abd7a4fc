/*
 * Finds named elements in zones, which are ImageProjects looked up by name in a DomainRegistry,
 * and searches screen images for them. Live captures come from a ScreenProvider that is null until
 * setScreenProvider is called, so findInScreen, findRepeatedInZone and readZoneText need it to be
 * set first. The zone name "runtime" is served by a Domain built on the spot over
 * ZoneManager.images instead of a registry lookup.
 */
package com.torlelin.image;

import com.torlelin.device.screen.Frame2;
import com.torlelin.imagestudio.model.ImageProject;
import com.torlelin.imagestudio.model.ZoneManager;
import com.torlelin.utils.ProgressMonitor2;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class ZoneController {

	private static Logger log = Logger.getLogger(ZoneController.class.getName());

	DomainRegistry registry;
	private ScreenProvider screenProvider = null;

	public ZoneController(DomainRegistry registry) {
		this.registry = registry;
	}

	/**
	 * Searches for all of obj's elements at once, passing index == 0 as both boolean flags of
	 * runSearch. It returns null when there are fewer than index + 1 matches and otherwise the
	 * whole list, not only the entry at index; with 2 matches, index 2 gives null.
	 */
	public static List<ImageRegion> findAllMatches(ComplexObject obj, BufferedImage image, int index, Rectangle area,
			ProgressMonitor2 mon) {
		ArrayList<ImageItem> items = new ArrayList<ImageItem>();
		items.addAll(obj.getElements());

		ImageSearchArea search = new ImageSearchArea(image, area);
		Domain.runSearch(items, search, new Point(0, 0), mon, index == 0, index == 0);

		if (index >= search.getAllMatches().size())
			return null;

		return search.getAllMatches();
	}

	public static int countMatches(BufferedImage image, ArrayList<ImageItem> items, Rectangle area) {
		// An empty list returns 0 without any search.
		if (items.size() == 0)
			return 0;
		// Each item must be a FileImageItem, because toArray into a FileImageItem array throws
		// ArrayStoreException for any other type.
		List<ImageRegion> matches = Domain.findImages(image, area, new Point(0, 0), null,
				items.toArray(new FileImageItem[0]));
		return matches.size();
	}

	/**
	 * Collects the zones that hold at least one tag with exactly this name.
	 */
	public List<String> getMatchingNames(String name) {
		List<String> projectNames = new ArrayList<String>();

		for (String zone : this.registry.getNames()) {
			List<ComplexObject> objects = this.getElementsNamed(zone, name);
			if (objects.size() > 0) {
				projectNames.add(zone);
			}
		}

		return projectNames;
	}

	public ImageRegion findInZoneByName(String name, String zoneName, int maxScore, Rectangle area, BufferedImage image) {
		ImageProject proj = null;

		if (zoneName != null) {
			// The check ignores case, and each call builds a new runtime Domain.
			if ("runtime".equalsIgnoreCase(zoneName)) {
				Domain runtime = new Domain(null, "runtime", ZoneManager.images, null);
				return findInZone(runtime, name, maxScore, area, image);
			} else {
				proj = this.registry.findByName(zoneName);
			}

			// Unknown zone names give null.
			if (proj == null)
				return null;
			return this.findInZone(proj, name, maxScore, area, image);
		} else {
			// Area must be non-null in this branch, since its toString is called before any
			// search.
			log.info("Search for '" + name + "' in zone is null, win: " + area.toString());
			// Zones are tried in registry order, and the first non-null region wins.
			for (ImageProject project : this.registry.getAll()) {
				ImageRegion region = this.findInZone(project, name, maxScore, area, image);
				if (region != null) {
					if (region.getCenter() != null)
						log.info("Position found: " + region.getCenter().toString());
					return region;
				}
			}
			log.info("Element was not found");
			return null;
		}
	}

	/**
	 * Clears each item's custom data in every zone; recognition results are kept, unlike in
	 * dropAll.
	 */
	public void resetElementStates() {
		for (ImageProject project : this.registry.getAll()) {
			for (ImageItem item : project.getItems()) {
				item.setCustomData(null);
			}
		}
	}

	/**
	 * Drops the search data computed for every item of every zone, to free memory; it is computed
	 * again on the next search.
	 */
	public void dropAll() {
		for (ImageProject project : this.registry.getAll()) {
			for (ImageItem item : project.getItems()) {
				item.setRecognitionResult(null);
			}
		}
	}

	public int countNamedElements(BufferedImage image, String name, String zoneName, Rectangle area) {
		ImageProject proj = this.registry.findByName(zoneName);
		if (proj == null)
			return 0;

		ArrayList<ImageItem> items = proj.getItems();
		ArrayList<ImageItem> matching = new ArrayList<ImageItem>();

		for (ImageItem item : items) {
			// Names are compared exactly, so the case must match.
			if (item.getName().equals(name))
				matching.add(item);
		}

		return countMatches(image, matching, area);
	}

	/**
	 * Returns what the zone's hasTag gives for the name and value; an unknown zone gives false.
	 */
	public boolean setElementFlag(String zoneName, String elementName, boolean value) {
		ImageProject proj = this.registry.findByName(zoneName);
		if (proj == null)
			return false;

		return proj.hasTag(elementName, value);
	}

	/**
	 * Returns the first visible tag in getTags order, or null when none is visible.
	 */
	public ComplexObject findVisibleElement(String zoneName, String elementName) {
		for (ComplexObject element : this.getElementsNamed(zoneName, elementName)) {
			if (element.isVisible()) {
				return element;
			}
		}

		return null;
	}

	public List<ComplexObject> getElementsNamed(String zoneName, String elementName) {

		List<ComplexObject> result = new ArrayList<ComplexObject>();

		// A null argument or an unknown zone gives an empty list, never null.
		if (elementName == null || zoneName == null)
			return result;

		ImageProject proj = this.registry.findByName(zoneName);
		if (proj == null)
			return result;

		List<ComplexObject> items = proj.getTags();
		for (ComplexObject item : items) {
			if (elementName.equals(item.getName())) {
				result.add(item);
			}
		}

		return result;
	}

	public ImageRegion findInScreen(String zone, Rectangle area) {
		if (zone == null)
			return null;

		// check special capture values
		boolean isSpecialArea = "TEXT".equalsIgnoreCase(zone) || "NATIVE".equalsIgnoreCase(zone)
				|| "HYBRID".equalsIgnoreCase(zone) || "WEB".equalsIgnoreCase(zone);

		if (!isSpecialArea) {
			Frame2 screen = screenProvider.getScreen(true);
			// Here the zone must be registered, because findByName's result is used without a null
			// check.
			return this.registry.findByName(zone).addDeviceItem(screen, area);
		}

		return null;
	}

	public ImageRegion findInZone(ImageProject project, String name, int maxScore, Rectangle area,
			BufferedImage screen) {
		// A maxScore of 0 also sets the last flag of addNamedItem to true.
		return project.addNamedItem(name, screen, maxScore, area, new Point(0, 0), maxScore == 0);
	}

	public ImageRegion findRepeatedInZone(ImageProject zone, String elementName, int distance, boolean circular,
			Rectangle area, ImageRegion prev, BufferedImage image) {

		ImageRegion region = prev;

		// Runs distance + 1 steps, each on a new capture and starting after the previous region,
		// and stops at the first null. With distance 2 and prev null, it makes up to three
		// addItemAfter calls, and the third region found is returned.
		for (int i = 0; i <= distance; i++) {
			region = zone.addItemAfter(elementName, screenProvider.getScreen(true).getImage(), circular, area, region);
			if (region == null)
				break;
		}
		return region;
	}

	public ImageRegion findRepeatedByZoneName(String zoneName, String name, int maxSkewingLevel, boolean circular,
			Rectangle searchArea, ImageRegion prev, BufferedImage image) {
		// maxSkewingLevel is passed on as the repeat distance. Unknown zone names give null.
		ImageProject project = this.registry.findByName(zoneName);
		return project == null ? null : findRepeatedInZone(project, name, maxSkewingLevel, circular, searchArea, prev,
				image);
	}

	/**
	 * Refreshes the zone's device item from a forced capture, then returns the project's path;
	 * zoneName must be registered, since the lookup is not null-checked.
	 */
	public String readZoneText(String zoneName, Rectangle area) {
		Frame2 screen = screenProvider.getScreen(true);
		ImageProject project = this.registry.findByName(zoneName);
		project.updateDeviceItem(screen, true, area);
		return project.getPath();
	}

	public ScreenProvider getScreenProvider() {
		return screenProvider;
	}

	public void setScreenProvider(ScreenProvider screenProvider) {
		this.screenProvider = screenProvider;
	}

}
