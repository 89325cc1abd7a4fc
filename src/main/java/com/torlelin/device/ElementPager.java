/*
 * Steps through an iOS device's UI tabs one call at a time, keeping the tab index, mode, tab map
 * and found flag between calls. Each advance first asks the device whether the tab at index is
 * visible. When that check succeeds, its answer becomes found and paging ends with hasNext false.
 * Only when JavaScript cannot be evaluated does a fallback decide whether to move to the next
 * index or open the next tab.
 */
package com.torlelin.device;

import com.torlelin.device.dump.DumpNode;
import com.torlelin.device.ios.CannotEvaluateJSException;

import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

class ElementPager {
    /**
     * Stays false until an advance sets it.
     */
    private boolean hasNext;
    private DumpNode node;
    private Integer index;
    private int mode;
    private Map<Integer, Pair<String, String>> tabs;
    private boolean found;
    final BaseIosDevice device;

    public ElementPager(BaseIosDevice device, DumpNode node, Integer index, int mode, Map tabs, boolean found) {
        this.device = device;
        this.node = node;
        this.index = index;
        this.mode = mode;
        this.tabs = tabs;
        this.found = found;
    }

    public boolean hasNext() {
        return hasNext;
    }

    public Integer getIndex() {
        return index;
    }

    public boolean isFound() {
        return found;
    }

    public ElementPager advance() {
        try {
            found = device.isTabVisible(index);
        } catch (CannotEvaluateJSException e1) {
            // When the fallback finds the tab, index moves on by one and more tabs are reported.
            found = BaseIosDevice.checkTabFallback(device, index, found);
            if (found) {
                index = index + 1;
                hasNext = true;
                return this;
            }
            // Mode 0 closes the current tab and ignores failures; any other mode reloads the tab
            // map from the device.
            if (mode == 0) {
                try {
                    BaseIosDevice.closeTab(device, index);
                } catch (Exception e) {
                    // ignore
                }
            } else {
                tabs = device.resetTabs();
            }
            try {
                // Cleared first, so if openNextTab throws, index stays null and paging ends below.
                index = null; // reset index before going to the next UI tab
                index = BaseIosDevice.openNextTab(device, node, null, tabs);
            } catch (Exception e) {
                // ignore
            }
            if (index != null) {
                hasNext = true;
                return this;
            }
        }
        hasNext = false;
        return this;
    }
}
