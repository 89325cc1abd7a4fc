/*
 * Base for search threads: it holds the inputs of one search for a ComplexObject in an image area.
 * It also holds the shared ImageSearchState that subclasses write into and an optional listener.
 */
package com.torlelin.image;

import com.torlelin.image.agent.ElementQuery;
import com.torlelin.imagestudio.model.Project;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;

public abstract class ImageSearchThread extends Thread {
	protected ComplexObject target;
	protected BufferedImage image;
	protected ImageSearchState state;
	protected Rectangle rect;
	protected int index;
	protected boolean countOnly= 			false;
	protected DeviceDriver owner;
	protected ImageSearchListener listener;
	protected boolean strict= false;
	protected Rectangle excludeRect;
	protected Project project= null;
	protected ElementQuery agent;
	
	public void setListener(ImageSearchListener listener) {
		this.listener = listener;
	}

	
	public ImageSearchThread(DeviceDriver owner, ComplexObject target, BufferedImage image, Rectangle where, 
			int index, boolean countOnly, ImageSearchState state, boolean strict, Rectangle excludeRect, 
			Project project, ElementQuery agent) {
		this.owner= owner;
		this.target= target;
		this.image= image;
		this.rect= where;
		// OcrSearchThread uses index to pick which match to keep.
		this.index= index;
		this.state= state;
		this.countOnly= countOnly;
		// A null area means the whole image, so image must then be non-null.
		if (rect== null)
			rect= new Rectangle(image.getWidth(), image.getHeight());
		this.strict= strict;
		this.excludeRect= excludeRect;
		this.project= project;
		this.agent= agent;
	}

}
