/*
 * Interface, extending ImageModel, for a project of images. It exposes its name, file, path and
 * bounds, its tags, layers and items, and a changed flag with a getter and setter. Several methods
 * take a BufferedImage or Frame2 with a Rectangle area and return an ImageRegion. It defines no
 * behaviour, so the implementing class sets the rules for these calls.
 */
package com.torlelin.imagestudio.model;

import com.torlelin.image.ObjectSource;
import com.torlelin.image.ImageModel;
import com.torlelin.image.ImageRegion;
import com.torlelin.image.ImageItem;
import com.torlelin.image.ComplexObject;
import com.torlelin.device.screen.Frame2;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

public interface ImageProject extends ImageModel {

    public String getName();

    public void doAction();

    /**
     * These getters return ArrayList rather than List, so each implementation must hand back that
     * concrete type.
     */
    public ArrayList<ComplexObject> getTags();

    public ArrayList<ObjectSource> getLayers();

    public ArrayList<ImageItem> getItems();

    public ImageRegion addItem(ImageItem imgItem, BufferedImage imgTypeNative, int border, Rectangle rectangle);

    public java.awt.Rectangle getBounds();

    public java.awt.Point findPoint(BufferedImage template, Rectangle imageListArea);

    public String[] getNames();

    public boolean isSameAs(ImageProject proj);

    public File getFile();

    public boolean isChanged();

    public void setChanged(boolean b);

    public ImageRegion addNamedItem(String name, BufferedImage imgTypeNative, int border, Rectangle imageListArea, Point point, boolean b);

    public int indexOfTag(ComplexObject createTagProject);

    public int lastIndexOfTag(ComplexObject file);

    public boolean hasTag(String newName, boolean includeFolder);

    public ImageRegion addDeviceItem(Frame2 frame, Rectangle imageListArea);

    public ImageRegion addItemAfter(String name, BufferedImage imgTypeNative, boolean anchor, Rectangle lastImageRegion, ImageRegion lastImage);

	public void updateDeviceItem(Frame2 frame, boolean swipe, Rectangle openImageArea);

	public String getPath();
}
