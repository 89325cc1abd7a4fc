/*
 * Extends Device with Windows Phone screen operations: screen size, orientation, scale, instrument
 * mode, the displayed and current page, view size, pivot index, and element lookup and
 * highlighting.
 */
package com.torlelin.image.agent.wp;

import com.torlelin.cloudagent.api.wp.WPDevicesService;
import com.torlelin.device.Device;
import com.torlelin.device.dump.DumpNode;
import com.torlelin.image.agent.wp.elements.WPElement;
import com.torlelin.imagestudio.model.TaskTimer;

import java.awt.Dimension;
import java.util.List;

import org.openqa.selenium.WebElement;

public interface WPScreenController extends Device {



    void setScreenSize(int frameId, Dimension dim);

    ActivationClient getCurrentScreen();

    WPDevicesService getDevicesService(int timeout);

    boolean applyInstrumentMode(boolean mode);

    void setOrientation(WPOrientation o);

    void setStarter(TaskTimer starter);
    
    void highlightElement(WebElement we);

    void setScale(int scale);

    WPNode getDisplayPage();

    void setDisplayPage(WPNode displayPage);

	WPNode getCurrentPage();

	void setCurrentPage(WPNode currentPage);

	int getViewWidth();
	
	int getViewHeight();

	void setViewWidth(int viewWidth);
	
	int getPivotIndex();

	void setPivotIndex(int pivotIndex);
	
	List<WebElement> findElements(DumpNode node);
	
	void setElements(List<WebElement> elements);
	
	/**
	 * CoordinateElementLocator calls findFirstElement to choose its element, then getScale to
	 * divide touch offsets by that element's scale.
	 */
	WebElement findFirstElement(List<WebElement> elements);
	
	double getScale(WPElement element);
	
}
