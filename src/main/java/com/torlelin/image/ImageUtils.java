package com.torlelin.image;

import com.torlelin.logging.Log4jConfigurator;
import org.apache.log4j.Logger;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Static helpers on images: copy, crop, scale, rotate, save, and simple colour analysis.
 */
public final class ImageUtils {
	static final Logger log = Log4jConfigurator.getLogger(ImageUtils.class);

	private ImageUtils() {
	}

	public static BufferedImage cloneImage(BufferedImage img) {
		// TYPE_CUSTOM cannot be passed to the BufferedImage constructor, so such images are copied
		// as ARGB. The copy has its own pixels.
		BufferedImage copy = new BufferedImage(img.getWidth(), img.getHeight(),
				img.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : img.getType());
		Graphics2D g = copy.createGraphics();
		g.drawImage(img, 0, 0, null);
		g.dispose();
		return copy;
	}

	public static BufferedImage normalizeImage(BufferedImage img) {
		// Returns the same instance when already RGB, so the result is not always a copy.
		if (img.getType() == BufferedImage.TYPE_INT_RGB) {
			return img;
		}
		BufferedImage rgb = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = rgb.createGraphics();
		// RGB has no alpha, so transparent pixels come out white.
		g.drawImage(img, 0, 0, Color.WHITE, null);
		g.dispose();
		return rgb;
	}

	public static boolean contains(BufferedImage img, Point p) {
		// A null image holds no point; p itself must not be null.
		return img != null && p.x >= 0 && p.y >= 0 && p.x < img.getWidth() && p.y < img.getHeight();
	}

	/** Copy of the part of rect that lies inside the image. */
	public static BufferedImage crop(BufferedImage img, Rectangle rect) {
		// Only the overlap is copied: a 100x50 image and rect (90,40,20,20) give a 10x10 image. No
		// overlap gives null.
		Rectangle r = rect.intersection(new Rectangle(img.getWidth(), img.getHeight()));
		if (r.isEmpty()) {
			return null;
		}
		// getSubimage shares pixels with the source; cloning keeps the crop independent.
		return cloneImage(img.getSubimage(r.x, r.y, r.width, r.height));
	}

	public static BufferedImage cropImage(BufferedImage img, Rectangle rect) {
		return crop(img, rect);
	}

