/*
 * Scans a rectangle of a screenshot for template matches and keeps what was found. nextCandidate
 * hands out points to test: first the cached click points prepared by computeCandidates, then a
 * row-by-row walk. addTemplate records each match by reserving its rectangle, caching its click
 * point and appending it to the current text line. The lookup methods read those lines in order.
 * cursorX and cursorY are offsets from rect's origin, while reserved rectangles, map keys and
 * candidates use image coordinates.
 */
package com.torlelin.image;

import com.torlelin.device.screen.DeviceFrame;
import com.torlelin.image.matching.BaseMatcher;
import com.torlelin.licenseutil.LicenseManager3;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Areas of the screen which are reserved so that they are not reused by the
 * discovery process.
 */
public class ImageSearchArea {
	protected BufferedImage image;
	protected Rectangle rect;
	private int cursorX = 0;
	private int cursorY = 0;
	/**
	 * Keyed by image point; a second template at a point already used is ignored.
	 */
	private HashMap<Point, ImageItem> map = new HashMap<Point, ImageItem>();
	private ArrayList<Rectangle> occupied = new ArrayList<Rectangle>();
	// The strings that are read, and the selected elements line by line:
	private ArrayList<RecognizedText> blocks = new ArrayList<RecognizedText>();
	private ArrayList<Point> candidatePoints = new ArrayList<Point>();
	private boolean hasCandidates = false;
	private int candidateIndex = 0;
	
	/**
	 * Lowest bottom edge among the reserved rectangles, or -1 before the first one.
	 */
	private int maxBottom = -1;

	/**
	 * Cached points are stored relative to rect, so rect's origin is added back. The cursor is not
	 * reset.
	 */
	public void computeCandidates(ArrayList<ImageItem> templates) {
		candidatePoints = new ArrayList<Point>();
		for (ImageItem t : templates) {
			Point[] points = ClickPointCache.getInstance().getClickPoints(t);
			if (points != null)
				for (Point p : points) {
					candidatePoints.add(new Point(p.x + rect.x, p.y + rect.y));
				}
		}
		if (candidatePoints.size() > 0) {
			hasCandidates = true;
			candidateIndex = 0;
		} else
			hasCandidates = false;
	}

	/**
	 * @return	The next point to test, or null when the area is exhausted
	 */
	public Point nextCandidate() {
		while (cursorY < rect.height) {
			if (cursorX >= rect.width) {
				cursorX = 0;
				cursorY++;
				continue;
			}
			while (cursorX < rect.width) {
				// Each candidate is taken once. It is returned only if its x*width+y exceeds the
				// cursor's index and it lies outside every reserved rectangle; otherwise it is
				// dropped. With image width 100, cursor (2, 3) gives 203 and candidate (5, 1)
				// gives 501.
				while (hasCandidates && candidateIndex < candidatePoints.size()) {
					Point p = candidatePoints.get(candidateIndex);
					candidateIndex ++;
					int idx1 = cursorX * image.getWidth() + cursorY;
					int idx2 = p.x * image.getWidth() + p.y;
					if (idx1 < idx2 && !ImageUtils.isInside(occupied, p)) {
						return p;
					}
				}
				Point p = new Point(rect.x + cursorX, rect.y + cursorY);
				// -1 means the point is free, so the cursor steps one right and the point is
				// returned. Otherwise the cursor jumps to the returned position.
				int skip = skipOccupied(p);
				if (skip == -1) {
					cursorX++;
					return p;
				} else
					cursorX = skip;
			}
		}
		// Only the row resets, so a later call restarts from the top.
		cursorY = 0;
		return null;
	}

	public boolean isOccupied(Point p) {
		return ImageUtils.isInside(occupied, p);
	}

	public int skipOccupied(Point p) {
		return ImageUtils.findSkipPosition(occupied, p);
	}

