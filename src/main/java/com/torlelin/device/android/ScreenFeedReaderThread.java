/*
 * Reads the automator's screen feed from the session socket on a daemon thread. Each frame is a
 * length-prefixed JSON header followed by the raw image blocks it announces. The thread
 * acknowledges the header index on the session output stream, reads the blocks, publishes app,
 * activity and orientation state into the session and passes the draw to the image decoder. It
 * also reports a bandwidth figure after each 120-second window. An IOException stops the session,
 * while other errors retry on the same socket as long as it stays open.
 */
package com.torlelin.device.android;

import com.torlelin.utils.ThreadWaits;
import com.torlelin.utils.concurrent.Poller;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

class ScreenFeedReaderThread extends Thread implements Poller {
    public ScreenFeedReaderThread(ScreenSession owner) {
        super();
        this.owner = owner;
        setName("ScreenReader thread " + owner.device);
        setDaemon(true);
    }

    /**
     * Starts at -1, so the first header's orientation is forwarded unless the device itself
     * reports -1.
     */
    private int orientation = -1;
    final ScreenSession owner;

    @Override
    public void run() {
        while (isRunning()) {
            try {
                // Rebuilt on each pass of the outer loop, which is re-entered after a recoverable
                // error.
                DataInputStream dataInputStream = new DataInputStream(this.owner.socket.getInputStream());
                long startTime = System.currentTimeMillis();
                int totalDataToRead = 0;
                int frameCount = 0;
                while (isRunning()) {
                    // each frame: int length, JSON header, then the image slices it announces
                    int numBytesForTextData = dataInputStream.readInt();
                    byte[] screenBytes = readBlock(dataInputStream, numBytesForTextData);
                    int read = numBytesForTextData;
                    String jsonTextData = new String(screenBytes, 0, numBytesForTextData);
                    Gson gson = new Gson();
                    ScreenDraw currentDraw = gson.fromJson(jsonTextData, ScreenDraw.class);
                    ScreenFeedback ack = new ScreenFeedback();
                    ack.setType("screen_accept");
                    // The ack carries the header's index and is written before the image blocks
                    // are read.
                    ack.setValue(String.valueOf(currentDraw.getIndex()));
                    String bytes = gson.toJson(ack);
                    this.owner.out.write((bytes + "\n").getBytes());
                    this.owner.out.flush();
                    if (currentDraw.doesBearsScreenShot()) {
                        // Blocks must be consumed in exactly the order and sizes the header lists;
                        // reading too few or too many bytes would misalign the next length prefix.
                        if (currentDraw.isReset()) { //reset instraction
                            ScreenSession._log.trace("uiautomator reset");
                            int imageSize = currentDraw.getResetInstraction().getSize();
                            byte[] imageData = readBlock(dataInputStream, imageSize);
                            read = imageSize;
                            totalDataToRead += read;
                            currentDraw.getResetInstraction().setData(imageData);
                            imageData = null;
                        } else {
                            // Slices marked same have no bytes in the stream and get no data.
                            for (int i = 0; i < currentDraw.getInstractions().length; i++) {
                                if (!currentDraw.getInstractions()[i].isSame()) {
                                    int imageSize = currentDraw.getInstractions()[i].getSize();
                                    byte[] imageData = readBlock(dataInputStream, imageSize);
                                    read = imageSize;
                                    totalDataToRead += read;
                                    currentDraw.getInstractions()[i].setData(imageData);
                                    imageData = null;
                                }
                            }
                        }
                    }

                    owner.currentApp.set(currentDraw.getCurrentApp());
                    owner.activity.set(currentDraw.getActivity());
                    owner.restrictActivity.set(currentDraw.getRestrictActivity());

                    // Only changes are pushed to orientationTracker, so listeners see one event
                    // per rotation rather than one per frame.
                    if (currentDraw.getOrientation() != this.orientation) {
                        this.orientation = currentDraw.getOrientation();
                        owner.orientationTracker.setOrientation(this.orientation);
                    }

                    if (this.owner.dataSink != null) {
                        this.owner.dataSink.accept(currentDraw.getData());
                    }

                    long timeElapsed = System.currentTimeMillis() - startTime;
                    totalDataToRead += read;
                    frameCount++;
                    // The first frame arriving more than 120 s after the window start triggers a
                    // report: counters go to the device and reporter, then the window restarts
                    // with zeroed totals.
                    if (timeElapsed > 120000) {
                        long screenSizeWithinDuration = totalDataToRead / 120000;
                        ScreenSession._log.info(this.owner.device + ": total" + " screenSize" + " (120 sec): " + screenSizeWithinDuration + " KB / S");
                        this.owner.device.setLastSyncTime(frameCount);
                        try {
                            this.owner.device.setLastUsedTime(screenSizeWithinDuration);
                            Integer value = (int) screenSizeWithinDuration;
                            this.owner.reporter.logEvent("Bandwidth (KB/Sec)", "Success", value.toString());
                        } catch (Exception e) {
                            this.owner.reporter.logException("Bandwidth (KB/Sec)", "Failure", e);
                            // Rethrown to the generic handler below, which logs it and, while the
                            // socket is open, restarts the read loop.
                            throw e;
                        }
                        this.owner.device.setLastCheckedTime(System.currentTimeMillis());
                        startTime = System.currentTimeMillis();
                        totalDataToRead = 0;
                        frameCount = 0;
                    }
                    // May block until the decoder takes the previous draw, since its queue holds
                    // one draw.
                    this.owner.imageDecoder.enqueueDraw(currentDraw);
                    this.owner.reporter.logDetails("Get Device Image", "Success");
                }
            } catch (IOException e) {
                // After a stop the socket has been closed, so only errors that arrive while
                // running are logged.
                if (isRunning()) {
                    ScreenSession._log.error("Stop reader thread", e);
                }
                stopReader();
                return;
            } catch (Exception e) {
                this.owner.reporter.logException("Get Device Image", "Failure", e);
                if (isRunning()) {
                    ScreenSession._log.warn("Reader Thread Exception on device: " + owner.device.getSerialNumber(), e);
                }
                // The error is treated as recoverable only while running with an open socket; the
                // outer loop then wraps the same stream again after 50 ms.
                if ((isRunning() && (this.owner.socket != null)) && (!this.owner.socket.isClosed())) {
                    ThreadWaits.sleep(50L);
                    continue;
                }
                stopReader();
                ScreenSession._log.warn("Stop reader thread");
                return;
            }
        }
        closeSocket();
    }

