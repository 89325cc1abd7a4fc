/*
 * Runnable that fetches the streamer's metadata (port, quality, screen size), then repeatedly
 * connects, negotiates a protocol version, sends a screen-data request and runs a Pipeline. The
 * pipeline starts with a FrameReceiverStage and continues with LatestBytesStage in byte-stream
 * mode, or else with decode and deliver stages that hand images back through onImage; both routes
 * end in publish, which pushes to the retriever's screenSink. Frame number, protocol version and
 * refresh period are shared with the stages and FrameAckSender. setStop ends the loop and aborts
 * the pipeline.
 */
package com.torlelin.device.ios;

import com.torlelin.image.ImageUtils;
import com.torlelin.image.agent.AgentMessageType;
import com.google.gson.Gson;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Formatter;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class ImageReader implements Runnable {

    /**
     * Last image produced by onImage; publish reads it outside byte-stream mode.
     */
    private AtomicReference<BufferedImage> latestImage;

    /**
     * Last raw frame set by LatestBytesStage; publish pushes it in byte-stream mode, and it stays
     * null until the first one arrives.
     */
    AtomicReference<byte[]> latestEncoded;

    String deviceId;

    private AtomicBoolean stopped;

    /**
     * Starts at -1, is overwritten from each frame header and is sent in every initial request, so
     * a reconnect carries the latest number seen.
     */
    long lastFrameNumber;

    private AtomicInteger port;

    private Pipeline pipeline;

    /**
     * Screen size from the metadata, stored with the shorter side as width; while null, images are
     * not scaled.
     */
    private Dimension targetSize;

    /**
     * -1 until negotiated; FrameAckSender adds its extra fields only from 10.1.
     */
    double protocolVersion;

    /**
     * The refresh period last sent to the server, compared by FrameAckSender against the current
     * one.
     */
    int refreshPeriod;

    final ValeriaScreenshotSupplier2 retriever;

    ImageReader(ValeriaScreenshotSupplier2 supplier, String deviceId) {
        retriever = supplier;
        latestImage = new AtomicReference<>();
        latestEncoded = new AtomicReference<>();
        stopped = new AtomicBoolean(false);
        lastFrameNumber = -1;
        port = new AtomicInteger();
        pipeline = null;
        targetSize = null;
        protocolVersion = -1.0d;
        refreshPeriod = 0;
        this.deviceId = deviceId;
    }

    public boolean isRunning() {
        return !stopped.get();
    }

    @Override
    public void run() {
        try {
            // Up to 10 metadata attempts; a failure means no port is known, so no stream is
            // opened.
            if (fetchMetadata(10)) {
                streamImages();
            } else {
                ValeriaScreenshotSupplier2.log.error("Could not find out the port# listened by process valeria in cloud-agent " + retriever.host);
            }
        } catch (Throwable thr) {
            ValeriaScreenshotSupplier2.log.error("An error occurred in runLoop().", thr);
        } finally {
            // Runs on every exit path, so the stopped flag is set and any pipeline is aborted even
            // after an error.
            setStop();
        }
    }

    /**
     * Obtains data from the Valeria streamer, processes the frames in a multi-threaded pipeline and makes the latest image available.
     */

    private void streamImages() {
        // Counts consecutive failed connections; it is reset once a usable version is negotiated.
        int nbAttempts = 0;
        AckMessageQueue ackMessageQueue = null;
        ValeriaScreenshotSupplier2.log.debugLazy(() -> "Starting retrieving image chunks from " + retriever.host + ":" + port.get() + "; quality=" + retriever.quality.get());
        // The loop reconnects after each pipeline run or failure until the stopped flag is set.
        do {
            try (Socket socket = retriever.connection.openSocket(retriever.host, port.get())) {
                DataInputStream dis = new DataInputStream(socket.getInputStream());
                DataOutputStream dos = new DataOutputStream(socket.getOutputStream());
                // A fresh ack queue of capacity 100 for each connection; the finally block stops
                // it.
                ackMessageQueue = new AckMessageQueue(100, dos);
                protocolVersion = IosVersions.parseVersion(retriever.negotiateVersion(dis, dos));
                // Below 9 nothing is sent; the socket closes and the loop reconnects without
                // counting an attempt.
                if (protocolVersion >= 9) {
                    nbAttempts = 0;
                    long initResponseTime = sendInitialRequest(dos);
                    pipeline = new Pipeline();
                    // The receiver is added first, so the consumer stages added next take its
                    // output.
                    pipeline.addStage(new FrameReceiverStage(this, initResponseTime, dis, ackMessageQueue));
                    if(retriever.deviceInfo.isByteStreamMode())
                        addSingleConsumerStage();
                    else
                        addConsumerStages();
                    pipeline.start();
                    dos.close();
                    dis.close();
                    socket.close();
                }
            } catch (IOException ioex) {
                nbAttempts++;
                // The tenth consecutive I/O failure ends the loop: attempts 1 to 9 are logged at
                // info, the 10th at error.
                if (nbAttempts >= 10) {
                    ValeriaScreenshotSupplier2.log.error(ioex, "All ", nbAttempts, " attempts to connect to ", retriever.host, ":" + port.get(), " have failed.");
                    break;
                } else {
                    ValeriaScreenshotSupplier2.log.info(ioex, "An I/O exception occurred during attempt#", nbAttempts, " to connect to socket ", retriever.host, ":", port.get());
                }
            } finally {
                if (ackMessageQueue != null) // null as long as no queue has been created
                    ackMessageQueue.stop();
            }
        } while (isRunning());

    }

    /**
     * Writes the request fields in one fixed order and flushes them, then returns the time after
     * logging, which FrameReceiverStage uses as the start of its first wait.
     */
    private long sendInitialRequest(DataOutputStream dos) throws IOException {
        long initResponseTime = System.currentTimeMillis();
        byte[] requestLength = ValeriaScreenshotSupplier2.intToBytes(retriever.deviceInfo.getRequestLength());
        dos.writeByte(AgentMessageType.MSG_REQUEST_SCREEN_DATA.getCode());
        dos.write(ValeriaScreenshotSupplier2.longToBytes(lastFrameNumber));
        dos.write(ValeriaScreenshotSupplier2.intToBytes(1000));
        dos.writeByte(1);
        dos.writeByte(retriever.quality.get());
        dos.writeByte(CompressionMethod.JPEG_DONT_CACHE.ordinal());
        dos.write(ValeriaScreenshotSupplier2.intToBytes(96));
        dos.write(ValeriaScreenshotSupplier2.intToBytes(96));
        dos.writeByte(retriever.deviceInfo.getScaleX());
        dos.writeByte(retriever.deviceInfo.getScaleY());
        dos.write(requestLength);
        // Saved as sent, so FrameAckSender can later tell whether the period has changed.
        refreshPeriod = (int) retriever.deviceInfo.getRefreshPeriod();
        dos.writeInt(refreshPeriod);
        dos.write(retriever.deviceInfo.getImageFormat());
        dos.flush();
        initResponseTime = logElapsed(initResponseTime, "Initial phase: %d ms");
        return initResponseTime;
    }

    private void addConsumerStages() {
        pipeline.addStage(new ImageDecodeStage(this));
        pipeline.addStage(new ImageDeliverStage(this));
    }

    private void addSingleConsumerStage(){
        pipeline.addStage(new LatestBytesStage(this));
    }

    public void setStop() {
        // getAndSet lets only the first call abort the pipeline and log.
        if (!stopped.getAndSet(true)) {
            if (pipeline != null) {
                pipeline.abort(null);
            }
            ValeriaScreenshotSupplier2.log.info(()->"Closing image reader for " + deviceId);
        }
    }

    private Dimension computeScaleTarget(BufferedImage image){
        if (null == targetSize) {
            ValeriaScreenshotSupplier2.log.warn("We do not know the real dimensions of the screen, therefore, we will not scale the received image.");
            return null;
        }

        // The image and targetSize are both compared with the shorter side as width, so
        // orientation does not matter.
        boolean portrait = image.getWidth() <= image.getHeight();
        final int currentWidth = portrait ? image.getWidth() : image.getHeight();
        final int currentHeight = portrait ? image.getHeight() : image.getWidth();
        if (currentWidth == targetSize.width && currentHeight == targetSize.height) { // No need to rescale in that case
            return null;
        }
        final double eps = 0.01;
        double expected = targetSize.getWidth() / currentWidth;
        double received = targetSize.getHeight() / currentHeight;
        // The two side ratios must agree within 0.01; a mismatch is only logged, and the image is
        // still scaled to the target.
        if (Math.abs(expected - received) > eps) {
            ValeriaScreenshotSupplier2.log.error("The difference between ratios expected vs received is too far: "
                    + targetSize.getWidth() + "/" + currentWidth + "=" + expected + " vs " + targetSize.getHeight() + "/"
                    + currentHeight + "=" + received);
        }

        // Returns the target in the image's own orientation, e.g. for target 750x1334 a 667x375
        // landscape image gives ratios 2.0 and 2.0 and is scaled to 1334x750.
        return portrait ? targetSize : new Dimension(targetSize.height, targetSize.width);
    }

    final void onImage(BufferedImage image) {
        long rescaleStart = System.currentTimeMillis();
        Dimension d = computeScaleTarget(image);
        if (null != d) {
            try {
                image = ImageUtils.scale(image, d.width, d.height);
            } catch (Exception ex) {
                // On failure the unscaled image is kept and still published.
                ValeriaScreenshotSupplier2.log.error("Failed to scale image from " + image.getWidth() + "x" + image.getHeight() + " to "
                        + d.width + "x" + d.height, ex);
            }
        }
        rescaleStart = logElapsed(rescaleStart, "Image rescaling took %d ms.");

        latestImage.set(image);
        publish();
    }

    /**
     * Synchronized because the receiver stage and the consumer stages call it from different
     * threads, so the sink gets one push at a time.
     */
    final synchronized void publish(){
        if (isRunning()) {
            if(retriever.deviceInfo.isByteStreamMode())
                retriever.screenSink.pushBytes(latestEncoded.get());
            else
                retriever.screenSink.pushImage(latestImage.get());
        }
    }

    final long logElapsed(long t0, String format) {
        long t1 = System.currentTimeMillis();
        // A negative start or a null format skips logging and just returns the current time.
        if (t0 >= 0 && null != format) {
            final StringBuilder sb = new StringBuilder();
            final Formatter f = new Formatter(sb, Locale.US);
            f.format(format, t1 - t0);
            ValeriaScreenshotSupplier2.log.trace(sb);
            f.close();
            // Read again so the time spent formatting and logging is not counted in the caller's
            // next interval.
            t1 = System.currentTimeMillis();
        }

        return t1;
    }

    private boolean fetchMetadata(int nbAttempts) {
        Gson gson = new Gson();
        int i = 0;
        // Attempts stop early once stopped is set; the message after the loop then reports the
        // count actually made.
        for (; i < nbAttempts && !stopped.get(); i++) {
            String jsonMetaData = null;
            try {
                ValeriaScreenshotSupplier2.log.debug("Trying to retrieve valeria json-meta-data");
                jsonMetaData = retriever.connection.getVersion();
                if (jsonMetaData != null) {
                    final String jsonMetaDataCopy = jsonMetaData;
                    ValeriaScreenshotSupplier2.log.debugLazy(() -> "valeria json-meta-data=" + jsonMetaDataCopy);
                }
            } catch (IOException ioex) {
                ValeriaScreenshotSupplier2.log.error("screenClient.getOneSlicedImage() ended with an I/O error.", ioex);
                continue;
            }

            if (null == jsonMetaData) {
                ValeriaScreenshotSupplier2.log.error("screenClient.getOneSlicedImage() returned null.");
                continue;
            }

            // Metadata without this marker ends the search at once instead of retrying.
            if (!jsonMetaData.contains("isValeria")) {
                ValeriaScreenshotSupplier2.log.error("screenClient.getOneSlicedImage() returned metadata that was not produced by class ValeriaScreenShoter.");
                return false;
            }

            final DataFromValeriaScreenShoter dfvss = gson.fromJson(jsonMetaData, DataFromValeriaScreenShoter.class);
            ValeriaScreenshotSupplier2.log.debugLazy(() -> "Sliced-image meta-data is as follows: " + dfvss);
            port.set(dfvss.port);
            retriever.setQuality(dfvss.quality, false);
            // Only the first successful metadata fetch sets the size.
            if (null == targetSize) {
                setTargetSize(dfvss.width, dfvss.height);
            }

            return true;
        }

        ValeriaScreenshotSupplier2.log.error("screenClient.getOneSlicedImage() failed to return metadata after " + i + " attempts");
        return false;
    }

    protected void setTargetSize(int width, int height) {
        // Non-positive sizes leave targetSize unchanged.
        if (width <= 0 || height <= 0)
            return;
        // For example, 1334 by 750 is stored as 750x1334.
        targetSize = width < height ? new Dimension(width, height) : new Dimension(height, width);
    }
}
