/*
 * Runs the receive loop for one IosScreenImageReader: it pulls sliced screen updates from the
 * owner's screen client, composes them into the owner's frame and hands that frame to the
 * listener. Each update is either a full reset image or JSON draw metadata. The metadata's
 * instructions place rectangles taken from the attached bytes or from a uid cache. Rectangles used
 * in the latest frame stay in memory, other cached ones move to temp PNG files, and uids in
 * drop_uids are evicted after drawing. The loop also publishes bandwidth stats, and on any error
 * it stops by closing the owner.
 */
package com.torlelin.device.ios;

import com.torlelin.cloudagent.api.IosSlicedImage;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.DeviceOpenProgress;
import com.torlelin.device.ios.screen.ScreenListener;
import com.torlelin.utils.TempFileManager;
import com.torlelin.utils.concurrent.Duration;
import com.google.gson.Gson;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * Listens for screen images coming from the iOS agent.
 * Notifies the listener when a new image arrives.
 */
class ScreenImageTask implements Runnable {

    /**
     * Set by setStop and checked once per loop iteration, so a stop takes effect only after the
     * current read returns.
     */
    boolean stop;
    final IosScreenImageReader owner;

    public ScreenImageTask(IosScreenImageReader owner) {
        super();
        this.owner = owner;
        this.stop = false;
    }

    public void setStop() {
        this.stop = true;
    }

    public boolean isStopped() {
        return this.stop;
    }


    /**
     * Parses the JSON metadata with Gson and gives each instruction its own slice of the shared
     * byte block. For example, offset 100 with length 40 copies bytes 100 to 139. A length of 0
     * leaves the data null, which drawFrame reads as "take this rectangle from the cache". Returns
     * null for a null input.
     */
    private CachedScreenDraw decode_draw(IosSlicedImage sliced_draw){
        if (sliced_draw == null) {
            return null;
        }
        Gson gson = new Gson();
        byte [] data = sliced_draw.getSlicesData();
        String json_data = sliced_draw.getJsonMetadata();
        byte[] image8_6_data_cpy;
        long sliced_length = (data != null ? data.length : 0);
        IosScreenImageReader.log.trace("IOS IMAGE CACHING: Json Size: " + json_data.length() + " Image data Size: " + sliced_length);
        CachedScreenDraw cached_draw = gson.fromJson(json_data, CachedScreenDraw.class);
        for(int j=0; j < cached_draw.getInstractions().length;j++){
            CachedDrawInstruction instruction = cached_draw.getInstractions()[j];
            int image_offset = instruction.getRectangleOffset();
            int image_end   = instruction.getRectangleOffset() + instruction.getRectangleLength();
            image8_6_data_cpy = null;
            if (image_offset != image_end){
                image8_6_data_cpy = Arrays.copyOfRange(data, image_offset, image_end);
            }
            instruction.setData(image8_6_data_cpy);
        }
        return cached_draw;
    }

    /**
     * Draws one incremental frame into the owner's canvas. Returns the number of rectangle bytes
     * received, for the bandwidth stats.
     */
    private long drawFrame(CachedScreenDraw cached_draw) throws IOException {
        long bytes = 0;
        if (cached_draw != null) {
            BufferedImage image = null;
            BufferedImage rect_image;
            image = owner.imageRef.get();
            // A new canvas is allocated when none exists yet or when the frame size changed.
            // Otherwise the rectangles are painted over the previous frame.
            if (image == null || owner.imageWidth != cached_draw.getW() || owner.imageHeight != cached_draw.getH()) {
                image = new BufferedImage(cached_draw.getW(), cached_draw.getH(), BufferedImage.TYPE_INT_RGB);
                owner.imageRef.set(image);
                owner.imageWidth = cached_draw.getW();
                owner.imageHeight = cached_draw.getH();
            }

            for (int j = 0; j < cached_draw.getInstractions().length; j++) { // for every image part.
                CachedDrawInstruction instruction = cached_draw.getInstractions()[j];
                byte[] data = instruction.getData();
                rect_image = null;
                /**
                 * When the provided data is empty the rectangle is taken from the local cache.
                 * Otherwise the rectangle image is provided in the data field.
                 */
                if (data == null) {
                    rect_image = loadCachedImage(instruction.getRectangleUid());
                    IosScreenImageReader.log.trace("IOS IMAGE CACHING: : Taking rectangle from cache: " + instruction.getRectangleUid());
                } else {

                    bytes += data.length;
                    rect_image = ImageIO.read(new ByteArrayInputStream(data));
                    IosScreenImageReader.log.trace("IOS IMAGE CACHING: Put rectangle into cache: " + instruction.getRectangleUid());
                }
                // Every rectangle drawn in this frame, whether received or cached, ends up in the
                // memory cache, including one just read back from a temp file.
                cacheImage(instruction.getRectangleUid(), rect_image, true);
                owner.newUids.add(instruction.getRectangleUid());
                Graphics g = image.getGraphics();
                g.drawImage(rect_image, instruction.getX(), instruction.getY(), null);
            }
            // rectangles not used in this frame move from memory to temp files
            Set<Integer> commonUids = new HashSet<Integer>(owner.cachedUids);
            // For example, previous frame uids {1,2,3} and this frame's {2,4} leave {1,3}. Those
            // two are written to temp files and removed from memory.
            commonUids.removeAll(owner.newUids);
            for (Integer uid : commonUids) {

                BufferedImage cachedImage = loadCachedImage(uid);
                // evictImage also deletes any older temp file for the uid before the new file is
                // written.
                evictImage(uid);
                cacheImage(uid, cachedImage, false);
            }
            // The uids of this frame become the baseline for the next comparison.
            owner.cachedUids = owner.newUids;
            owner.newUids = new HashSet<Integer>();
        } else {
            IosScreenImageReader.log.warn("Cannot get cached (8.6) image from ios device");
        }
        return bytes;
    }

