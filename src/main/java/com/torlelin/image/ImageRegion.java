/*
 * A rectangular match region on a screen, plus drawing of such regions onto screenshots. A region
 * keeps the ImageRegionFields object that ImageRegionBuilder.build() hands over, without copying
 * it. Builder calls made after build() therefore still change the region, and two build() calls on
 * one builder share one state. copy() and clone() go through a fresh builder to make an
 * independent region.
 */
package com.torlelin.image;

import com.torlelin.device.dump.DumpNode;
import com.torlelin.device.screen.Frame2;
import com.torlelin.imagecache.ImageAnnotator;
import com.torlelin.logging.Log4jConfigurator;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import org.apache.log4j.Logger;
import org.openqa.selenium.WebElement;

public final class ImageRegion implements Cloneable {
	private final ImageRegionFields fields;
	public static ImageRegionBuilder newBuilder() { return new ImageRegionBuilder(); }


	/**
	 * Used only to warn when scaling fails in drawRegions.
	 */
	private static Logger _log = Log4jConfigurator.getLogger(ImageRegion.class);

	ImageRegion(ImageRegionFields fields) {
		this.fields = fields;
	}
	
	/**
	 * The center uses integer halves, so Rectangle(10, 20, 5, 7) gives center (12, 23). The corner
	 * is that same Point instance, so moving one moves the other.
	 */
	public static ImageRegionBuilder fromRectangle(Rectangle r) {
		return newBuilder()
			.withPosition(new Point(r.x, r.y))
			.withWidth(r.width)
			.withHeight(r.height)
			.withCenter(new Point(r.x + r.width/2, r.y + r.height/2))
			.cornerAtCenter();
	}
	
	@Override
	public String toString() {
		StringBuffer result = new StringBuffer();
		result.append("pos: " + getPosition() + ", width " + getWidth() + ", height: " + getHeight());
		return result.toString();
	}
	
	/**
	 * Points, template and screen are copied; the search and fallback entries refer to the same
	 * nodes as this region.
	 */
	public ImageRegion copy() {
		// The element is not passed on, so the copy's WebElement is null. Corner and center are
		// cloned separately, so the copy never shares one Point between them.
		return newBuilder()
			.withPosition(getPosition() == null ? null : (Point)getPosition().clone())
			.withCenter(getCenter() == null ? null : (Point)getCenter().clone())
			.withCorner(getCorner() == null ? null : (Point)getCorner().clone())
			.withWidth(getWidth())
			.withHeight(getHeight())
			.withTemplate(getTemplate() == null ? null : getTemplate().copyFor(getTemplate().getComplexObject()))
			.withScreen(getScreen() == null ? null : getScreen().copy())
			.withColor(getColor())
			.withThreshold(getThreshold())
			.withTextMode(getTextMode())
			.withTextStyle(getTextStyle())
			.withFont(getFont())
			.withFontSize(getFontSize())
			.withSearchElement(getSearchElement())
			.withFallbackElement(getFallbackElement())
			.build();
	}
	

	public Point getPosition() { return fields.position; }
	public void setPosition(Point newPosition) { fields.position = newPosition; }

	public Point getCenter() { return fields.center; }

	public Point getCorner() { return fields.corner; }

	public int getWidth() { return fields.width; }
	public void setWidth(int newWidth) { fields.width = newWidth; }

	public int getHeight() { return fields.height;	 }
	public void setHeight(int newHeight) { fields.height = newHeight; }

	public ImageItem getTemplate() { return fields.template; }
	public void setTemplate(ImageItem newTemplate) { fields.template = newTemplate; }

	public Frame2 getScreen() { return fields.screen; }

	public int getColor() { return fields.color; }

	public int getThreshold() { return fields.threshold; }

	public String getTextMode() { return fields.textMode; }

	public String getTextStyle() { return fields.textStyle; }

	public String getFont() { return fields.font; }

	public int getFontSize() { return fields.fontSize; }

	public WebElement getElement() { return fields.element; }

	public void setElement(WebElement newElement) { fields.element = newElement; }

	public DumpNode getSearchElement() { return fields.searchElement; }

