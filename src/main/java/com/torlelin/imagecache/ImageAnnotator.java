/*
 * Static helpers that draw red-by-default annotations (arrows, rectangles, circles and a
 * cross-in-circle marker) on images. The BufferedImage variants copy the input with copyImage and
 * draw on the copy, so the caller's image is never changed; the Graphics2D variant draws straight
 * onto the given context. Arrows are built as polygons around the origin and moved into place with
 * a rotation and translation. Clipped arrows use the line intersection helpers to stop at the
 * image border.
 */
package com.torlelin.imagecache;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.WritableRaster;

public class ImageAnnotator {

	/**
	 * Builds the arrow lying on the x axis centred at the origin, then rotates it by the from-to
	 * angle and moves it to the midpoint. For (0,0) to (100,0) with width 8, the tail sits at
	 * x=-50, the head base at 26, the barbs at 18 and 24 above and below, and the tip at 50; after
	 * the shift to midpoint (50,0) the arrow runs from 0 to 100.
	 */
	public static Shape createArrowShape(Point fromPt, Point toPt, int lineWidth) {
		double ptDistance = fromPt.distance(toPt);

		Polygon tmpPoly = new Polygon();
		// The cast binds before the division, so a distance of 101.9 becomes 101 and then 50.
		int halfLength = (int) ptDistance / 2;
		int halfWidth = lineWidth / 2;

		// the arrow head size depends only on the line width, not on the length

		// arrow tail
		tmpPoly.addPoint(-halfLength, halfWidth);
		// arrow head base
		tmpPoly.addPoint(halfLength - lineWidth * 3, halfWidth);

		// arrow head far corner
		tmpPoly.addPoint(halfLength - lineWidth * 4, lineWidth * 3);

		// arrow tip
		tmpPoly.addPoint(halfLength, 0);

		// arrow head far corner
		tmpPoly.addPoint(halfLength - lineWidth * 4, -lineWidth * 3);

		// arrow head base
		tmpPoly.addPoint(halfLength - lineWidth * 3, -halfWidth);

		// Closes the shaft's lower edge back at the tail.
		tmpPoly.addPoint(-halfLength, -halfWidth);

		// calculate the midpoint
		Point midPoint = midpoint(fromPt, toPt);

		// rotate around origin and move
		double rotate = Math.atan2(toPt.y - fromPt.y, toPt.x - fromPt.x);

		AffineTransform transform = new AffineTransform();

		transform.translate(midPoint.x, midPoint.y);
		transform.rotate(rotate);

		return transform.createTransformedShape(tmpPoly);
	}

	/**
	 * Truncates toward zero, so (0,0) and (3,-3) give (1,-1).
	 */
	private static Point midpoint(Point pt1, Point pt2) {
		return new Point((int) ((pt1.x + pt2.x) / 2d), (int) ((pt1.y + pt2.y) / 2d));
	}

	/**
	 * Copies the raster data into a new image with the same color model, so later drawing leaves
	 * the source untouched.
	 */
	public static BufferedImage copyImage(BufferedImage bi) {
		ColorModel cm = bi.getColorModel();
		boolean isAlphaPremultiplied = cm.isAlphaPremultiplied();
		WritableRaster raster = bi.copyData(null);
		return new BufferedImage(cm, raster, isAlphaPremultiplied, null);
	}

	public static BufferedImage drawRectangle(BufferedImage img, Rectangle r) {
		return drawRectangle(img, r, Color.RED);
	}

	public static BufferedImage drawArrow(BufferedImage img, Point from, Point to, boolean clip) {
		return drawArrow(img, from, to, clip, 8, Color.RED);
	}