	public static BufferedImage scale(BufferedImage img, int width, int height) {
		// Sizes are clamped to 1 because BufferedImage rejects 0; alpha is kept only when the
		// source has it.
		BufferedImage out = new BufferedImage(Math.max(1, width), Math.max(1, height),
				img.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		Graphics2D g = out.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(img, 0, 0, out.getWidth(), out.getHeight(), null);
		g.dispose();
		return out;
	}

	public static BufferedImage scale(BufferedImage img, double factor) {
		// Each side is rounded on its own: a 101x50 image at 0.5 gives 51x25.
		return scale(img, (int) Math.round(img.getWidth() * factor), (int) Math.round(img.getHeight() * factor));
	}

	public static BufferedImage scaleImage(BufferedImage img, double factor) {
		return scale(img, factor);
	}

	public static BufferedImage resize(BufferedImage img, int width, int height) {
		return scale(img, width, height);
	}

	public static BufferedImage resizeImage(BufferedImage img, int width, int height) {
		return scale(img, width, height);
	}

	public static BufferedImage rotate(BufferedImage img, Rotation rotation) {
		if (rotation == null || rotation == Rotation._0) {
			// No rotation returns the same instance, not a copy.
			return img;
		}
		int w = img.getWidth(), h = img.getHeight();
		// Every rotation but 180 swaps width and height.
		boolean swap = rotation != Rotation._180;
		BufferedImage out = new BufferedImage(swap ? h : w, swap ? w : h,
				img.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		AffineTransform t = new AffineTransform();
		switch (rotation) {
		case _90:
			// The translate moves the turned image back into the output: for 200x100, pixel (0,0)
			// lands at (100,0) and (199,99) at (1,199).
			t.translate(h, 0);
			t.rotate(Math.PI / 2);
			break;
		case _180:
			t.translate(w, h);
			t.rotate(Math.PI);
			break;
		default:
			// Any value but _90 and _180 takes this branch, a quarter turn the other way.
			t.translate(0, w);
			t.rotate(-Math.PI / 2);
		}
		Graphics2D g = out.createGraphics();
		g.drawImage(img, t, null);
		g.dispose();
		return out;
	}

	public static PropertiedImage toPropertiedImage(BufferedImage img, Hashtable<String, ?> properties) {
		return new PropertiedImage(img, properties);
	}

	public static BufferedImage convert(BufferedImage img, Hashtable<String, ?> properties) {
		// Null in gives null out.
		return img == null ? null : toPropertiedImage(img, properties);
	}

	public static boolean isInside(List<Rectangle> rects, Point p) {
		return findSkipPosition(rects, p) != -1;
	}

	/** The x just right of the rectangle holding p, or -1 when no rectangle holds it. */
	public static int findSkipPosition(List<Rectangle> rects, Point p) {
		for (Rectangle r : rects) {
			if (r.contains(p)) {
				// The first rectangle in list order wins; e.g. x 10 and width 5 give 15. Right and
				// bottom edges are outside, per Rectangle.contains.
				return r.x + r.width;
			}
		}
		return -1;
	}

	/** The colours of the image, most frequent first. */
	@SuppressWarnings("unchecked")
	public static Color[] getDominantColors(BufferedImage img) {
		Map<Integer, ColorCount> counts = new HashMap<Integer, ColorCount>();
		for (int y = 0; y < img.getHeight(); y++) {
			for (int x = 0; x < img.getWidth(); x++) {
				// Alpha is dropped, so colours differing only in alpha count as one.
				int rgb = img.getRGB(x, y) & 0xffffff;
				ColorCount cc = counts.get(rgb);
				if (cc == null) {
					cc = new ColorCount();
					cc.color = new Color(rgb);
					counts.put(rgb, cc);
				}
				cc.count++;
			}
		}
		List<ColorCount> list = new ArrayList<ColorCount>(counts.values());
		list.sort(new DescendingCountComparator());
		Color[] colors = new Color[list.size()];
		for (int i = 0; i < colors.length; i++) {
			colors[i] = list.get(i).color;
		}
		return colors;
	}

	public static ColorName closestColor(int rgb) {
		// Integer.MIN_VALUE stands for no colour and maps to UNKNOWN.
		if (rgb == Integer.MIN_VALUE) {
			return ColorName.UNKNOWN;
		}
		// refs and names are parallel arrays and must stay in the same order. Earlier entries win
		// ties: grey (128,128,128) is 48387 from white and 49152 from black, so it gives WHITE.
		int[][] refs = { { 255, 255, 255 }, { 0, 0, 0 }, { 0, 0, 255 }, { 0, 255, 0 }, { 255, 255, 0 },
				{ 0, 255, 255 }, { 255, 0, 255 }, { 255, 0, 0 } };
		ColorName[] names = { ColorName.WHITE, ColorName.BLACK, ColorName.BLUE, ColorName.GREEN, ColorName.YELLOW,
				ColorName.CYAN, ColorName.MAGENTA, ColorName.RED };
		int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
		ColorName best = ColorName.UNKNOWN;
		long bestDist = Long.MAX_VALUE;
		for (int i = 0; i < refs.length; i++) {
			long d = sq(r - refs[i][0]) + sq(g - refs[i][1]) + sq(b - refs[i][2]);
			if (d < bestDist) {
				bestDist = d;
				best = names[i];
			}
		}
		return best;
	}

	private static long sq(int v) {
		return (long) v * v;
	}

	/**
	 * Pixels within tolerance percent (plus margin channel units) of color become black, all others white.
	 */
	public static BufferedImage toBlackAndWhite(BufferedImage img, int color, int tolerance, int margin) {
		// Integer division: tolerance 10 and margin 5 give 255*10/100+5 = 30. A pixel matches when
		// every channel is within that limit.
		int limit = 255 * tolerance / 100 + margin;
		int cr = (color >> 16) & 0xff, cg = (color >> 8) & 0xff, cb = color & 0xff;
		BufferedImage out = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < img.getHeight(); y++) {
			for (int x = 0; x < img.getWidth(); x++) {
				int p = img.getRGB(x, y);
				int d = Math.max(Math.abs(((p >> 16) & 0xff) - cr),
						Math.max(Math.abs(((p >> 8) & 0xff) - cg), Math.abs((p & 0xff) - cb)));
				out.setRGB(x, y, d <= limit ? 0 : 0xffffff);
			}
		}
		return out;
	}

	/**
	 * Whether at least threshold percent of the image, scaled to scaleRatio percent, has its most frequent colour.
	 */
	public static boolean isBlank(BufferedImage img, int threshold, int scaleRatio) {
		if (img == null) {
			return false;
		}
		// Scaled only for ratios 1 to 99; others use the image as is. Scaling never gives a zero
		// size, so colors[0] exists for any non-empty image.
		BufferedImage small = scaleRatio > 0 && scaleRatio < 100 ? scale(img, scaleRatio / 100.0) : img;
		Color[] colors = getDominantColors(small);
		int main = colors[0].getRGB() & 0xffffff, same = 0;
		for (int y = 0; y < small.getHeight(); y++) {
			for (int x = 0; x < small.getWidth(); x++) {
				if ((small.getRGB(x, y) & 0xffffff) == main) {
					same++;
				}
			}
		}
		// Long arithmetic keeps large images from overflowing; e.g. threshold 90 on 10x10 needs 90
		// matching pixels.
		return same * 100L >= (long) threshold * small.getWidth() * small.getHeight();
	}

	/** Whether the two images have the same size and at least threshold percent of equal pixels. */
	public static boolean isSimilar(BufferedImage a, BufferedImage b, int threshold) {
		if (a.getWidth() != b.getWidth() || a.getHeight() != b.getHeight()) {
			return false;
		}
		int[] pa = a.getRGB(0, 0, a.getWidth(), a.getHeight(), null, 0, a.getWidth());
		int[] pb = b.getRGB(0, 0, b.getWidth(), b.getHeight(), null, 0, b.getWidth());
		// This fast path compares alpha too; the loop below ignores it.
		if (Arrays.equals(pa, pb)) {
			return true;
		}
		long same = 0;
		for (int i = 0; i < pa.length; i++) {
			if ((pa[i] & 0xffffff) == (pb[i] & 0xffffff)) {
				same++;
			}
		}
		return same * 100 >= (long) threshold * pa.length;
	}

	private static String format(File file) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		// No dot gives "png"; the extension is lowercased, so "a.JPG" gives "jpg".
		return dot < 0 ? "png" : name.substring(dot + 1).toLowerCase();
	}

