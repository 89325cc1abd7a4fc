/*
 * Keeps one image of an element as a PNG file in the current project, held in memory through a
 * SoftCachedImage, together with its match settings (scanner, similarity, scaling range) and the
 * scene it was cut from. The file path, main color, width, height, recognition result and scaled
 * variants are each computed on first use and cached. setImage and setScanner clear the cached
 * recognition result, and setImage also clears custom data. Scene data round-trips through a
 * ".properties" sidecar next to the image: save writes it, setFile reads it back, and fromElement
 * builds an item from XML.
 */
package com.torlelin.image;

import com.torlelin.image.scanners.AlternateScanner;
import com.torlelin.image.scanners.DefaultScanner;
import com.torlelin.image.scanners.FontScanner;
import com.torlelin.imagecache.SoftCachedImage;
import com.torlelin.imagestudio.model.FileUtils;
import com.torlelin.imagestudio.model.ImageLoader;
import com.torlelin.imagestudio.model.ImageProject;
import com.torlelin.imagestudio.model.DeviceType;
import com.torlelin.imagestudio.model.ProjectManager;
import com.torlelin.imagestudio.model.Scene;
import com.torlelin.imagestudio.model.SceneManager;
import com.torlelin.imagestudio.model.ZoneManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.apache.commons.io.output.StringBuilderWriter;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/*
 * Holds the data for an Element/Zone subItem
 */

public final class FileImageItem implements ImageItem {

    private String name = null;
    /**
     * Integer.MAX_VALUE means not yet computed; getMainColor then takes the first dominant color
     * of the image, or returns 0 without caching while no image is set.
     */
    private int mainColor = Integer.MAX_VALUE;
    /**
     * Default similarity, replaced by setSettings or by a "similarity" attribute in fromElement.
     */
    private int similarity = 97;
    private boolean dirty = false;
    private DeviceType originator = DeviceType.UNKNOWN;
    /**
     * Originator width and height stay -1 until a scene is loaded, the sidecar supplies them, or
     * the three-argument setOriginator is called.
     */
    private int originatorWidth = -1;
    private int originatorHeight = -1;

    /**
     * min and max are percentages below and above full size, and jump is the step generateScales
     * uses; with min and max both at 0, no scales are made.
     */
    private int min = 0;
    private int max = 0;
    private int jump = 1;
    private ComplexObject complexObject = null;
    /**
     * -1 means unknown; getWidth and getHeight then read the size from the image and cache it.
     */
    private int height = -1, width = -1;
    private String originatorName = null;
    private int originatorX = -1;
    private int originatorY = -1;
    private ArrayList<ImageItem> scales = null;

    /**
     * Filled lazily from the scanner's getKey and nulled by setImage and setScanner, since it
     * depends on both the image and the scanner.
     */
    private Object recognitionResult;
    /**
     * True when the scanner is ScalingScanner, or after generateScales has built scaled copies.
     */
    private boolean specialScanner = false;
    private Object customData;
    /**
     * Null until setImage is called; getImage, deleteImage and resetImageFromCopy dereference it,
     * so setImage must come first.
     */
    private SoftCachedImage imageHolder;
    private String id;

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public int computeMainColor(BufferedImage image) {
        // Only the image passed on the first call made while a holder is set decides the cached
        // color; later calls return that value whatever their argument.
        if (mainColor == Integer.MAX_VALUE) {
            if (imageHolder == null) {
                return 0;
            }
            mainColor = ImageUtils.getDominantColors(image)[0].getRGB();
        }
        return mainColor;
    }

    @Override
    public int getMainColor() {
        if (mainColor == Integer.MAX_VALUE) {
            if (imageHolder == null) {
                return 0;
            }
            mainColor = ImageUtils.getDominantColors(getImage())[0].getRGB();
        }
        return mainColor;
    }

    @Override
    public void setMainColor(int mainColor) {
        this.mainColor = mainColor;
    }

    @Override
    public int getSimilarity() {
        return similarity;
    }

    @Override
    public void setSimilarity(int similarity) {
        this.similarity = similarity;
    }

