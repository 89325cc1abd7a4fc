/*
 * Locates one element on a device screen by running each search that the element and device
 * support (image, OCR, native, hybrid) on worker pools that all write into one shared
 * ImageSearchState. Native and hybrid tasks go into a pool that runs first. In blocking mode,
 * image and OCR tasks go into a second pool that runs only when the first pass found no region;
 * otherwise they join the first pool.
 */
package com.torlelin.image;

import com.torlelin.image.agent.ElementQuery;
import com.torlelin.imagestudio.model.Project;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import org.apache.log4j.Logger;

public class ImageIdentifier {

    private static Logger _log = Logger.getLogger(ImageIdentifier.class);

    /**
     * Throws RuntimeException when the controller finds no visible element for the zone and name.
     */
    public ImageSearchState identify(ZoneController controller, DeviceDriver owner, String zone,
            String object, BufferedImage expectedRegion, Rectangle boundingRectangle, int index,
            boolean countOnly, long timeout, boolean isBlocking, boolean useRecordedRegion, String language, boolean isSmallScreenshot,
            Rectangle cropRect, Project project, String assetsRoot, ElementQuery agent) {
        long start = System.currentTimeMillis();
        _log.debug("(" + (System.currentTimeMillis() - start) + ") start identify");
        SearchThreadPool asyncPool = new SearchThreadPool();
        SearchThreadPool blockingPool = new SearchThreadPool();
        // Non-blocking mode uses one pool for every task, so image and OCR searches run alongside
        // the native and hybrid ones.
        if(!isBlocking){
            blockingPool = asyncPool;
        }
        ComplexObject target = controller.findVisibleElement(zone, object);
        ImageSearchState state = new ImageSearchState();
        if (target == null) {
            throw new RuntimeException("No complex object was found: " + zone + "\\" + object);
        }
        // Image and OCR searches need a screenshot region; without one, only native and hybrid
        // tasks can run.
        if (target.isImageEnabled() && expectedRegion != null) {
            blockingPool.add(new ImageSearcher(owner, target, expectedRegion, boundingRectangle, index, countOnly, state, isSmallScreenshot, cropRect));
        }
        if (target.isOcrEnabled() && expectedRegion != null) {
            blockingPool.add(new OcrSearchThread(owner, target, expectedRegion, boundingRectangle, index, countOnly, state, language, isSmallScreenshot,
                    cropRect, project));
        }
        ImageSearchThread nativeTask = null;
        if ((target.isNativeAndroid() && owner.getDeviceType() == com.torlelin.device.DeviceType.ANDROID)
                || (target.isNativeIos()
                && (owner.getDeviceType() == com.torlelin.device.DeviceType.IOS || owner.getDeviceType() == com.torlelin.device.DeviceType.IOS_APP))
                || (target.isNativeBb() && owner.getDeviceType() == com.torlelin.device.DeviceType.BB)
                || (target.isNativeWp() && owner.getDeviceType() == com.torlelin.device.DeviceType.WP8)) {
            nativeTask = new NativeIdentifyTask(owner, target, expectedRegion, boundingRectangle, index, countOnly, state, useRecordedRegion, isSmallScreenshot, cropRect, project, agent);
            asyncPool.add(nativeTask);
        }
        ImageSearchThread hybridTask = null;
        if(target.isHybridEnabled() &&
                (owner.getDeviceType() == com.torlelin.device.DeviceType.ANDROID ||
                        owner.getDeviceType() == com.torlelin.device.DeviceType.IOS || owner.getDeviceType() == com.torlelin.device.DeviceType.IOS_APP
                        || owner.getDeviceType() == com.torlelin.device.DeviceType.WP8)){
            hybridTask = new HybridSearcher(owner, target, expectedRegion, boundingRectangle, index, countOnly, state, useRecordedRegion, isSmallScreenshot, cropRect, project, assetsRoot, agent);
            asyncPool.add(hybridTask);
        }
        if (asyncPool.hasThreads()) {
            asyncPool.startAll();
            if (isBlocking) {
                // Blocking mode waits at least 60000 ms; for example, a timeout of 5000 still
                // allows up to 60000.
                asyncPool.waitUntilFinished(Math.max(timeout, 60000), state);
            } else {
                // After joinAll, the native and hybrid tasks each get up to 20000 ms more, and the
                // extra delay is logged.
                asyncPool.joinAll(timeout);
                if(nativeTask != null){
                    long start1 = System.currentTimeMillis();
                    try {
                        nativeTask.join(20000);
                    } catch (InterruptedException ignored) {
                    }
                    _log.debug("Native delay: "+ (System.currentTimeMillis() - start1));
                }
                if(hybridTask != null){
                    long start1 = System.currentTimeMillis();
                    try {
                        hybridTask.join(20000);
                    } catch (InterruptedException ignored) {
                    }
                    _log.debug("Hybrid delay: "+ (System.currentTimeMillis() - start1));
                }
            }
            // Non-blocking mode always returns here once any task has run. Blocking mode returns
            // only when a region was found, and otherwise falls back to image and OCR search.
            if (state.getRegion() != null || !isBlocking) {
                return state;
            }
        }
        // In non-blocking mode this is the first pool, and it is reached only when it held no
        // tasks, so nothing runs.
        if (blockingPool.hasThreads()) {
            blockingPool.startAll();
            blockingPool.waitUntilFinished(timeout, state);
        }
        return state;
    }

}
