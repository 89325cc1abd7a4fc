/*
 * Collects rendering settings into one ImageOptions object through chained setters, then wraps
 * that object in an ImageRenderer. build passes the same options object rather than a copy, so
 * setters called after build also change renderers already built.
 */
package com.torlelin.image.agent;

import com.torlelin.image.ImageRegion;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

public class ImageRendererBuilder {

    private final ImageOptions options;

    public ImageRendererBuilder() {
        this.options = new ImageOptions(this);
    }

    /**
     * Points and rectangles are cloned on the way in, so later changes to the caller's objects do
     * not reach the options; passing null clears the setting.
     */
    public ImageRendererBuilder setClip(final Rectangle clip) {
        this.options.clip = (clip == null ? null : ((Rectangle) clip.clone()));
        return this;
    }

    public ImageRendererBuilder setOffset(final Point offset) {
        this.options.offset = (offset == null ? null : ((Point) offset.clone()));
        return this;
    }

    public ImageRendererBuilder setAnchor(final Point anchor) {
        this.options.anchor = (anchor == null ? null : ((Point) anchor.clone()));
        return this;
    }

    public ImageRendererBuilder setCursor(final Point cursor) {
        this.options.cursor = (cursor == null ? null : ((Point) cursor.clone()));
        return this;
    }

    public ImageRendererBuilder setDrawCursor(final boolean drawCursor) {
        this.options.drawCursor = drawCursor;
        return this;
    }

    public ImageRendererBuilder setDrawMarkers(final boolean drawMarkers) {
        this.options.drawMarkers = drawMarkers;
        return this;
    }

    public ImageRendererBuilder setScaleEnabled(final boolean scaleEnabled) {
        this.options.scaleEnabled = scaleEnabled;
        return this;
    }

    /**
     * Copies only position, width and height into a new ImageRegion; no other state of the given
     * region is carried over.
     */
    public ImageRendererBuilder setImage(final ImageRegion image) {

        this.options.image = (image == null ? null : ImageRegion.newBuilder().withPosition(image.getPosition()).withWidth(image.getWidth())
                .withHeight(image.getHeight()).build());

        return this;
    }

    /**
     * Region and size are stored as fresh objects built from the given numbers, and neither setter
     * can clear them back to null.
     */
    public ImageRendererBuilder setRegion(final int x, final int y, final int width, final int height) {
        this.options.region = new Rectangle(x, y, width, height);
        return this;
    }

    public ImageRendererBuilder setSize(final int width, final int height) {
        this.options.size = new Dimension(width, height);
        return this;
    }

    public ImageRenderer build() {
        return new ImageRenderer(this.options);
    }

}
