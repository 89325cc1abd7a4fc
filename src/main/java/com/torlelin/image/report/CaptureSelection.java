/*
 * Holds one screen capture for a report step: the image in a CachedImage, the captured rectangle,
 * and optional arrow, anchor and highlight points. renderImage draws these annotations onto the
 * image when asked. Each change to the image, region or points rebuilds the thumbnail, sized to
 * the step table's row height and default width. getDisplayImage shows that thumbnail, or a shared
 * error or busy icon. A video file given at construction is copied into the report's video folder.
 */
package com.torlelin.image.report;

import com.torlelin.application.StudioConfig;
import com.torlelin.image.ImageUtils;
import com.torlelin.image.roll.RollRole;
import com.torlelin.imagecache.CachedImage;
import com.torlelin.imagecache.ImageAnnotator;
import com.torlelin.imagecache.ResizeMode;

import imagestudio.ImageStudioApp;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * Contains object for holding selected crop coordinate on screen.
 * 
 * 
 */
public class CaptureSelection {
	/**
	 * Placeholder icons shared by every capture and loaded once in the static block below.
	 */
	protected static BufferedImage errorImage, busyImage;
	private static Logger _log = Logger.getLogger(CaptureSelection.class);
	private static URL errorIconUrl = ImageStudioApp.class
			.getResource("/imagestudio/resources/errorDialog.png");
	private static URL busyIconUrl = ImageStudioApp.class
			.getResource("/imagestudio/resources/busyicons/busy.jpg");

	static {
		// If a read fails, the error is only logged. The image that failed stays null, and so does
		// busyImage if its read was never reached.
		try {
			errorImage = ImageIO.read(errorIconUrl);
			busyImage = ImageIO.read(busyIconUrl);
		} catch (IOException e) {
			_log.error("Can't read images", e);
		}
	}

	public RollRole rollMode=RollRole.NO_ROLL;
	public String caption = null;
	public boolean hasImage = false;
	protected ImagePreviewDialog previewDialog = null;
	protected CachedImage imageHolder = null;
	protected String videoFile = null;
	protected Rectangle region = null;
	/**
	 * success and busy choose the placeholder icon in getDisplayImage; success is checked first.
	 */
	protected boolean success = true;
	/**
	 * One arrow from firstPoint to secondPoint, drawn only when both are set and no rectangle is
	 * drawn.
	 */
	protected Point firstPoint = null, secondPoint = null;
	/**
	 * Anchor pair drawn as two mirrored arrows; anchorFirst sets the argument order.
	 */
	protected Point anchorPoint = null, movePoint = null;
	protected boolean anchorFirst = true;
	protected Point highlightPoint = null;
	protected boolean busy = false;