	public DumpNode getFallbackElement() { return fields.fallbackElement; }

	/**
	 * Needs a non-null position; an unset width or height stays -1.
	 */
	public Rectangle asRectangle() {
		return new Rectangle(getPosition().x, getPosition().y, getWidth(), getHeight());
	}

	/**
	 * Works on a crop of image, with rect defaulting to the whole image. Only the region outlines
	 * are shifted by rect's origin; dashRect, the arrow points and radiusPoint go to
	 * ImageAnnotator as given.
	 */
	public static BufferedImage drawRegions(BufferedImage image, Rectangle rect, Dimension imageSize, Rectangle dashRect,
			Color color, Point fromPoint, Point toPoint, Point radiusPoint, boolean bi,boolean pinchInOut,  ImageRegion...regions){
		
		if (rect == null)
			rect = new Rectangle(image.getWidth(), image.getHeight());
		BufferedImage img = ImageUtils.crop(image, rect);
		
		if (regions != null) {
		for (ImageRegion imageReg : regions) {
			if (imageReg == null)
				continue;
			// A child graphics context keeps the stroke from leaking, and it is disposed after
			// each outline. A null color leaves the default.
			Graphics g = img.getGraphics().create();
			if (color != null)
				g.setColor(color);
			int x = imageReg.getPosition().x;
			int y =imageReg.getPosition().y;
			
			x = x - rect.x;
			y = y -rect.y;
			
			if (g instanceof Graphics2D) {
				
			    BasicStroke wideStroke = new BasicStroke(4);
			    ((Graphics2D)g).setStroke(wideStroke);
			}
			
			
			// The outline starts 2 px above and left of the region and ends at its far edges. A
			// region at (100, 50), 20x10, with rect at (80, 40) draws at (18, 8), 22x12.
			g.drawRect(x-2, y-2,imageReg.getWidth()+2, imageReg.getHeight()+2);
			
			g.dispose();
		}
		
		
		// This step and the arrow and circle steps sit inside the regions null check. An explicit
		// null array skips them, while an empty varargs call still draws them.
		if (dashRect != null) {
			float dash1[] = { 8.0f };
			 BasicStroke dashed =
			 new BasicStroke(4.0f,
			                    BasicStroke.CAP_BUTT,
			                    BasicStroke.JOIN_BEVEL,
			                    4.0f, dash1, 0.0f);
			
			img = ImageAnnotator.drawRectangle(img, dashRect,Color.GREEN, dashed);
		}
		
		if (fromPoint != null && toPoint != null) {
			// With bi, two arrows share the midpoint, so from (0, 0) and to (100, 40) meet at (50,
			// 20). pinchInOut points them outward from it; otherwise they point inward.
			if (bi) {
				Point middle = new Point((fromPoint.x+toPoint.x)/2,(fromPoint.y+toPoint.y)/2);
				if (pinchInOut) {
					img = ImageAnnotator.drawArrow(img, middle, fromPoint, false, 10,  Color.RED);
					img = ImageAnnotator.drawArrow(img, middle, toPoint, false, 10,  Color.RED);
				}
				else {
					img = ImageAnnotator.drawArrow(img, fromPoint,middle , false, 10,  Color.RED);
					img = ImageAnnotator.drawArrow(img,toPoint,middle , false, 10,  Color.RED);
					}
				
				}
			else
				img = ImageAnnotator.drawArrow(img, fromPoint,toPoint , false, 10,  Color.RED);
		
		
		}
		
		if (radiusPoint != null) {
			img = ImageAnnotator.drawCircle(img, radiusPoint,Color.RED);
				}
		}
		// If scaling fails, the failure is logged and the unscaled crop is returned.
		if (imageSize != null)
			try {
				img = ImageUtils.scale(img, imageSize.width, imageSize.height);
			} catch (Exception ex) {
				_log.warn("Could not scale image", ex);
			}
		
		
		
		return img;
	}

	/**
	 * Delegates to copy() rather than super.clone(), so CloneNotSupportedException is never
	 * thrown.
	 */
	@Override
	public Object clone() {
		return copy();
	}
	

}
