/*
 * Rasterises SVG content into ARGB images using the SVG Salamander library. String input is loaded
 * into the shared SVG universe to obtain a URI, and that URI is then drawn through an SVGIcon.
 */
package com.torlelin.imagecache;

import com.kitfox.svg.SVGCache;
import com.kitfox.svg.app.beans.SVGIcon;

import java.awt.image.BufferedImage;
import java.io.StringReader;
import java.net.URI;

import javax.annotation.Nullable;

public class SvgRenderer {
  public static BufferedImage renderSvg(String svgString, @Nullable String svgName) {
    StringReader reader = new StringReader(svgString);
    // When no name is given, one is made from the current time in milliseconds to serve as the
    // document's key in the universe.
    return renderSvg(SVGCache.getSVGUniverse().loadSVG(reader, svgName == null? "svgImage" + System.currentTimeMillis() : svgName));
  }
  public static BufferedImage renderSvg(URI svgUri) {
    SVGIcon svgIcon = new SVGIcon();
    svgIcon.setSvgURI(svgUri);
    // Sized from the icon's own width and height, with an alpha channel so uncovered areas stay
    // transparent.
    BufferedImage image = new BufferedImage(svgIcon.getIconWidth(), svgIcon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
    svgIcon.paintIcon(null, image.createGraphics(), 0, 0);
    return image;
  }
}
