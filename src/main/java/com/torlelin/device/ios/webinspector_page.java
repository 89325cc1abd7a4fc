/*
 * JNA mirror of a native web-inspector page record: an int page number followed by title and url
 * pointers.
 */
package com.torlelin.device.ios;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class webinspector_page extends Structure {
	public int page_num;
	public Pointer title;
    public Pointer url;

    public webinspector_page() {
    	super();
    }
    /**
     * JNA lays the fields out in this order, so it has to match the native struct's declaration
     * order.
     */
    protected List<String> getFieldOrder() {
        return Arrays.asList(new String[] { "page_num", "title", "url" });
    }

	public webinspector_page(int _page_num, Pointer title, Pointer _url) {
		super();
		this.page_num = _page_num;
		this.title = title;
		this.url = _url;
	}

	/**
	 * Views a struct that already sits in native memory at p instead of allocating a new one.
	 */
	public webinspector_page(Pointer p) {
		super(p);
	}

}