    /**
     * @return the originator
     */
    @Override
    public DeviceType getOriginator() {
        return originator;
    }

    /**
     * Private; outside code sets the device together with its size through the public
     * three-argument overload.
     */
    private void setOriginator(DeviceType originator) {
        this.originator = originator;
    }

    public int getOriginatorWidth() {
        return originatorWidth;
    }

    private void setOriginatorWidth(int originatorWidth) {
        this.originatorWidth = originatorWidth;
    }

    public int getOriginatorHeight() {
        return originatorHeight;
    }

    private void setOriginatorHeight(int originatorHeight) {
        this.originatorHeight = originatorHeight;
    }

    @Override
    public int getMin() {
        return min;
    }

    @Override
    public void setMin(int min) {
        this.min = min;
    }

    @Override
    public int getMax() {
        return max;
    }

    @Override
    public void setMax(int max) {
        this.max = max;
    }

    @Override
    public int getJump() {
        return jump;
    }

    @Override
    public void setJump(int jump) {
        this.jump = jump;
    }

    @Override
    public int getOriginatorX() {
        return originatorX;
    }

    @Override
    public void setOriginatorX(int originatorX) {
        this.originatorX = originatorX;
    }

    @Override
    public int getOriginatorY() {
        return originatorY;
    }

    @Override
    public void setOriginatorY(int originatorY) {
        this.originatorY = originatorY;
    }

    private void setScales(ArrayList<ImageItem> scales) {
        this.scales = scales;
    }

    @Override
    public void setRecognitionResult(Object recognitionResult) {
        this.recognitionResult = recognitionResult;
    }

    @Override
    public boolean usesSpecialScanner() {
        return specialScanner;
    }

    private void setSpecialScanner(boolean specialScanner) {
        this.specialScanner = specialScanner;
    }

    @Override
    public Object getCustomData() {
        return customData;
    }

    @Override
    public void setCustomData(Object customData) {
        this.customData = customData;
    }

    @Override
    public BufferedImage getImage() {
        return imageHolder.getImage();
    }

    @Override
    public void deleteImage() {
        imageHolder.deleteImage();
    }

    private ImageMatcher scanner = null;

    @Override
    public ImageMatcher getScanner() {
        return scanner;
    }

    private File file;

    @Override
    public boolean hasFile() {
        return file != null;
    }

    @Override
    public File getFile() {
        // The path is chosen once and then kept. It is a unique name built from getName plus
        // ".PNG", placed in a folder for the element's zone (or the selected zone when the element
        // has none) under the current project's directory. A current project must exist.
        if (file == null) {
            String name = getName();

            ImageProject zone = findZone();
            if (zone == null)
            {
                zone = ZoneManager.getInstance().getSelectedZone();
            }
            if (zone != null) {
                // The zone name is sanitized, trimmed and sanitized again; if that leaves it
                // empty, the file goes straight into the project directory.
                String zoneName = FileUtils.sanitizeFileName(FileUtils.sanitizeFileName(zone.getName()).trim());
                if (!zoneName.isEmpty()) {
                    // setFile also reads a sidecar if one already sits at the new path.
                    setFile(FileUtils.uniqueFile(new File(ProjectManager.getInstance().getCurrentProject().getDirectory(), zoneName), name + ".PNG"));
                    return file;
                }

            }
            setFile(FileUtils.uniqueFile(ProjectManager.getInstance().getCurrentProject().getDirectory(), name + ".PNG"));
        }
        return file;
    }

    private ImageProject findZone() {
        if (complexObject != null) {
            return ZoneManager.getInstance().findZoneOf(complexObject);
        }
        return null;
    }

    @Override
    public int getWidth() {
        // The size is read once and cached. setImage does not reset it, so a new image of another
        // size keeps the old value until setWidth or setHeight is called.
        if (width == -1) {
            width = getImage().getWidth();
        }
        return width;
    }

    @Override
    public void setWidth(int width) {
        this.width = width;
    }

    @Override
    public int getHeight() {
        if (height == -1) {
            height = getImage().getHeight();
        }
        return height;
    }

