/*
 * Wraps a BBField as a dump-tree node and, on the first init call, builds its children, screen
 * bounds, and text and class properties. Only sub-elements that have both an origin and a size
 * become children, each with this node as parent; init does not initialise them. The text property
 * comes from the field's text, else its label, else its options joined with "|", so options
 * {"a","b"} give "a|b".
 */
package com.torlelin.device;

import com.torlelin.dumptree.DumpTreeNode;
import com.torlelin.device.dump.DumpPropertyBuilder;
import com.torlelin.image.agent.bb.uinative.BBField;

import java.awt.Point;
import java.awt.Rectangle;

public class ViewNode extends DumpTreeNode
{
    private BBField source = null;
    
    public ViewNode(BBField source, ViewNode parent, String tagName)
    {
	super(parent, tagName);
	this.source = source;
    }
    
    @Override
    public void init()
    {
	// Repeat calls return at once; the flag is set only after every property has been filled.
	if (init)
	    return;
	if (source.SubElements != null)
	{
	    for (BBField field : source.SubElements)
	    {
		if (field.origin != null && field.size != null)
		    children.add(new ViewNode(field, this, null));
	    }
	}
	
	Point pos = source.getScreenOrigin();
	bounds        = new Rectangle(pos.x, pos.y, source.size.width, source.size.height);
	// Visible bounds share the same Rectangle object as bounds, with no clipping applied.
	visibleBounds = bounds;
	
	if (source.text != null)
	    properties.put("text", new DumpPropertyBuilder().setType("text").
					         setValue(source.text).
						 setSearchable(false).
						 build());
	else if (source.label != null)
	    properties.put("text", new DumpPropertyBuilder().setType("text").
					         setValue(source.label).
						 setSearchable(false).
						 build());
	else if (source.options != null)
	{
	    StringBuffer buf = new StringBuffer();
	    for (int i=0; i<source.options.length; i++)
	    {
		if (i != 0)
		    buf.append("|");
		buf.append(source.options[i]);
	    }
	    properties.put("text", new DumpPropertyBuilder().setType("text").
					         setValue(buf.toString()).
						 setSearchable(false).
						 build());
	}

	properties.put("class", new DumpPropertyBuilder().setType("class").
					         setValue(source.clazz).
						 setSearchable(false).
						 build());

	init = true;
    }
}