	public static void writeImage(BufferedImage img, File file) throws IOException {
		String format = format(file);
		// The JPEG and BMP writers take no alpha, so the image is flattened onto white first.
		// ImageIO.write returns false when no writer fits.
		BufferedImage out = "jpg".equals(format) || "jpeg".equals(format) || "bmp".equals(format) ? normalizeImage(img) : img;
		if (!ImageIO.write(out, format, file)) {
			throw new IOException("No image writer for " + file);
		}
	}

	public static void saveImage(BufferedImage img, File file) throws IOException {
		writeImage(img, file);
	}

	public static void writePng(BufferedImage img, File file) throws IOException {
		if (!ImageIO.write(img, "png", file)) {
			throw new IOException("No png writer for " + file);
		}
	}

	/** Writes a PNG that records dpi as its physical pixel size. */
	public static void saveWithDpi(File file, BufferedImage img, int dpi) throws IOException {
		ImageWriter writer = ImageIO.getImageWritersByFormatName("png").next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		IIOMetadata meta = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(img), param);
		IIOMetadataNode dim = new IIOMetadataNode("Dimension");
		for (String name : new String[] { "HorizontalPixelSize", "VerticalPixelSize" }) {
			IIOMetadataNode size = new IIOMetadataNode(name);
			// The standard metadata gives pixel size in millimetres: 25.4 mm per inch, so 96 dpi
			// gives about 0.2646.
			size.setAttribute("value", Double.toString(25.4 / dpi));
			dim.appendChild(size);
		}
		IIOMetadataNode root = new IIOMetadataNode("javax_imageio_1.0");
		root.appendChild(dim);
		meta.mergeTree("javax_imageio_1.0", root);
		try (ImageOutputStream out = ImageIO.createImageOutputStream(file)) {
			writer.setOutput(out);
			writer.write(null, new IIOImage(img, null, meta), param);
		} finally {
			// Released in finally so the writer is freed even when writing fails.
			writer.dispose();
		}
	}
}