    private static byte[] readBlock(DataInputStream in, int size) throws IOException {
        // A negative size from a header is rejected as an IOException, which ends the reader.
        if (size < 0) {
            throw new IOException("Invalid block size: " + size);
        }
        // Reads in chunks of at most 64 KiB until exactly size bytes arrive: 150000 bytes take at
        // least three reads (65536, 65536, 18928). A stream that ends early throws EOFException,
        // and size 0 returns an empty array.
        int chunkSize = Math.min(size, 65536);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int remaining = size;
        while (remaining > 0) {
            int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
            if (n < 0) {
                throw new EOFException();
            }
            buffer.write(chunk, 0, n);
            remaining -= n;
        }
        return buffer.toByteArray();
    }

    private void closeSocket() {
        // Close errors are ignored; closing also unblocks a readInt that is waiting in run().
        if (this.owner.socket != null) {
            try {
                ScreenSession._log.info("close uiautomator socket");
                this.owner.socket.close();
            } catch (IOException e) {
            }
        }
    }

    @Override
    public void stopPolling() {
        stopReader();
    }

    public boolean isRunning() {
        // A stopped session cannot run again, because the flag is only ever set to true.
        return !this.owner.stopped.get();
    }

    private void stopReader() {
        this.owner.stopped.set(true);
        closeSocket();
    }
}