	public static BufferedImage drawArrow(BufferedImage img, Point from, Point to, boolean clip, int lineWidth,
			Color color) {
		if (img == null)
			return null;

		Rectangle r = new Rectangle(img.getWidth(), img.getHeight());

		// Clipping happens only when the target point lies outside the image; the start point is
		// never adjusted.
		if (clip && !r.contains(to)) {
			Point[] ips = getLineRectIntersections(new Line2D.Float(from, to), r);

			for (Point ip : ips) {
				// The intersections are for the infinite line, so only a point on the image border
				// that lies strictly between from and to on x or y is used. Edges are tried in the
				// order top, bottom, left, right, and the first match wins.
				if (ip != null && ip.x >= r.x && ip.x <= r.x + r.width && ip.y >= r.y && ip.y <= r.y + r.height
						&& ((from.x > ip.x && to.x < ip.x) || (from.x < ip.x && to.x > ip.x)
						|| (from.y > ip.y && to.y < ip.y) || (from.y < ip.y && to.y > ip.y))) {
					to = ip;
					break;
				}
			}
		}

		BufferedImage imgOut = copyImage(img);
		Graphics2D g2d = imgOut.createGraphics();
		g2d.setColor(color);

		// Create a stroke and assign it to the graphics context
		BasicStroke wideStroke = new BasicStroke(4.0f);
		g2d.setStroke(wideStroke);

		g2d.fill(createArrowShape(from, to, lineWidth));

		return imgOut;
	}

	/**
	 * With accurate set, both arrows point from pos1 and pos2 toward pos; otherwise both start at
	 * pos and point outward. Each drawArrow call makes its own copy, so the result is the second
	 * copy.
	 */
	public static BufferedImage drawDoubleArrow(BufferedImage img, Point pos, Point pos1, Point pos2,
			boolean accurate, boolean clip, int lineSize, Color color) {
		BufferedImage imgOut = null;

		if (accurate) {
			imgOut = drawArrow(drawArrow(img, pos1, pos, clip, lineSize, color), pos2, pos, clip, lineSize, color);
		} else {
			imgOut = drawArrow(drawArrow(img, pos, pos1, clip, lineSize, color), pos, pos2, clip, lineSize, color);
		}

		return imgOut;
	}

	/**
	 * Leaves the context's color and stroke changed after it returns.
	 */
	public static void drawArrow(Graphics2D g2d, Point from, Point to, int lineWidth, Color color) {

		g2d.setColor(color);

		// Create a stroke and assign it to the graphics context
		BasicStroke wideStroke = new BasicStroke(4.0f);
		g2d.setStroke(wideStroke);

		g2d.fill(createArrowShape(from, to, lineWidth));
	}

	/**
	 * Returns the crossings with the top, bottom, left and right edges, in that order; an entry is
	 * null where the line is parallel to that edge.
	 */
	public static Point[] getLineRectIntersections(final Line2D line, Rectangle r) {
		Point[] pts = new Point[4];

		pts[0] = getLineIntersection(line, new Line2D.Double(r.getX(), r.getY(), r.getX() + r.getWidth(), r.getY()));
		pts[1] = getLineIntersection(line, new Line2D.Double(r.getX(), r.getY() + r.getHeight(), r.getX()
				+ r.getWidth(), r.getY() + r.getHeight()));
		pts[2] = getLineIntersection(line, new Line2D.Double(r.getX(), r.getY(), r.getX(), r.getY() + r.getHeight()));
		pts[3] = getLineIntersection(line, new Line2D.Double(r.getX() + r.getWidth(), r.getY(), r.getX() + r.getWidth(),
				r.getY() + r.getHeight()));

		return pts;
	}