    @Override
    public void setHeight(int height) {
        this.height = height;
    }

    @Override
    public BufferedImage loadSourceImage() {
        // Returns null when no scene name is recorded or the scene cannot be loaded.
        if (getOriginatorName() == null) {
            return null;
        }
        Scene scene = SceneManager.getInstance().loadScene(getOriginatorName());
        if (scene == null) {
            return null;
        }
        return scene.getImage();
    }

    @Override
    public boolean cropToOriginator() {
        BufferedImage sceneImage = loadSourceImage();
        if (sceneImage == null) {
            return false;
        }
        // Crops at the recorded scene position using the current width and height; getSubimage
        // throws if that rectangle leaves the scene image. Example: an origin of (10, 20) with a
        // 50x30 image needs a scene at least 60 wide and 50 high.
        setImage(sceneImage.getSubimage(getOriginatorX(), getOriginatorY(), getWidth(), getHeight()));
        return true;

    }

    @Override
    public ComplexObject getComplexObject() {
        return complexObject;
    }

    @Override
    public void setComplexObject(ComplexObject complexObject) {
        this.complexObject = complexObject;
    }

    @Override
    public String getName() {
        // With no own name set, the element's name is used, so a complexObject is then required.
        if (name != null) {
            return name;
        }
        return complexObject.getName();
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public synchronized Object getRecognitionResult() {
        // Synchronized so that concurrent callers compute the key only once; a scanner must be
        // set.
        if (recognitionResult == null) {
            setRecognitionResult(getScanner().getKey(this));
        }
        return recognitionResult;
    }

    @Override
    public String getOriginatorName() {
        if (originatorName == null) {
            return null;
        }
        // Only the last path component is returned; for example, "scenes/home.png" gives
        // "home.png".
        return new File(originatorName).getName();
    }

    @Override
    public void setOriginatorName(String originatorName) {
        this.originatorName = originatorName;
        // When the scene loads, its device and size replace the originator fields; otherwise those
        // fields keep their earlier values.
        if (originatorName != null) {
            Scene scene = SceneManager.getInstance().loadScene(originatorName);
            if (scene != null) {
                setOriginator(scene.getOriginator());
                setOriginatorWidth(scene.getWidth());
                setOriginatorHeight(scene.getHeight());
            }
        }
    }

    public void setOriginator(DeviceType originator, int originatorWidth, int originatorHeight) {
        setOriginator(originator);
        setOriginatorWidth(originatorWidth);
        setOriginatorHeight(originatorHeight);
    }

    @Override
    public ImageItem copyFor(ComplexObject complexObject) {
        FileImageItem item = new FileImageItem();
        item.setComplexObject(complexObject);
        item.name = name;
        // The path is copied only when it has already been chosen, so copying never triggers
        // getFile's lazy path creation.
        if (file != null) {
            item.setFile(getFile());
        }
        item.setMainColor(getMainColor());
        item.setSimilarity(getSimilarity());
        item.setSpecialScanner(usesSpecialScanner());
        item.setOriginatorX(getOriginatorX());
        item.setImage(getImage());
        // After setImage, which clears custom data; the copy holds the same image.
        item.setCustomData(getCustomData());
        item.setScanner(getScanner());

        // setOriginatorName reloads the scene and may overwrite the device and size; the explicit
        // setters below then restore the source's values.
        item.setOriginatorName(getOriginatorName());
        item.setOriginatorY(getOriginatorY());
        item.setOriginator(getOriginator());

        item.setOriginatorHeight(getOriginatorHeight());
        item.setOriginatorWidth(getOriginatorWidth());

        // The copy gets the same list object. Inside generateScales the list is assigned before
        // any copies are made, so this getScales returns that list instead of generating again.
        item.setScales(getScales());

        item.setMin(getMin());
        item.setMax(getMax());
        item.setJump(getJump());
        // Width and height are copied last, and may first be computed from this item's image.
        item.setWidth(getWidth());
        item.setHeight(getHeight());
        return item;
    }

    @Override
    public void generateScales() {
        // Both early returns leave scales null, so each getScales call tries again.
        if (getMin() == 0 && getMax() == 0) { // do nothing
            return;
        }

        if (!com.torlelin.image.scanners.ScalingScanner.getInstance().equals(getScanner())) {
            return;
        }
        setScales(new ArrayList<ImageItem>());
        // size runs from 1 - min% up to but not including 1 + max%, in steps of jump%. Example:
        // min 10, max 5 and jump 10 give 0.9 and 1.0; the next value, 1.1, passes 1.05 and the
        // loop stops. jump must be positive for the loop to end.
        for (double size = (1 - getMin() / 100.0); size < (1 + getMax() / 100.0); size += (getJump() / 100.0)) {
            // Each copy is taken from this item and then given its own scaled image.
            FileImageItem item = (FileImageItem) copyFor(complexObject);
            item.setImage(ImageUtils.scaleImage(this.getImage(), size));
            getScales().add(item);
        }

        setSpecialScanner(true);
    }

    @Override
    public String[] getSearchOrder() {

        String[] retVal = null;
        // Returns scanner names in the order to try them; the scanner must be set, since equals is
        // called on it.
        if (getScanner().equals(AlternateScanner.getInstance())) {
            retVal = new String[]{AlternateScanner.getInstance().getName(), com.torlelin.image.scanners.SecondaryScanner.getInstance().getName(), DefaultScanner.getInstance().getName()};
        } else if (getScanner().equals(DefaultScanner.getInstance()) || getScanner().equals(com.torlelin.image.scanners.VariantScanner.getInstance()) || getScanner().equals(com.torlelin.image.scanners.SecondaryScanner.getInstance())) {
            retVal = new String[]{DefaultScanner.getInstance().getName(), com.torlelin.image.scanners.SecondaryScanner.getInstance().getName(), AlternateScanner.getInstance().getName()};
        } else {
            retVal = new String[]{getScanner().getName()};
        }

        return retVal;
    }

    @Override
    public ArrayList<ImageItem> getScales() {
        // Builds the scaled copies lazily on the first call.
        if (scales == null) {
            generateScales();
        }
        return scales;
    }

    @Override
    public void setFile(File file) {
        this.file = file;
        if (file != null) {
            // if .properties file exists - load info to class
            String name = file.getName();
            // The last four characters are dropped to form the sidecar name, so "button.PNG"
            // becomes "button.properties"; this assumes a three-letter extension.
            name = name.substring(0, name.length() - 4);
            File properties = new File(file.getParentFile(), name + ".properties");
            if (properties.exists()) {
                try {
                    Properties props = new Properties();
                    FileReader reader = new FileReader(properties);
                    props.load(reader);
                    reader.close();
                    // Nothing is read unless the scene name is present. Then originator.x and
                    // originator.y must parse; if either fails, the outer catch skips the
                    // remaining keys, while the scene name already set stays.
                    if (props.containsKey("scene.originator.name")) {
                        setOriginatorName(props.getProperty("scene.originator.name"));
                        setOriginatorX(Integer.parseInt(props.getProperty("originator.x")));
                        setOriginatorY(Integer.parseInt(props.getProperty("originator.y")));
                        // These optional keys are applied after setOriginatorName, so when present
                        // they override the values taken from the scene; a bad value affects only
                        // its own key.
                        if (props.containsKey("originator")) {
                            try {
                                setOriginator(DeviceType.valueOf(props.getProperty("originator")));
                            } catch (Throwable e) { // ignore
                            }
                        }
                        if (props.containsKey("originator.width")) {
                            try {
                                setOriginatorWidth(Integer.valueOf(props.getProperty("originator.width")));
                            } catch (Throwable e) { // ignore
                            }
                        }
                        if (props.containsKey("originator.height")) {
                            try {
                                setOriginatorHeight(Integer.valueOf(props.getProperty("originator.height")));
                            } catch (Throwable e) { // ignore
                            }
                        }
                    }
                } catch (Exception e) { // ignore
                }

            }
        }

    }

    /**
     * Goes through setScanner, so the cached recognition result is also dropped.
     */
    public void setSettings(com.torlelin.image.settings.DefaultSettings settings) {
        setScanner(settings.getScanner());
        setSimilarity(settings.getSimilarity());
        setMin(settings.getMin());
        setMax(settings.getMax());
        setJump(settings.getJump());
    }

    @Override
    public void setScanner(ImageMatcher scanner) {
        this.setRecognitionResult(null);
        this.scanner = scanner;

        // A non-scaling scanner clears the flag even if generateScales set it earlier.
        if (com.torlelin.image.scanners.ScalingScanner.getInstance().equals(scanner)) {
            specialScanner = true;
        } else {
            specialScanner = false;
        }
    }

    /**
     * "0x" plus the top-left pixel's ARGB in hex, as a signed int; for example, an opaque red
     * pixel (-65536) gives "0x-10000". resetImageFromCopy does not update it.
     */
    protected String colorKey = null;

    @Override
    public void setImage(BufferedImage image) {
        setRecognitionResult(null);
        setCustomData(null);
        // Cached width, height and main color are kept; only the recognition result, custom data
        // and color key follow the new image.
        imageHolder = new SoftCachedImage(image);

        if (image != null) {
            colorKey = "0x" + Integer.toString(image.getRGB(0, 0), 16);
        }
    }


    @Override
    public void resetImageFromCopy() {
        BufferedImage img = imageHolder.getImage();
        // Doing deep clone
        BufferedImage newImg = ImageUtils.cloneImage(img);
        newImg = ImageUtils.normalizeImage(newImg);
        imageHolder = new SoftCachedImage(newImg);
    }

    @Override
    public void delete() {
        // getFile may first pick a fresh path when none is set. A missing image file or sidecar
        // makes delete return false, and that is logged as an error.
        if (!getFile().delete()) {
            Logger.getLogger(FileImageItem.class).error("Can't delete " + file.getName() + " from the hard drive");
        }
        String name = file.getName();
        name = name.substring(0, name.length() - 4);
        File properties = new File(file.getParentFile(), name + ".properties");
        if (!properties.delete()) {
            Logger.getLogger(FileImageItem.class).error("Can't delete " + properties.getName() + " from the hard drive");
        }
    }

    @Override
    public void save() {
        if (getFile() == null) {
            return;
        }
        boolean didRename = false;
        File oldFile = getFile(), oldProperties = null;
        String name = getFile().getName();
        oldProperties = new File(getFile().getParentFile(), name.substring(0, name.length() - 4) + ".properties");
        // A file named "tmp..." is moved, and so is one named "element..." when the item's name no
        // longer starts with "element": the path is cleared and getFile picks a new one from the
        // current name.
        if (name.startsWith("tmp") || (name.startsWith("element") && !getName().startsWith("element"))) {
            System.out.println("should change element name");
            didRename = true;
            this.file = null;
            getFile();
        }
        // The extension is taken after the last dot; "png" in any case goes through
        // ImageUtils.writePng, and other extensions go through ImageIO.
        int index = getFile().getName().lastIndexOf('.');
        String extension = getFile().getName().substring(index + 1);

        try {
            getFile().getParentFile().mkdirs();
            if (extension.equalsIgnoreCase("png")) {
                ImageUtils.writePng(getImage(), getFile());
            } // PNG
            else {
                ImageIO.write(getImage(), extension, getFile());
            }
            System.out.println("Save image file: " + getFile());
            // save associated properties ( originator )
            if (getOriginatorName() != null) {
                Properties props = new Properties();
                props.setProperty("scene.originator.name", getOriginatorName());
                props.setProperty("originator.x", Integer.toString(getOriginatorX()));
                props.setProperty("originator.y", Integer.toString(getOriginatorY()));

                props.setProperty("originator", getOriginator().name());
                props.setProperty("originator.width", String.valueOf(getOriginatorWidth()));
                props.setProperty("originator.height", String.valueOf(getOriginatorHeight()));

                name = getFile().getName();
                name = name.substring(0, name.length() - 4);
                File properties = new File(getFile().getParentFile(), name + ".properties");
                StringBuilderWriter sw = new StringBuilderWriter();
                props.store(sw, null);
                String string = sw.toString();
                // Properties.store begins its output with a timestamp comment line; dropping the
                // first line keeps that line out of the sidecar.
                int commentIndex = string.indexOf('\n');
                if (commentIndex >= 0) {
                    string = string.substring(commentIndex + 1);
                }
                FileWriter writer = new FileWriter(properties);
                writer.write(string);
                writer.close();
            }
        } catch (IOException e) {
            // An IOException propagates before the old files are deleted, so a failed move leaves
            // the originals in place.
            throw new RuntimeException(e);
        }
        // The old image and sidecar are removed only after the new ones have been written.
        if (didRename) {
            oldFile.delete();
            oldProperties.delete();
        }
    }

    public static FileImageItem fromElement(Element e, File root) {
        FileImageItem item = new FileImageItem();
        // A DOM Element returns an empty string for a missing attribute, and scannerFor maps that
        // to DefaultScanner.
        item.setScanner(scannerFor(e.getAttribute("scanner")));
        // Both slash styles are turned into the platform separator, so stored paths resolve on any
        // OS.
        String path = e.getAttribute("file").replace("\\", File.separator).replace("/", File.separator);
        // setFile comes before setImage, so the sidecar's scene data is read first.
        item.setFile(new File(root, path));
        String imgType = e.getAttribute("imageType");
        // An empty imageType is passed as -1.
        item.setImage(ImageLoader.loadImage(root, path, (imgType == null || imgType.isEmpty()) ? -1 : Integer.parseInt(imgType)));

        String colorStr = e.getAttribute("mainColor");
        if (colorStr != null && !colorStr.isEmpty()) {
            // The color is hex; for example, "ff0000" gives 16711680. Values above 7fffffff throw
            // NumberFormatException, whereas the fields below are decimal.
            item.setMainColor(Integer.parseInt(colorStr, 16));
        }
        String confStr = e.getAttribute("similarity");
        if (confStr != null && !confStr.isEmpty()) {
            item.setSimilarity(Integer.parseInt(confStr));
        }
        String minStr = e.getAttribute("min");
        if (minStr != null && !minStr.isEmpty()) {
            item.setMin(Integer.parseInt(minStr));
        }
        confStr = e.getAttribute("max");
        if (confStr != null && !confStr.isEmpty()) {
            item.setMax(Integer.parseInt(confStr));
        }
        confStr = e.getAttribute("jump");
        if (confStr != null && !confStr.isEmpty()) {
            item.setJump(Integer.parseInt(confStr));
        }
        return item;
    }

    private static ImageMatcher scannerFor(String scannerName) {

        ImageMatcher retVal = null;
        // Accepts the short names "font" and "default" as well as each scanner's getName; null and
        // any unknown name fall back to DefaultScanner.
        if (scannerName == null) {
            retVal = DefaultScanner.getInstance();
        } else if (scannerName.equals("font")) {
            retVal = FontScanner.getInstance();
        } else if (scannerName.equals("default")) {
            retVal = DefaultScanner.getInstance();
        } else if (scannerName.equals(FontScanner.getInstance().getName())) {
            retVal = FontScanner.getInstance();
        } else if (scannerName.equals(DefaultScanner.getInstance().getName())) {
            retVal = DefaultScanner.getInstance();
        } else if (scannerName.equals(com.torlelin.image.scanners.VariantScanner.getInstance().getName())) {
            retVal = com.torlelin.image.scanners.VariantScanner.getInstance();
        } else if (scannerName.equals(com.torlelin.image.scanners.SecondaryScanner.getInstance().getName())) {
            retVal = com.torlelin.image.scanners.SecondaryScanner.getInstance();
        } else if (scannerName.equals(AlternateScanner.getInstance().getName())) {
            retVal = AlternateScanner.getInstance();
        } else if (scannerName.equals(com.torlelin.image.scanners.ScalingScanner.getInstance().getName())) {
            retVal = com.torlelin.image.scanners.ScalingScanner.getInstance();
        } else {
            retVal = DefaultScanner.getInstance();
        }
        return retVal;
    }

}
