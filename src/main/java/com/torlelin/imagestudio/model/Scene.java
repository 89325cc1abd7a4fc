/*
 * Holds one captured screen, made of an image, the type of device it came from, its size, a zoom
 * factor and an optional DumpSelector, backed by a PNG file. Two sidecar files sit next to that
 * file: "<name>.properties" for originator, width and height, and "<name>.dump.xml" for the dump.
 * load and getImage read the image and sidecars lazily, while write stores the image and then both
 * sidecars. Equality and hashing use the file alone.
 */
package com.torlelin.imagestudio.model;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;

import com.torlelin.image.locator.DumpSelector;
import com.torlelin.imagecache.CachedImage;

public class Scene implements SceneInfo {

	private static Logger _log = Logger.getLogger(Scene.class);

    private File file;
    /**
     * Null means the image is not loaded; a holder whose getImage returns null is also treated as
     * unloaded by getImage.
     */
    private CachedImage imageHolder = null;
    private double zoomFactor = 1;
	private DeviceType originator = DeviceType.UNKNOWN;
	/**
	 * -1 marks an unknown size until a constructor or the properties sidecar sets it.
	 */
	private int width = -1;
	private int height = -1;
	DumpSelector dump = null;

    /**
     * With load false nothing is read now, and getImage loads the file on first access.
     */
    public Scene(File file, boolean load, DeviceType originator, int width, int height) {
        this.file = file;
		this.originator = originator;
		this.width = width;
		this.height = height;
        if (load) {
        	load();
        }
    }

    public Scene(CachedImage cachedImage, File file, DeviceType originator, int width, int height) {
        this.imageHolder = cachedImage;
        this.file = file;
		this.originator = originator;
		this.width = width;
		this.height = height;
    }
    
    public Scene(BufferedImage image, File file, DeviceType originator, int width, int height) {
    	this.imageHolder  = new CachedImage(image);
        this.file = file;
		this.originator = originator;
		this.width = width;
		this.height = height;
    }
    
    /**
     * The image file is read only when no holder exists, and a read failure becomes a
     * RuntimeException. Values in the properties sidecar override the ones passed to the
     * constructor. Errors there are only printed, so values read before the error still apply, for
     * example an originator followed by an unreadable width. The dump is loaded whenever none is
     * set, even if the image was already held.
     */
    public void load() {
        if (imageHolder == null) {
        	try {
				this.imageHolder = new CachedImage(ImageIO.read(file));
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
        	
            try {
                File prop = new File(file.getParentFile(), file.getName() + ".properties");
                if (prop.exists()) {
                    Properties p = new Properties();
                    FileReader reader = new FileReader(prop);
                    p.load(reader);
                    reader.close();
                    
                    if (p.containsKey("originator")) {
                    	originator = DeviceType.valueOf(p.getProperty("originator"));
                    }
                    
					if (p.containsKey("width")) {
						this.width = Integer.parseInt(p.getProperty("width"));
					}
					
					if (p.containsKey("height")) {
						this.height = Integer.parseInt(p.getProperty("height"));
					}
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }        	
        }
        
        if (getDump() == null) {
        	loadDumpXml();
        }
    }

	private void loadDumpXml() {
		try {
			File prop = new File(file.getParentFile(), file.getName() + ".dump.xml");
			if (prop.exists()) {
	        	setDump(DumpSelector.load(prop));
			}
		} catch (Throwable e) {
		    e.printStackTrace();
		}
	}
    
    /**
     * Drops the image and the dump, so the next getImage reads the PNG and the dump sidecar again.
     */
    public void release() {
    	setDump(null);
    	imageHolder = null;
    }

    @Override
	public File getFile() {
        return file;
    }

    void setFile(File file) {
        this.file = file;
    }
    
    @Override
	public synchronized BufferedImage getImage() {
        if (imageHolder != null) {
        	BufferedImage ret = imageHolder.getImage();
        	if (ret != null) {
				return ret;
			} else {
				this.imageHolder = null;
			}
        }
        load();
        if (imageHolder == null) {
			_log.error("Could not load scene's image from " + file.getAbsolutePath());
			return null;
        }
        return imageHolder.getImage();
    }
    
	/**
	 * Creates the parent folders and writes the image as PNG. A failure while saving the
	 * properties sidecar is logged and the dump is still saved, but if the PNG write fails,
	 * neither sidecar is written.
	 */
	public void write() {
		try {
			file.getParentFile().mkdirs();
			ImageIO.write(imageHolder.getImage(), "png", file);
            try {
                Properties p = new Properties();
                p.setProperty("originator", originator.name());
				p.setProperty("width", Integer.toString(width));
				p.setProperty("height", Integer.toString(height));
                File propFile = new File(file.getParentFile(), file.getName() + ".properties");
                FileWriter fileWriter = new FileWriter(propFile);
                p.store(fileWriter, null);
                fileWriter.close();
            } catch (Throwable e) {
            	_log.error("Error: prop not saved!", e);
            }
            saveDumpXml();
		} catch (Exception e) {
			_log.error(e);
		}
	}

	/**
	 * Runs only when a dump is set, so an older dump.xml is left on disk when the dump is null.
	 */
	private void saveDumpXml() {
		try {
			if (dump != null) {
				File prop = new File(file.getParentFile(), file.getName() + ".dump.xml");
				dump.saveDump(prop);
			}
		} catch (Throwable e) {
			_log.error("Error: dump not saved!", e);
		}
	}

	@Override
	public double getZoomFactor() {
		return zoomFactor;
	}

	public void setZoomFactor(double zoomFactor) {
		this.zoomFactor = zoomFactor;
	}

	@Override
	public DeviceType getOriginator() {
		return originator;
	}

	@Override
	public int getWidth() {
		return width;
	}

	@Override
	public int getHeight() {
		return height;
	}

	public DumpSelector getDump() {
		return dump;
	}

	public void setDump(DumpSelector dump) {
		this.dump = dump;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((file == null) ? 0 : file.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Scene other = (Scene) obj;
		if (file == null) {
			if (other.file != null)
				return false;
		} else if (!file.equals(other.file))
			return false;
		return true;
	}

	@Override
	public Object getDumpObject() {
		return getDump();
	}
	
}
