/*
 * Loads, searches and renames image domains. A domain is read from an XML file whose root is
 * "domain"; its obj elements become element records and its include elements are loaded
 * recursively as nested domains. Lookups such as getTags and getItems flatten these layers
 * depth-first. The static runSearch walks an ImageSearchArea's candidate points and tries every
 * template at each point, and the add* and findImage methods build search areas around it. The
 * name and file state changed by renameTo is later read and reset by DomainWriter.save.
 */
package com.torlelin.image;

import com.torlelin.device.screen.Frame2;
import com.torlelin.imagestudio.ErrorLogger;
import com.torlelin.imagestudio.model.FileUtils;
import com.torlelin.imagestudio.model.ImageProject;
import com.torlelin.imagestudio.model.ProjectManager;
import com.torlelin.logging.Log4jConfigurator;
import com.torlelin.utils.ProgressMonitor2;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Domain extends NamedNode
		implements ObjectSource, ImageProject {

	/**
	 * Layers in file order: element records from obj elements and nested Domain objects from
	 * include elements.
	 */
	protected ArrayList<ObjectSource> children = new ArrayList<ObjectSource>();
	protected boolean changed = false;
	protected boolean fullWindow = false;
	/**
	 * Offset and size of the domain inside the caller's coordinates; null means the whole window
	 * is used.
	 */
	protected Rectangle bounds;
	/**
	 * Search area of the last updateDeviceItem run; getPath reads its text, and no other shown
	 * method sets it.
	 */
	protected ImageSearchArea screen;
	/**
	 * When true, updateDeviceItem keeps an existing screen unless forced.
	 */
	protected boolean fixed = false;
	protected LinkedHashMap<String, Object> properties = new LinkedHashMap<>();
	/**
	 * Reusable task objects indexed 0 to poolSize-1, filled by the static initializer.
	 */
	static ArrayList<ImageSearchTask> workers = new ArrayList<ImageSearchTask>();
	protected boolean objectsLoaded = false;
	/**
	 * True makes DomainWriter.save copy the existing file to a ".bkp" file before overwriting it.
	 */
	protected boolean saved = false;
	private static Logger log = Logger.getLogger(Domain.class);
	private static int poolSize = 30;
	private static ExecutorService executor;

	public Domain(File file, String name, ArrayList<ObjectSource> children,
			Rectangle bounds) {
		// The file is assigned before renaming so that applyName does not allocate a new unique
		// file when a file is given.
		this.file = file;
		renameTo(name, true, true);
		this.children = children;
		setBounds(bounds);
		if (bounds == null) {
			fullWindow = true;
		}
	}

	/**
	 * Any parse or access failure is swallowed and reported as false.
	 */
	public static boolean isDomainFile(File file) {
		boolean res = false;
		try {
			Document xmldoc = FileUtils.parseXmlFile(file.getAbsolutePath(), false);
			Element domain = xmldoc.getDocumentElement();
			res = domain.getTagName().equals("domain");
		} catch (Exception e) {
		}
		return res;
	}

	public static String readDomainName(File file) {

		Document xmldoc = FileUtils.parseXmlFile(file.getAbsolutePath(), false);
		Element domain = xmldoc.getDocumentElement();
		if (domain.getTagName().equals("domain")) {
			// DOM getAttribute gives an empty string when the attribute is missing; null is
			// returned only when the root is not "domain".
			return domain.getAttribute("name");
		} else
			return null;
	}

	/**
	 * Marks matches in searchArea by testing templates at each candidate point from startPoint on.
	 * oneShot stops at the first match. stopAtSeed has the area compute candidates from the
	 * templates first. progress may be null, and cancelling it ends the search quietly.
	 */
	public static void runSearch(ArrayList<ImageItem> tmpTemplates,
			ImageSearchArea searchArea, Point startPoint,
			ProgressMonitor2 progress, boolean oneShot,
			boolean stopAtSeed) {

		ImageMatcher matcher = null;
		boolean needsMoreWork = true;
		log.debug("Zone process screen");
		searchArea.setCursorX(startPoint.x);
		searchArea.setCursorY(startPoint.y);

		ArrayList<ImageItem> templates = new ArrayList<>();
		// Special-scanner templates are tried together with their scaled variants; other templates
		// are tried once, unscaled.
		for (ImageItem temp : tmpTemplates) {
			ArrayList<ImageItem> tmpScales = temp.getScales();
			if (temp.usesSpecialScanner()) {
				templates.add(temp);
				ArrayList<ImageItem> scales = temp.getScales();
				if (scales != null) {
					templates.addAll(scales);
				}
			} else {
				templates.add(temp);
			}
		}

		if (stopAtSeed) {
			searchArea.computeCandidates(templates);
		}
		if (progress != null) {
			// The range is the pixel count, while progress is the number of candidates taken, so
			// the bar rarely reaches its end.
			progress.setRange(0, searchArea.getWidth() * searchArea.getHeight());

		}
		long timer = System.currentTimeMillis();

		// the search always runs sequentially; the pooled branch is not used
		boolean sequential = true;
		int cnt = 0;
		if (sequential) {

			while (true) {
				if (progress != null) {
					if (progress.isCanceled())
						return;
					progress.setProgress(cnt);
				}

				long diff = System.currentTimeMillis() - timer;
				// The search is abandoned after 30 seconds in total, whatever the progress,
				// leaving any matches found so far in the area.
				if (diff > 30000) {
					// long time without search
					log.error("Image search timeout");
					return;
				}

				Point next = searchArea.nextCandidate();
				cnt++;
				if (next == null)
					break;
				// Negative coordinates are skipped but still counted in cnt.
				if (next.x < 0 || next.y < 0)
					continue;

				for (ImageItem template : templates) {
					matcher = template.getScanner();

					// Templates that would cross the area edge at this point are not tried.
					if (!searchArea.contains(next, template.getWidth(), template.getHeight()))
						continue;
					// A point whose template centre lies on an already matched region is skipped,
					// so matches do not stack; e.g. a 20x10 template at (100,50) checks (110,55).
					if (searchArea.isOccupied(new Point(next.x + template.getWidth() / 2, next.y + template.getHeight() / 2)))
						continue;

					try {
						DetectionResult searchResult = matcher.match(searchArea.getImage(), template, next);
						if (searchResult.found) {
							// The matcher may report its own location; otherwise the candidate
							// point itself is used.
							searchArea.addTemplate(searchResult.template, searchResult.location == null ? next : searchResult.location);
							if (oneShot)
								return;
							else
								break;
						}
					} catch (RuntimeException re) {
						Log4jConfigurator.getLogger(Domain.class).warn("Error processing " + template.getName() + " next point : " + next);
						// The failing template and point are logged before the exception
						// propagates to the caller.
						throw re;
					}
				}

			}

		} else {

			while (true) {

				if (progress != null) {
					if (progress.isCanceled())
						return;
					progress.setProgress(cnt);
				}

				int taskCount = 0;
				TaskCounter shared = new TaskCounter();

				while (taskCount < poolSize) {

					Point next = searchArea.nextCandidate();
					if (next == null) {
						needsMoreWork = true;
						break;
					}
					cnt++;
					if (next.x < 0 || next.y < 0)
						continue;

					ImageSearchTask task;
					task = workers.get(taskCount);

					task.counter = shared;
					task.init();
					task.templates = templates;
					task.position = next;
					task.needsFullScan = oneShot;
					task.searchArea = searchArea;

					executor.execute(task);

					taskCount++;
				}

				synchronized (searchArea) {
					shared.count += taskCount;
				}

				if (taskCount <= 0)
					break;

				while (true) {
					synchronized (searchArea) {
						if (shared.count != 0) {
							try {
								searchArea.wait(50);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						} else {
							break;
						}
					}

				}

				// work completed, collect results.
				for (int i = 0; i < taskCount; i++) {
					ImageSearchTask task = workers.get(i);
					if (task.error != null) {
						Log4jConfigurator.getLogger(Domain.class).warn("Error processing " + task.failedTemplate.getName() + " next point : " + task.position);
						throw task.error;
					}
					for (DetectionResult res : task.results) {
						if (res.found) {
							searchArea.addTemplate(res.template, res.location == null ? task.position : res.location);
							if (oneShot) {
								return;
							}
						}
					}
				}

				if (!needsMoreWork)
					break;
			}
		}
	}

	/**
	 * Returns the idx-th match of one template, or null. An index of 0 makes the search stop at
	 * the first hit, and seeds are computed only when idx is 0 and setSeeds is set.
	 */
	public static ImageRegion findImage(ImageItem template,
			BufferedImage source, int idx, Rectangle bounds,
			Point startPoint, boolean setSeeds) {
		ImageSearchArea searchArea = new ImageSearchArea(source, bounds);

		ArrayList<ImageItem> templates = new ArrayList<ImageItem>();
		templates.add(template);
		String oldName = template.getName();
		boolean changedName = false;
		// Matches are looked up by template name, so an unnamed template is given a temporary
		// name, and its name and file are reset afterwards.
		if (oldName == null || oldName.isEmpty()) {
			changedName = true;
			template.setName("temp");
		}

		runSearch(templates, searchArea, startPoint, null, idx == 0, idx == 0 & setSeeds);

		ImageRegion match = searchArea.getMatchAt(template.getName(), idx);
		if (changedName) {
			template.setName(oldName);
			template.setFile(null);
		}
		return match;
	}

	/**
	 * Runs a full search for every template but returns only the matches named like the first one;
	 * templates must not be empty.
	 */
	public static ArrayList<ImageRegion> findImages(BufferedImage source,
			Rectangle bounds, Point startPoint, ProgressMonitor2 progress,
			ImageItem... templates) {
		ImageSearchArea searchArea = new ImageSearchArea(source, bounds);

		ArrayList<ImageItem> t = new ArrayList<ImageItem>();
		t.addAll(Arrays.asList(templates));

		runSearch(t, searchArea, startPoint, progress, false, false);

		return searchArea.findAllMatches(templates[0].getName());
	}

	/**
	 * Parses a domain file and its includes. Each file is loaded once per loadedDomains map, which
	 * may be null to disable caching. A missing synchOffsetX makes the domain full-window, the
	 * name attribute overrides forcedName, and fixed is true only for the exact text "true".
	 */
	public static Domain loadDomain(File file, String forcedName,
			HashMap<File, Domain> loadedDomains) {

		if (loadedDomains != null && loadedDomains.containsKey(file))
			return loadedDomains.get(file);

		Document xmldoc = null;
		try {
			xmldoc = FileUtils.parseXmlFile(file.getAbsolutePath(), false);
		} catch (Exception e) {
			ErrorLogger.getInstance().logError(e);
			System.out.println(file.getAbsolutePath());
		}
		Element domain = xmldoc.getDocumentElement();
		File folder = file.getParentFile();
		Rectangle bounds = null;

		String fullWindowStr = domain.getAttribute("fullWindow");
		boolean fullWindow = false;
		if (fullWindowStr != null && !fullWindowStr.isEmpty()) {
			fullWindow = Boolean.parseBoolean(fullWindowStr);
		}
		if (!domain.getAttribute("synchOffsetX").isEmpty()) {
			// Bounds need all four attributes once synchOffsetX is present; a missing or
			// non-numeric one throws NumberFormatException.
			bounds = new Rectangle(Integer.parseInt(domain.getAttribute("synchOffsetX")), Integer.parseInt(domain.getAttribute("synchOffsetY")), Integer.parseInt(domain.getAttribute("width")),
					Integer.parseInt(domain.getAttribute("height")));

		} else {
			fullWindow = true;
		}

		String name = forcedName;
		if (!domain.getAttribute("name").isEmpty()) {
			name = domain.getAttribute("name");

		}

		boolean fixed = "true".equals(domain.getAttribute("fixed"));

		ArrayList<ObjectSource> children = new ArrayList<>();
		// A null entry marks the domain as loading, so an include cycle back to it is skipped.
		if (loadedDomains != null)
			loadedDomains.put(file, null);
		boolean hasNoVersionChild = parseChildren(children, domain, folder, loadedDomains);

		Domain ret = new Domain(file, name, children, bounds);

		// A domain with any unversioned obj child is marked saved, so its first save keeps a
		// backup of the old file.
		ret.setSaved(hasNoVersionChild);

		ret.setFile(file);
		ret.setFullWindow(fullWindow);
		ret.setFixed(fixed);
		if (loadedDomains != null)
			loadedDomains.put(file, ret);

		return ret;
	}

	/**
	 * Fills children from the domain element's direct children and returns whether any obj element
	 * lacked a version. A failing obj is logged and skipped, so one bad record does not stop the
	 * load.
	 */
	private static boolean parseChildren(ArrayList<ObjectSource> children, Element domain, File folder,
			HashMap<File, Domain> loadedDomains) {
		NodeList childNodes = domain.getChildNodes();
		boolean hasNoVersion = false;
		for (int i = 0; i < childNodes.getLength(); i++) {
			Node e = childNodes.item(i);
			if (e instanceof Element) {
				Element ce = (Element) e;
				if (ce.getNodeName().equals("obj")) {
					try {
						if (VersionChecker.hasNoVersion(ce)) {
							hasNoVersion = true;
						}
						children.add(ElementRecord.fromElement(ce, folder));
					} catch (Throwable e1) {
						ErrorLogger.getInstance().logError(e1);
					}
				} else if (ce.getNodeName().equals("include")) {

					String fileName = ce.getAttribute("file");

					// Both slash styles are mapped to the platform separator, and the path is
					// resolved against the including file's folder.
					fileName = fileName.replace("\\", File.separator).replace("/", File.separator);
					File nextFile = new File(folder, fileName);
					// A domain still loading comes back null, so an include cycle ends here.
					Domain nextDomain = loadDomain(nextFile, null, loadedDomains);
					if (nextDomain != null)
						children.add(nextDomain);
				}
			}
		}
		return hasNoVersion;
	}

	@Override
	public synchronized boolean isSameAs(ImageProject toCheck) {
		if (toCheck.equals(this))
			return true;
		for (ObjectSource layer : children) {
			if (layer instanceof Domain) {
				if (layer.equals(toCheck))
					return true;
				else if (((Domain) layer).isSameAs(toCheck))
					return true;
			}
		}
		return false;
	}

	public boolean hasFileNamed(String filename) {
		// Compares only the last path component of each element file, so equally named files in
		// different folders also match.
		for (ComplexObject obj : getTags()) {
			for (ImageItem tmp : obj.getElements()) {
				if (tmp.getFile().getName().equals(filename))
					return true;
			}
		}
		return false;
	}

	/** Checks whether the text is made up of object names, optionally separated by spaces or backslashes */
	@Override
	public boolean hasTag(String name, boolean caseSensitive) {
		ArrayList<ComplexObject> objs = getTags();
		return matchesFrom(name, 0, caseSensitive, objs);

	}

	/**
	 * Recursively checks that name from pos onward can be split into object names. Spaces are
	 * skipped, a backslash may be skipped or kept, and empty objs matches only an empty remainder.
	 * For example, with objects "a" and "ab", the text "ab a" fails via "a" at 0 but succeeds via
	 * "ab", a space, then "a".
	 */
	private boolean matchesFrom(String name, int pos, boolean caseSensitive,
			ArrayList<ComplexObject> objs) {
		if (pos == name.length())
			return true;
		for (ComplexObject t : objs) {
			// A space is consumed as soon as the first object is tried, so the remaining objects
			// are never tried at that position.
			if (name.startsWith(" ", pos))
				return matchesFrom(name, pos + 1, caseSensitive, objs);
			if (name.startsWith("\\", pos)) {
				if (matchesFrom(name, pos + 1, caseSensitive, objs))
					return true;
			}
			if (caseSensitive) {
				// Each object whose name prefixes the text is tried in turn, so overlapping
				// names such as "a" and "ab" are both considered.
				if (name.startsWith(t.getName(), pos))
					if (matchesFrom(name, pos + t.getName().length(), caseSensitive, objs))
						return true;
				continue;
			}
			// The lowercase prefix is compared, but pos advances by the original name length,
			// which assumes lowercasing keeps the length.
			if (name.toLowerCase().startsWith(t.getName().toLowerCase(), pos))
				if (matchesFrom(name, pos + t.getName().length(), caseSensitive, objs))
					return true;
		}
		return false;
	}

	@Override
	public void updateDeviceItem(Frame2 frame2, boolean forceUpdate,
			Rectangle initialCoord) {

		// A fixed domain keeps its earlier search result unless forceUpdate is set.
		if (screen != null && !forceUpdate && fixed)
			return;

		Point startPoint = findPoint(frame2.getImage(), initialCoord);
		Rectangle resized = offsetBounds(initialCoord, startPoint);

		screen = new ImageSearchArea(frame2.getImage(), resized);

		// All items of every layer are searched in full, with no early stop, so the screen
		// collects every match.
		runSearch(getItems(), screen, new Point(0, 0), null, false, false);
	}

	/**
	 * Places the domain bounds within initialCoord, e.g. bounds (10,20,100,50) with initialCoord
	 * at (5,5) and start point (0,0) give (15,25,100,50). Full-window domains use initialCoord
	 * unchanged.
	 */
	private Rectangle offsetBounds(Rectangle initialCoord, Point startPoint) {

		if (fullWindow)
			return initialCoord;
		return new Rectangle(bounds.x + initialCoord.x + startPoint.x, bounds.y + initialCoord.y + startPoint.y,
				bounds.width, bounds.height);
	}

	/**
	 * Finds text spelled by item images. It locates an item that starts name, then searches a band
	 * to its right for all items occurring in name and returns the first region matching the whole
	 * name. Each failed attempt restarts from just past the previous match of the same first item.
	 */
	@Override
	public ImageRegion addItemAfter(String name, BufferedImage screen2,
			boolean ignoreCase, Rectangle currentSelection,
			ImageRegion previousBuild) {

		Point startPoint = findPoint(screen2, currentSelection);
		Rectangle narrowed = offsetBounds(currentSelection, startPoint);

		ArrayList<ImageItem> candidates = new ArrayList<ImageItem>();
		ArrayList<ImageItem> allItems = this.getItems();
		int maxWidth = 0;
		// Candidates are items whose names occur anywhere in name; maxWidth, the widest of them,
		// sizes the search band later.
		for (ImageItem candidate : allItems) {
			if (ignoreCase) {
				if (name.toLowerCase().contains(candidate.getName().toLowerCase())) {
					candidates.add(candidate);
					if (candidate.getWidth() > maxWidth) {
						maxWidth = candidate.getWidth();
					}
				}
			} else {
				if (name.contains(candidate.getName())) {
					candidates.add(candidate);
					if (candidate.getWidth() > maxWidth) {
						maxWidth = candidate.getWidth();
					}
				}
			}
		}
		// check if real starts with items exists

		ArrayList<ImageItem> first = new ArrayList<>();
		for (ImageItem candidate : allItems) {
			if (ignoreCase) {
				// Leading items may also appear after a single backslash at the start of name.
				if (name.toLowerCase().startsWith(candidate.getName().toLowerCase()) || name.toLowerCase().startsWith("\\" + candidate.getName().toLowerCase())) {
					first.add(candidate);
				}
			} else {
				if (name.startsWith(candidate.getName()) || name.startsWith(("\\" + candidate.getName()))) {
					first.add(candidate);
				}
			}
		}

		for (ImageItem it : first) {
			while (true) {

				// find candidate also from last match position
				Point searchPoint;
				if (previousBuild == null) {
					searchPoint = new Point(0, 0);
				} else {
					// The next search starts at the last column of the previous match, converted
					// to coordinates relative to the narrowed area.
					searchPoint = new Point((previousBuild.getPosition().x + previousBuild.getWidth() - 1) - narrowed.x,
							previousBuild.getPosition().y - narrowed.y);
				}
				ImageRegion firstMatch = findImage(it, screen2, 0, narrowed, searchPoint, false);
				// Feeding the match back in moves the next attempt forward; the loop ends when
				// this item is found no more.
				previousBuild = firstMatch;
				if (firstMatch == null)
					break;

				// narrow
				int newHeight = 3 * firstMatch.getHeight();
				int newY = firstMatch.getPosition().y - firstMatch.getHeight();
				if (newY < narrowed.y)
					newY = narrowed.y;// fix y
				if (newY + newHeight > (narrowed.y + narrowed.height))
					newHeight = narrowed.y + narrowed.height - newY;
				// The width allows two maximum item widths per character of name, cut at the
				// area's right edge.
				int newWidth = (maxWidth * name.length()) * 2;
				if ((firstMatch.getPosition().x + newWidth) > (narrowed.x + narrowed.width))
					newWidth = (narrowed.x + narrowed.width) - firstMatch.getPosition().x;

				Rectangle newRect = new Rectangle(firstMatch.getPosition().x, newY, newWidth, newHeight);
				ImageSearchArea newArea = new ImageSearchArea(screen2, newRect);
				runSearch(candidates, newArea, new Point(0, 0), null, false, false);
				// look for candidates in narrower area
				ImageRegion nextMatch = newArea.findMatch(name, ignoreCase);
				if (nextMatch != null) {
					return nextMatch;
				}
			}
		}
		return null;
	}

	/**
	 * Searches every element of all objects named exactly name and returns the idx-th match in the
	 * area, or null when no object matches or there are too few matches.
	 */
	@Override
	public ImageRegion addNamedItem(String name, BufferedImage source,
			int idx, Rectangle initialCoord, Point startPoint,
			boolean setSeeds) {
		ArrayList<ImageItem> match = new ArrayList<>();
		for (ComplexObject obj : getTags()) {
			if (name.equals(obj.getName()))
				match.addAll(obj.getElements());
		}
		if (match.size() == 0)
			return null;

		ImageSearchArea searchArea = new ImageSearchArea(source, initialCoord);

		runSearch(match, searchArea, startPoint, null, idx == 0, idx == 0 & setSeeds);

		if (idx >= searchArea.getAllMatches().size())
			return null;
		return searchArea.getAllMatches().get(idx);
	}

	@Override
	public ImageRegion addItem(ImageItem template, BufferedImage screen2,
			int idx, Rectangle initialCoord) {

		Point startPoint = findPoint(screen2, initialCoord);
		Rectangle narrowed = offsetBounds(initialCoord, startPoint);

		// Unlike addNamedItem, seeds are requested here, and findImage applies them only for index
		// 0.
		return findImage(template, screen2, idx, narrowed, new Point(0, 0), true);
	}

	@Override
	public ImageRegion addDeviceItem(Frame2 frame2,
			Rectangle initialCoord) {
		Point startPoint = findPoint(frame2.getImage(), initialCoord);
		Rectangle narrowed = offsetBounds(initialCoord, startPoint);

		// Builds a region from the domain's placement on the frame without searching images.
		return ImageRegion.newBuilder().withScreen(frame2).withPosition(new Point(narrowed.x, narrowed.y)).withHeight(narrowed.height).build();
	}

	@Override
	public Point findPoint(BufferedImage screen2,
			Rectangle initialCoord) {
		// Always the origin, so every placement depends only on bounds and initialCoord.
		return new Point(0, 0);
	}

	@Override
	public String getPath() {
		return screen.getText();
	}

	public boolean isFixed() {
		return fixed;
	}

	public void setFixed(boolean fixed) {
		this.fixed = fixed;
	}

	@Override
	public synchronized ArrayList<ComplexObject> getTags() {

		ArrayList<ComplexObject> objs = new ArrayList<ComplexObject>();
		if (children != null)
			for (ObjectSource layer : children) {
				objs.addAll(layer.getObjects());
			}
		return objs;
	}

	@Override
	public synchronized ArrayList<ImageItem> getItems() {
		ArrayList<ComplexObject> objs = new ArrayList<ComplexObject>();
		if (children != null)
			for (ObjectSource layer : children) {
				objs.addAll(layer.getObjects());
			}

		ArrayList<ImageItem> items = new ArrayList<>();
		for (ComplexObject obj : objs) {
			items.addAll(obj.getElements());

		}
		return items;
	}

	@Override
	public String[] getNames() {
		// Object names in first-seen order, with duplicates removed by the linked set.
		ArrayList<ComplexObject> l = new ArrayList<ComplexObject>();
		for (ObjectSource layer : children) {
			l.addAll(layer.getObjects());

		}
		LinkedHashSet<String> zoneNames = new LinkedHashSet<String>();
		for (int i = 0; i < l.size(); i++)
			zoneNames.add(l.get(i).getName());
		return zoneNames.toArray(new String[0]);
	}

	@Override
	public Rectangle getBounds() {
		return bounds;
	}

	public void setBounds(Rectangle bounds) {
		this.bounds = bounds;
	}

	@Override
	public String getName() {
		// Falls back to the file name minus its last four characters, e.g. "home.xml" gives
		// "home".
		if ((name == null || name.isEmpty()) && file != null) {
			String fileName = file.getName();
			return fileName.substring(0, fileName.length() - 4);
		}
		return name;
	}

	public String getStoredName() {
		return name;
	}

	@Override
	public boolean isChanged() {
		return changed;
	}

	@Override
	public void setChanged(boolean changed) {
		this.changed = changed;
	}

	@Override
	public synchronized ArrayList<ObjectSource> getLayers() {
		objectsLoaded = false;
		return children;
	}

	@Override
	public synchronized int indexOfTag(ComplexObject zone) {
		for (int i = 0; i < children.size(); i++) {
			if (children.get(i) instanceof ComplexObject) {
				if (children.get(i).equals(zone))
					return i;
			} else if (((Domain) children.get(i)).containsObject(zone)) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public int lastIndexOfTag(ComplexObject zone) {
		// Position of the first occurrence in the flattened tag list, not in the layer list.
		ArrayList<ComplexObject> objects = getTags();
		for (int i = 0; i < objects.size(); i++) {
			if (objects.get(i).equals(zone))
				return i;
		}

		return -1;
	}

	public synchronized boolean containsObject(ComplexObject zone) {
		for (int i = 0; i < children.size(); i++) {
			if (children.get(i) instanceof ComplexObject) {
				if (zone.equals(children.get(i)))
					return true;
			} else if (
					((Domain) children.get(i)).containsObject(zone)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		return getName();
	}

	public boolean isFullWindow() {
		return fullWindow;
	}

	public void setFullWindow(boolean fullWindow) {
		this.fullWindow = fullWindow;
	}

	public boolean renameTo(String name, boolean valid, boolean saved) {
		return renameTo(name, valid, saved, false);
	}

	public boolean renameTo(String name, boolean valid, boolean saved,
			boolean sanitized) {

		// An invalid name is converted with toIdentifier and rejected only if it is still invalid;
		// sanitized skips both checks.
		if (!isValidName(name) && !sanitized) {
			name = toIdentifier(name);
			if (!isValidName(name)) {
				return false;
			}
		}

		return applyName(name, valid, saved, false);
	}

	private boolean nameChanged = false;

	public boolean isNameChanged() {
		return nameChanged;
	}

	public void setNameChanged(boolean nameChanged) {
		this.nameChanged = nameChanged;
	}

	private String oldName = null;

	/**
	 * Records the previous name and flags a rename only when a previous non-null name differs. The
	 * flag stays set across calls until DomainWriter resets it, so the return value can reflect an
	 * earlier rename. A domain without a file gets a unique "<name>.xml" in the current project
	 * directory.
	 */
	private boolean applyName(String name, boolean valid, boolean saved,
			boolean sanitized) {
		oldName = this.name;
		if (this.name != null && !this.name.equals(name))
			nameChanged = true;
		this.name = name;
		if (file == null & name != null) {
			file = FileUtils.uniqueFile(ProjectManager.getInstance().getCurrentProject().getDirectory(), name + ".xml");
		}
		return nameChanged;
	}

	public String getOldName() {
		return oldName;
	}

	public List<ComplexObject> findObjectsNamed(String name) {
		if (name == null)
			return null;
		ArrayList<ComplexObject> ret = new ArrayList<>();
		for (ComplexObject o : getTags()) {
			if (name.equals(o.getName()))
				ret.add(o);

		}
		return ret;
	}

	@Override
	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	protected File file = null;

	public boolean isSaved() {
		return saved;
	}

	public void setSaved(boolean saved) {
		this.saved = saved;
	}

	@Override
	public void doAction() {
		// Clears the custom data of every item in all layers.
		for (ImageItem i : getItems()) {
			i.setCustomData(null);
		}

	}

	@Override
	public List getObjects() {
		return getTags();
	}

	static {
		// Pool size and task count match, so task indexes 0 to 29 map to one thread each.
		for (int i = 0; i < poolSize; i++) {
			Domain.workers.add(new ImageSearchTask(null, null, false, null, i));
		}

		executor = Executors.newFixedThreadPool(poolSize);
	}
}
