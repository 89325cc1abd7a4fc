/*
 * Mutable set of rendering settings filled by ImageRendererBuilder and read by ImageRenderer.
 * Geometry, cursor and image fields start null, cursor and marker drawing start off, and scaling
 * starts on.
 */
package com.torlelin.image.agent;

import com.torlelin.image.ImageRegion;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

class ImageOptions {

    final ImageRendererBuilder builder;

    Rectangle clip;
    Point offset;
    Point anchor;
    Point cursor;
    boolean drawCursor;
    boolean drawMarkers;
    boolean scaleEnabled;
    ImageRegion image;

    Rectangle region;
    Dimension size;

    ImageOptions(final ImageRendererBuilder builder) {

        this.builder = builder;

        this.clip = null;
        this.offset = null;
        this.anchor = null;
        this.cursor = null;
        this.drawCursor = false;
        this.drawMarkers = false;
        this.scaleEnabled = true;
        this.image = null;

        this.region = null;
        this.size = null;
    }

}