    /**
     * Evicts every uid the agent asked to drop. It runs after drawFrame, so a rectangle drawn in
     * this frame can still be dropped here.
     */
    private void dropUids(CachedScreenDraw cached_draw){
        for (CachedDropUid uid : cached_draw.getDrop_uids()) {
            IosScreenImageReader.log.trace("IOS IMAGE CACHING: Drop uid from cache: " + uid.getUID());
            evictImage(uid.getUID());
        }
    }

    private void evictImage(int uid){
        owner.imageCache.remove(uid);
        String filename = owner.tempFiles.get(uid);
        if (filename != null) {
            File file = new File(filename);
            if (file.exists()) file.delete();
            owner.tempFiles.remove(uid);
        }
    }


    @Override
    public void run() {
        long start = System.currentTimeMillis();
        long bytes = 0;
        long frames = 0;
        final Device device = DeviceManager.getInstance().getDeviceBySerial(owner.deviceInfo.getSerialNumber());
        while (!stop) {
            try {
                // The frame limiter is touched before each read and advanced by 50 ms at the end
                // of each successful iteration.
                owner.frameLimiter.touch();
                IosSlicedImage sliced_draw = owner.screenClient.getOneSlicedImage();
                CachedScreenDraw cached_draw;
                // Metadata containing "resetInstraction" means the slices data is one whole
                // encoded image. That image replaces the canvas outright and the uid caches are
                // left as they are.
                if (sliced_draw != null && sliced_draw.getJsonMetadata().contains("resetInstraction")) {
                    // Reset frames count both metadata and image bytes; incremental frames count
                    // only the received rectangle bytes.
                    bytes += sliced_draw.getJsonMetadata().getBytes().length + sliced_draw.getSlicesData().length;
                    owner.imageRef.set(ImageIO.read(new ByteArrayInputStream(sliced_draw.getSlicesData())));
                } else {
                    cached_draw = decode_draw(sliced_draw);
                    bytes += drawFrame(cached_draw);
                    if (cached_draw != null) {
                        dropUids(cached_draw);
                    }
                }
                frames++;

                ScreenListener l = owner.listener;
                if (l != null) {
                    l.newScreen(owner.imageRef.get());
                }

                // Stats are published once more than 120 seconds have passed, so seconds is never
                // zero in the division. For example, 15,360,000 bytes over 150 seconds gives
                // 102,400 bytes/sec, reported as 100 KB/sec. The counters then restart.
                long seconds = (System.currentTimeMillis() - start) / 1000;
                if (seconds > 120) {
                    try {
                        long bytesPerSec = bytes / seconds;
                        IosScreenImageReader.log.info("Screen stats for " + owner.deviceInfo.getSerialNumber() + " bytes/sec: " + bytesPerSec + ", frames: " + frames);
                        owner.deviceInfo.setFrameCount(frames);
                        owner.deviceInfo.setBandwidth(bytesPerSec / 1024);
                        owner.deviceInfo.setLastStatsTime(System.currentTimeMillis());
                        DeviceOpenProgress.reportStatus(device, "Bandwidth (KB/Sec)", "Success", ((Integer)((int) (bytesPerSec / 1024))).toString());
                    } catch (Exception e) {
                        DeviceOpenProgress.reportStatus(device, "Bandwidth (KB/Sec)", "Failure", e);
                        // Rethrown to the outer handler, which closes the reader.
                        throw e;
                    }
                    bytes = 0;
                    frames = 0;
                    start = System.currentTimeMillis();
                }
                owner.frameLimiter.advance(Duration.ofMillis(50));
            } catch (Throwable e) {
                // Any error ends the loop. The failure is reported and the owner is closed, which
                // also sets stop and cancels this task's future.
                DeviceOpenProgress.reportStatus(device, "Get Device Image", "Failure", e.getMessage());
                // ignore but stop
                IosScreenImageReader.log.error("Error reading images", e);
                owner.close();
                break;
            }
        }
        DeviceOpenProgress.reportStatus(device, "Get Device Image", "Success");
    }

    /**
     * Checks memory first, then reads the temp PNG. Returns null when the uid is in neither place
     * or the file cannot be read.
     */
    private BufferedImage loadCachedImage(int uid){
        BufferedImage value = null;
        value = owner.imageCache.get(uid);
        if (value != null){
            return value;
        }
        String filename = owner.tempFiles.get(uid);
        if (filename != null){
            File file = new File(filename);
            if (file.exists()){
                try {
                    value = ImageIO.read(file);
                } catch (IOException e){
                    IosScreenImageReader.log.error("Cannot read image from file: " + file.getAbsolutePath());
                }
            }
        }
        return value;
    }

    /**
     * Null images are ignored, so an unknown uid leaves no entry. With useMemory false, the image
     * is written as a PNG to a temp file created for the device serial and only its path is kept.
     * A write failure is logged and leaves the uid uncached.
     */
    private void cacheImage(int uid, BufferedImage image, boolean useMemory){
        if (image == null){
            return;
        }
        if (useMemory){
            owner.imageCache.put(uid, image);
        } else {
            File file = null;
            try {
                file = TempFileManager.getInstance().createTempFile2("cached-", ".png", owner.deviceInfo.getSerialNumber(), true);
                ImageIO.write(image, "png", file);
                owner.tempFiles.put(uid, file.getAbsolutePath());
            } catch (IOException e){
                IosScreenImageReader.log.error("Cannot create temp file for cached image", e);
            }
        }

    }
}
