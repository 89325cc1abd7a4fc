/*
 * Operations for driving a Chrome browser: navigation, running JavaScript, waiting for page loads,
 * listing and switching tabs, and closing.
 */
package com.torlelin.device.chrome;

import java.util.List;

public interface ChromeController {
	void navigate(String url);

	String executeJavaScript(String javascriptCode, long timeout);

	boolean waitForPageToLoad(long timeout);

	void close();

	boolean isCurrentTabActive(int tabId);

	String getActiveTabId();

	List<String> getTabIdList();

	boolean switchToTab(String tabId);
}
