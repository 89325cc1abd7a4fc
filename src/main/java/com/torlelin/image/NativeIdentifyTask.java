/*
 * Runs a native locator search as a search thread. It builds an "attribute=value" query from the
 * element's device locator, asks the agent for either a count or the element's position, and
 * writes the outcome into the shared search state, notifying any listener at start and finish.
 */
package com.torlelin.image;

import com.torlelin.image.agent.ElementQuery;
import com.torlelin.imagestudio.model.Project;
import com.torlelin.logging.Log4jConfigurator;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;

public class NativeIdentifyTask extends ImageSearchThread {
    boolean useRecordedRegion;
    /**
     * Set to false when the agent call throws NullPointerException, which is read as
     * instrumentation being off.
     */
    boolean nativeEnabled = true;

    public NativeIdentifyTask(DeviceDriver owner, ComplexObject target,
            BufferedImage expectedRegion, Rectangle boundingBox, int index,
            boolean countOnly, ImageSearchState state,
            boolean useRecordedRegion, boolean smallScreenshot,
            Rectangle cropRect, Project project, ElementQuery agent) {
        super(owner, target, expectedRegion, boundingBox, index, countOnly,
                state, smallScreenshot, cropRect, project, agent);
        this.useRecordedRegion = useRecordedRegion;
    }

    @Override
    public void run() {
        if (listener != null) {
            listener.onStarted(this);
        }
        String xpath = target.getXpath(owner.getDeviceType());
        // Strips the prefix; for example, "xpath=//button" becomes "//button".
        if (xpath != null && xpath.startsWith("xpath=")) {
            xpath = xpath.substring("xpath=".length());
        }
        // The value is translated through the project's language properties when a project is
        // given.
        String attribute = target.getAttributeName(owner.getDeviceType()) + "="
                + (project != null ? project.getLanguageProperties().translate(xpath) : xpath);
        if (countOnly) {
            try {
                int count = agent.getElementCountInt("NATIVE", attribute, rect);
                // The count goes into ocrLast; other failures in this branch are dropped without
                // setting text.
                state.ocrLast = count;
                state.linkedFound = true;
            } catch (NullPointerException npe) {
                state.text = "Instrumentation off";
                nativeEnabled = false;
            } catch (Throwable t) {
                // ignored
            }
        } else {
            try {
                // With useRecordedRegion, null is passed in place of the search rectangle; the
                // "pos" entry of the result is cast to ImageRegion.
                ImageRegion matchRegion = (ImageRegion) agent.waitForElementToAppear("NATIVE", attribute, index, 10,
                        useRecordedRegion ? null : rect,
                        RecognitionMethod.NATIVE, false, null, false,
                        useRecordedRegion, excludeRect).get("pos");
                state.linkedRegion = matchRegion;
                state.linkedFound = true;
            } catch (NullPointerException npe) {
                state.text = "Instrumentation off";
                nativeEnabled = false;
            } catch (Throwable t) {
                state.text = t.getMessage();
            }
        }
        // The state is shared with the other tasks ImageIdentifier starts, so text set by any of
        // them also produces the error message here.
        if (state.text != null) {
            Log4jConfigurator.getLogger(this.getClass())
                    .debug("Native finish with error: " + state.text);
        } else {
            Log4jConfigurator.getLogger(this.getClass())
                    .debug("Native finish");
        }
        if (listener != null) {
            listener.onFinished(this, state);
        }
    }
}