	/**
	 * @param template
	 *            Template to match
	 */
	public void addTemplate(ImageItem template, Point p) {
		if (map.containsKey(p))
			return;
		// The cache keeps the point relative to rect, which is what computeCandidates adds back.
		ClickPointCache.getInstance().addClickPoint(template, new Point(p.x - rect.x, p.y - rect.y));
		map.put(p, template);
		Rectangle rectangle = new Rectangle(p.x , p.y , template.getWidth(), template.getHeight());
		// The base matcher reserves one column less than the template width
		if (template.getScanner().equals(BaseMatcher.getInstance()) && template.getWidth()>2)
			rectangle.width--;

		occupied.add(rectangle);
		if (rectangle.y + rectangle.height> maxBottom)
			maxBottom = rectangle.y + rectangle.height; 
		addMatchAt(p, template);
		// Moves the cursor past the match. A grid point at cursorX 40 is returned with the cursor
		// at 41, and a 20-wide template then lifts it to 59.
		cursorX += (template.getWidth()-2);
	}

	public int getWidth() {
		return rect.width;
	}

	public int getHeight() {
		return rect.height;

	}

	public boolean contains(Point start, int width, int height) {
		// Edges are inclusive: in rect (0, 0, 100, 50), a 10x10 box at (90, 40) fits, but an
		// 11-wide one does not.
		if (start.x >= rect.x && start.y >= rect.y && (start.x + width) <= rect.x + rect.width
				&& (start.y + height) <= (rect.y + rect.height))
			return true;
		else
			return false;
	}

	public BufferedImage getImage() {
		return image;
	}

	/**
	 * num counts from zero across lines. With 2 then 3 matches, num 3 skips the first line and
	 * asks the second for its match 1. Returns null when num reaches the total.
	 */
	public ImageRegion getMatchAt(String data, int num) {
		int skipped = 0;
		for (RecognizedText text : blocks) {
			int matchesInThisItem = text.countByName(data);
			if (matchesInThisItem > num - skipped)
				return text.findNthByName(data, num - skipped);
			else
				skipped += matchesInThisItem;
		}
		return null;
	}

	public ArrayList<ImageRegion> getAllMatches() {
		ArrayList<ImageRegion> ret = new ArrayList<ImageRegion>();
		for (RecognizedText text : blocks) {
			ret.addAll(text.getElements());
		}
		return ret;

	}

	public ArrayList<ImageRegion> findAllMatches(String text) {
		ArrayList<ImageRegion> ret = new ArrayList<ImageRegion>();
		for (RecognizedText line : blocks) {
			int i = 0;
			// Ends only when findNthByName returns null.
			while (true) {
				ImageRegion ir = line.findNthByName(text, i);
				if (ir == null)
					break;
				else
					ret.add(ir);
				i++;
			}
		}
		return ret;
	}

	public ImageRegion findMatch(String searched, boolean bExact) {
		for (RecognizedText line : blocks) {
			ImageRegion ir = line.findTextMatch(searched, bExact, image);
			if (ir != null)
				return ir;
		}
		return null;
	}

	public String getText() {
		StringBuffer ret = new StringBuffer();
		for (RecognizedText line : blocks) {
			ret.append(line.getText());
			// A separator follows every line, including the last.
			ret.append(LicenseManager3.lineSeparator);
		}

		return ret.toString();
	}

	private RecognizedText currentBlock() {
		if (blocks.size() == 0)
			blocks.add(new RecognizedText());

		return blocks.get(blocks.size() - 1);
	}

	public void addMatchAt(Point p, ImageItem template) {
		RecognizedText current = currentBlock();

		if (!current.isOnSameLine(p, template)) {
			blocks.add(new RecognizedText());
			current = currentBlock();
		}

		// Each region gets its center from position and size, a corner sharing that Point, and its
		// own DeviceFrame wrapping the whole image.
		current.addElement(p, ImageRegion.newBuilder().withPosition(p)
				.withWidth(template.getWidth()).withHeight(template.getHeight())
				.withTemplate(template).computeCenter().cornerAtCenter()
				.withScreen(new DeviceFrame(image, -1, null, "unknown")).build());
	}

	public void setCursorX(int x) {
		this.cursorX = x;
	}
	public void setCursorY(int y) {
		this.cursorY = y;
		}

	public ImageSearchArea(BufferedImage image, Rectangle rect) {
		this.rect = rect;
		this.image = image;

	}

}
