/*
 * Contract for one image of an element: the picture, its file, the scanner and thresholds used to
 * match it, its scaled variants, and the scene position it came from. getOriginator uses the
 * imagestudio model DeviceType, not the device one used by ComplexObject.
 */
package com.torlelin.image;

import com.torlelin.imagestudio.model.DeviceType;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

public interface ImageItem {

    ComplexObject getComplexObject();

    ImageItem copyFor(ComplexObject newComplexObject);

    BufferedImage getImage();

    File getFile();

    int getHeight();

    int getWidth();

    int getMainColor();

    int getSimilarity();

    int getMax();

    int getMin();

    int getJump();

    ImageMatcher getScanner();

    void delete();

    BufferedImage loadSourceImage();

    int getOriginatorX();

    int getOriginatorY();

    /**
     * Scanner names in the order they should be tried.
     */
    String[] getSearchOrder();

    String getOriginatorName();

    Object getCustomData();

    Object getRecognitionResult();

    void setCustomData(Object customData);

    void setMax(int max);

    void setMin(int min);

    void setJump(int jump);

    void setMainColor(int computeMainColor);

    void resetImageFromCopy();

    boolean cropToOriginator();

    void setScanner(ImageMatcher scanner);

    void setSimilarity(int similarityThreshold);

    boolean hasFile();

    String getName();

    ArrayList<ImageItem> getScales();

    boolean usesSpecialScanner();

    void setName(String name);

    void setFile(File file);

    void setRecognitionResult(Object result);

    /**
     * Computes the main color from the given image, whereas getMainColor uses the item's own
     * image.
     */
    int computeMainColor(BufferedImage img);

    void deleteImage();

    void save();

    void setOriginatorX(int originatorX);

    void setOriginatorY(int originatorY);

    void setOriginatorName(String originatorName);

    void setComplexObject(ComplexObject object);

    void setImage(BufferedImage img);

    void generateScales();

    void setWidth(int width);

    void setHeight(int height);

    DeviceType getOriginator();

}
