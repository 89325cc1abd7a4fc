package com.torlelin.image;

import com.torlelin.device.screen.DeviceFrame;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A utility for dealing with text recognition based on OCR text segments
 */
public class RecognizedText {
	private ArrayList<Point> points = new ArrayList<Point>();
	private HashMap<Point,ImageRegion> elementsByPoint = new HashMap<Point, ImageRegion>();
	private StringBuffer text = null;
	private ArrayList<Point> charPoints = new ArrayList<Point>();
	private boolean textIndexed = false;
	
	/**
	 * Line test: a box is on the line when its vertical span overlaps any stored box; an empty
	 * line accepts anything.
	 */
	public boolean isOnSameLine(Point p2, ImageItem item) {
		if (points.size() == 0) {
			return true;
		}
		int top = p2.y;
		int bottom = p2.y + item.getHeight();
		for (Point p : points) {
			ImageRegion region = elementsByPoint.get(p);
			ImageItem item2 = region.getTemplate();
			int top2 = p.y;
			int bottom2 = p.y + item2.getHeight();
			
			// Points are ordered by x, not y, so a stored box lying wholly above the new one is
			// skipped and the remaining boxes are still checked.
			if (top > bottom2) {
				continue;
			}
				
			if ((top >= top2 && top <= bottom2) || (bottom >= top2 && bottom <= bottom2) || (top2 >= top && top2 <= bottom)) {
				return true;
			}
		}
		
		return false;
	}
	
	public ArrayList<ImageRegion> getElements() {
		ArrayList<ImageRegion> res = new ArrayList<ImageRegion>();
		for (Point p : points) {
			res.add(elementsByPoint.get(p));
		}
		return res;
	}
	
	public ImageRegion findNthByName(String className, int offset) {
		int seen = 0;
		for (Point p : points) {
			if (elementsByPoint.get(p).getTemplate().getName() != null && elementsByPoint.get(p).getTemplate().getName().equals(className)) {
				if (seen == offset) {
					return elementsByPoint.get(p);
				}
				seen++;
			}
		}
		return null;
	}
	
	public int countByName(String className) {
		int count = 0;
		for (Point p : points) {
			// Unlike findNthByName, an item with a null name throws here.
			if (elementsByPoint.get(p).getTemplate().getName().equals(className)) {
				count = count + 1;
			}
		}
		return count;
	}
	
	/**
	 * find the text box which based on text recognition matches the requested text regex, the matching bounding
	 * is a bounding from the first character to the final character of the text
	 * @param regex the regular expression to be used
	 * @param ignoreCase the case of the text is ignored when determining a match
	 * @return the part of textbox which form a continuation match if found, otherwise returns <code>null</code>
	 */
	public ImageRegion findTextMatch(String regex, boolean ignoreCase, BufferedImage image) {
		// The index is built once; elements added later are not in the searched text.
		if (!textIndexed) {
			buildTextIndex();
		}
		// Any whitespace run in the pattern matches zero or more whitespace, since OCR spacing
		// between boxes is not kept in the text.
		String flexRegex = regex.replaceAll("\\s+", "\\\\s*");
		int start = -1;
		int len = 0;
		Pattern pattern = ignoreCase ? Pattern.compile(flexRegex, Pattern.CASE_INSENSITIVE) : Pattern.compile(flexRegex);  
		Matcher m = pattern.matcher(text.toString());
		if (m.find()) {
			start = m.start();
			len = m.group().length();
		} 
		if (start >= 0) {
			// charPoints maps each character offset to the box that holds it, so the first and
			// last matched characters give the left and right boxes.
			Point p1 = charPoints.get(start);
			Point p2 = charPoints.get(start + len - 1);
			
			ImageRegion region2 = elementsByPoint.get(p2);
			
			int width = region2.getTemplate().getWidth();
			
			// The height is that of the first matched box only.
			return ImageRegion.newBuilder().withPosition(p1).withWidth(p2.x + width - p1.x).withHeight(elementsByPoint.get(p1).getTemplate().getHeight()).computeCenter().cornerAtCenter().withScreen(new DeviceFrame(image, -1, null, "unknown")).build();
		}
		
		return null;
	}

	public String getText() {
		StringBuffer b = new StringBuffer();
		int avgWidth = getAverageCharWidth();
		Point lastPoint = null;
		for (Point p : points) {
			if (lastPoint!=null) {
				int freeWidth = p.x - (lastPoint.x + elementsByPoint.get(lastPoint).getTemplate().getWidth());
				// Gaps become spaces by average char width, e.g. a 25 pixel gap at width 8 gives 3
				// spaces.
				int charsMissing = freeWidth / avgWidth;
				for (int n = 0; n < charsMissing ; n++) {
					b.append(' ');
				}
			}
			
			b.append(elementsByPoint.get(p).getTemplate().getName());
			lastPoint = p;
		}
		return b.toString();
	}
	
	/**
	 * @return the average width of a single character if the line of text in the presented image
	 */
	private int getAverageCharWidth() {
		double totalSize = 0;
		int totalCount = 0;
		for (Point p : points) {
			ImageItem item = elementsByPoint.get(p).getTemplate();
			totalSize += item.getWidth();
			totalCount += item.getName().length();
		}
		
		// Width is at least 1 to avoid dividing by zero in getText; with no names the result is
		// not a number and casts to 0, then 1.
		int width = (int) (totalSize / (double) totalCount);
		if (width == 0) {
			width = 1;
		}
		return width;
	}
	
	private void buildTextIndex() {
		textIndexed = true;
		text = new StringBuffer();
		for (Point p : points) {
			String val = elementsByPoint.get(p).getTemplate().getName();
			text.append(val);
			for (int n = 0 ; n < val.length() ; n++) {
				charPoints.add(p);
			}
		}
	}
	
	public void addElement(Point p, ImageRegion region) {
		points.add(p);
		// The list is re-sorted on every add so points stay in left-to-right order.
		Collections.sort(points, new PointXComparator(this));
		elementsByPoint.put(p, region);
	}
	
	
}