	/**
	 * Intersects the two infinite lines through the segments using the determinant formula and
	 * truncates to int. For (0,0)-(10,10) and (0,10)-(10,0) the denominator is -200, both
	 * numerators are -1000, and the result is (5,5).
	 */
	public static Point getLineIntersection(Line2D line1, Line2D line2) {
		double x1, y1, x2, y2, x3, y3, x4, y4;

		x1 = line1.getX1();
		y1 = line1.getY1();
		x2 = line1.getX2();
		y2 = line1.getY2();

		x3 = line2.getX1();
		y3 = line2.getY1();
		x4 = line2.getX2();
		y4 = line2.getY2();

		Point result = null;

		// parallel lines have no intersection
		double denominator = (x1 - x2) * (y3 - y4) - (y1 - y2) * (x3 - x4);

		// A zero denominator means the lines are parallel or the same line, so null is returned.
		if (denominator != 0.0) {
			result = new Point((int) (((x3 - x4) * (x1 * y2 - y1 * x2) - (x1 - x2) * (x3 * y4 - y3 * x4)) / denominator),
					(int) (((y3 - y4) * (x1 * y2 - y1 * x2) - (y1 - y2) * (x3 * y4 - y3 * x4)) / denominator));
		}

		return result;
	}

	public static BufferedImage drawRectangle(BufferedImage img, Rectangle r, Color color) {
		return drawRectangle(img, r, color, new BasicStroke(4.0f));
	}

	public static BufferedImage drawRectangle(BufferedImage img, Rectangle r, Color color, Stroke stroke) {
		return drawRectangle(img, r, color, stroke != null ? stroke : new BasicStroke(4.0f), null);
	}

	/**
	 * A null image gives null and a null rectangle gives an unmodified copy; when xorColor is
	 * given, pixels are XORed with it instead of painted over.
	 */
	public static BufferedImage drawRectangle(BufferedImage img, Rectangle r, Color color, Stroke stroke, Color xorColor) {
		if (img == null)
			return null;
		BufferedImage imgOut = copyImage(img);

		if (r == null)
			return imgOut;

		Graphics2D g2d = imgOut.createGraphics();
		g2d.setColor(color);
		g2d.setStroke(stroke);
		if (xorColor != null) {
			g2d.setXORMode(xorColor);

		}

		g2d.drawRect((int) r.x, (int) r.y, (int) r.width, (int) r.height);

		return imgOut;
	}

	public static BufferedImage drawCircle(BufferedImage img, Point pos, Color color) {

		return drawCircle(img, pos, color, 2);

	}

	/**
	 * size is the radius: the oval's bounding box starts at pos minus size and spans 2*size, so
	 * the default of 2 gives a 4-pixel circle.
	 */
	public static BufferedImage drawCircle(BufferedImage img, Point pos, Color color, int size) {

		if (img == null)
			return null;

		BufferedImage imgOut = copyImage(img);

		if (pos == null)
			return imgOut;

		// Create a stroke and assign it to the graphics context
		BasicStroke wideStroke = new BasicStroke(4.0f);

		Graphics2D g2d = imgOut.createGraphics();
		g2d.setColor(color);
		g2d.setStroke(wideStroke);
		g2d.drawOval(pos.x - size, pos.y - size, size * 2, size * 2);

		return imgOut;

	}

	public static BufferedImage drawCrossCircle(BufferedImage img, Point pos, Color color) {

		if (img == null)
			return null;

		BufferedImage imgOut = copyImage(img);

		if (pos == null)
			return imgOut;

		int thickness = 4;
		int radius = 2;

		// Create a stroke and assign it to the graphics context
		BasicStroke wideStroke = new BasicStroke(thickness);

		Graphics2D g2d = imgOut.createGraphics();
		g2d.setColor(color);
		g2d.setStroke(wideStroke);
		g2d.drawOval(pos.x - radius, pos.y - radius, radius * 2, radius * 2);

		int size = 50;
		// Integer halving makes each cross line run 22 pixels on either side of pos, inside the
		// 50-pixel outer circle.
		int crossSize = 45;

		g2d.setStroke(new BasicStroke(5));
		g2d.drawLine(pos.x - crossSize / 2, pos.y - crossSize / 2, pos.x + crossSize / 2, pos.y + crossSize / 2);
		g2d.drawLine(pos.x - crossSize / 2, pos.y + crossSize / 2, pos.x + crossSize / 2, pos.y - crossSize / 2);

		g2d.drawOval(pos.x - size / 2, pos.y - size / 2, size, size);

		return imgOut;

	}
}