	public CaptureSelection(){}
	/**
	 * @param image
	 *            {Buffered Image} of captured region.
	 * @param region
	 *            {Rectangle} captured.
	 */
	public CaptureSelection(BufferedImage image, Rectangle region) {
		this(new CachedImage(image), region);
	}
	public CaptureSelection(BufferedImage image, Rectangle region,String videoFile) {
		this(new CachedImage(image), region,videoFile);
	}
	public CaptureSelection(CachedImage image, Rectangle region) {
		this(image, region,null);
	}
	/**
	 * The thumbnail is built from the passed holder and region before hasImage is set from whether
	 * the holder is null.
	 */
	public CaptureSelection(CachedImage image, Rectangle region,String videoFile) {
		this.imageHolder = image;
		this.region = region;
		StepTable tbl = ReportRecorder.getInstance().view.getContentPanel()
				.getTable();
		int h = tbl.getRowHeight();
		int w = ReportRecorder.getInstance()
				.getView().getContentPanel().getTable().getDefaultWidth();
		this.imageHolder.createThumbnail(region, new Dimension(w, h),
				ResizeMode.SHRINK);

		if (image != null) {
			hasImage = true;
		}
		// A failed copy only prints the stack trace. videoFile is still stored afterwards.
		if (videoFile!=null){
			try {
				String videoFolder = ReportRecorder.getInstance().getReportPath()
						+ File.separator + "video";
				FileUtils.copyFileToDirectory(new File(videoFile), new File(
						videoFolder));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		this.videoFile=videoFile;
	}
	public boolean isSuccess() {
		return success;
	}
	public ImagePreviewDialog getPreviewDialog() {
		return previewDialog;
	}
	public ImagePreviewDialog setPreviewDialog(ImagePreviewDialog previewDialog) {
		this.previewDialog = previewDialog;
		return this.previewDialog;
	}
	public BufferedImage getImage(){
		return renderImage(null);
	}
	public BufferedImage renderImage(BufferedImage image
			) {
		// With no image passed, the holder's image is used; a null holder leaves image null.
		if (null==image) image = (BufferedImage) (imageHolder==null?imageHolder:imageHolder.getImage());
		BufferedImage img = image;
		// Only one kind of annotation is drawn. The region rectangle wins unless manual mode is
		// on, then the drag arrow, then the anchor arrows.
		if (region != null
				&& !StudioConfig.isManualMode()) {
			img = ImageAnnotator.drawRectangle(img, region);
		} else if (firstPoint != null && secondPoint != null) {
			img = ImageAnnotator.drawArrow(img, firstPoint, secondPoint, true);
		} else if (anchorPoint != null && movePoint != null) {
			// Mirrors movePoint vertically about the anchor and keeps the anchor's x. For example,
			// anchor (100,200) and move (150,260) give flipped (100,140).
			Point flippedPoint = new Point((int) anchorPoint.getX(),
					(int) (2 * anchorPoint.getY() - movePoint.getY()));
			// When true, movePoint and flippedPoint are passed first and the anchor second;
			// otherwise the anchor is passed first.
			if (anchorFirst) {
				img = ImageAnnotator.drawArrow(img, movePoint, anchorPoint, true);
				img = ImageAnnotator.drawArrow(img, flippedPoint, anchorPoint, true);
			} else {
				img = ImageAnnotator.drawArrow(img, anchorPoint, movePoint, true);
				img = ImageAnnotator.drawArrow(img, anchorPoint, flippedPoint, true);
			}
		}
		// The highlight cross is drawn on top of whichever annotation was chosen above.
		if (highlightPoint != null) {
			img = ImageAnnotator.drawCrossCircle(img, highlightPoint, Color.RED);
		}
		return img;
	}

	public void setImageHolder(CachedImage holder) {
		// A null holder is ignored and the previous image and thumbnail are kept.
		if (holder == null) return;
		hasImage = true;
		this.imageHolder = holder;
		StepTable tbl = ReportRecorder.getInstance().view.getContentPanel()
				.getTable();
		int h = tbl.getRowHeight();
		int w = ReportRecorder.getInstance()
				.getView().getContentPanel().getTable().getDefaultWidth();
		this.imageHolder.createThumbnail(region, new Dimension(w, h),
				ResizeMode.SHRINK);
	}

	public void saveImage(File file,boolean withAnnotations) {
		// With annotations, the rendered image is written and failures are logged. Without them,
		// the cached image saves itself.
		if (withAnnotations) {
			BufferedImage image = getImage();
			try {
				ImageUtils.saveImage(image, file);
			} catch (Exception e) {
				_log.error("Can't save image to "+file, e);
			}
		} else {
			imageHolder.saveToFile(file);
		}
	}

	public void setImage(BufferedImage image) {
		setImageHolder(new CachedImage(image));
	}
	public Rectangle getRegion() {
		return region;
	}

	public void setRegion(Rectangle region) {
		this.region = region;
		StepTable tbl = ReportRecorder.getInstance().view.getContentPanel()
				.getTable();
		int h = tbl.getRowHeight();
		int w = ReportRecorder.getInstance()
				.getView().getContentPanel().getTable().getDefaultWidth();
		this.imageHolder.createThumbnail(this.region, new Dimension(w, h),
				ResizeMode.SHRINK);

	}

	public void setDragPoints(Point p1, Point p2) {
		this.firstPoint = p1;
		this.secondPoint = p2;
		// Rebuilds the thumbnail with the current region, the same way setRegion does.
		StepTable tbl = ReportRecorder.getInstance().view.getContentPanel()
				.getTable();
		int h = tbl.getRowHeight();
		int w = ReportRecorder.getInstance()
				.getView().getContentPanel().getTable().getDefaultWidth();
		this.imageHolder.createThumbnail(this.region, new Dimension(w, h),
				ResizeMode.SHRINK);

	}

	public void setAnchorPoints(Point anchorPoint, Point movePoint,
			boolean anchorFirst) {
		this.anchorPoint = anchorPoint;
		this.movePoint = movePoint;
		this.anchorFirst = anchorFirst;
		StepTable tbl = ReportRecorder.getInstance().view.getContentPanel()
				.getTable();
		int h = tbl.getRowHeight();
		int w = ReportRecorder.getInstance()
				.getView().getContentPanel().getTable().getDefaultWidth();
		this.imageHolder.createThumbnail(this.region, new Dimension(w, h),
				ResizeMode.SHRINK);

	}
	public Image getDisplayImage() {
		// The error icon takes priority over the busy icon; only a successful, idle capture shows
		// its thumbnail.
		if (!success) {
			return errorImage;
		} else if (busy) {
			return busyImage;
		}
		return imageHolder.getThumbnail();
	}
	public File getFile() {
		return imageHolder.getFile();
	}
}
