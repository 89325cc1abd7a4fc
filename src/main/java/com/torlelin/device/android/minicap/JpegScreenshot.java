/*
 * Builds a device screenshot either from one complete JPEG or by drawing JPEG strips onto the
 * previous frame, keeping each buffer with the row where its strip starts. The previous frame
 * comes from the ScreenDraw's reset instruction, which holds either a decoded image or raw JPEG
 * bytes. prepare opens a Graphics2D on a copy of it, applyRegion draws strips (possibly from
 * several threads), and finish closes the graphics and stores the result back into the reset
 * instruction for the next frame. Calls must go prepare, then applyRegion per strip, then finish.
 */
package com.torlelin.device.android.minicap;

import com.torlelin.device.android.DrawInstraction;
import com.torlelin.device.android.ScreenDraw;
import com.torlelin.utils.Maybe;
import com.torlelin.utils.StringHelper;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.commons.lang3.tuple.Pair;

class JpegScreenshot {
    private final List<Pair<byte[], Integer>> buffers;
    private JpegMode mode = JpegMode.UNKNOWN;
    private ScreenDraw draw = null;
    private Graphics2D graphics = null;
    private BufferedImage image = null;
    /**
     * Read by MinicapJpegReader and passed to finish; it becomes false after a strip fails.
     */
    boolean canReuse = true;

    public JpegScreenshot() {
        this(new LinkedList<Pair<byte[], Integer>>());
    }

    JpegScreenshot(byte[] data, int offset) {
        this(new ArrayList<Pair<byte[], Integer>>(1));
        // Stores data as the only region, starting at row 0.
        addRegion(0, data);
    }

    private JpegScreenshot(List<Pair<byte[], Integer>> regions) {
        buffers = regions;
    }

    final Pair<byte[], Integer> addRegion(int offset, byte[] region) {
        final Pair<byte[], Integer> pair = Pair.of(region, Integer.valueOf(offset));
        buffers.add(pair);
        return pair;
    }

    public byte[] getBuffer() {
        // The first buffer; in JPEG_ALL mode it holds the whole screen.
        return buffers.get(0).getLeft();
    }

    public void setMode(int mode) {
        this.mode = JpegMode.fromValue(mode);
    }

    public void render(ScreenDraw draw) {
        // A draw still held from earlier work means the frame is already built, so the given draw
        // is pointed at the same image and bytes instead of redrawing.
        if (this.draw != null) { // we have to re-set image and data
            setReference(draw, this.draw.getResetInstraction().getImage(), this.draw.getResetInstraction().getData());
            return;
        }
        // Here every strip is drawn on the calling thread, and finish keeps the image only if all
        // of them succeeded.
        if (prepare(draw) == ApplyResult.APPLY)
            finish(applyRegions());
    }

    ApplyResult prepare(ScreenDraw draw) {
        this.draw = draw;
        if (mode == JpegMode.JPEG_ALL) { // entire JPEG screenshot of device
            // The whole JPEG becomes the reference bytes and the reference image is cleared, so
            // the next partial frame decodes it.
            setReference(draw, null, getBuffer());
            return ApplyResult.NO_NEED_TO_APPLY;
        }
        final BufferedImage refImage = draw.getResetInstraction().getImage();
        if (refImage == null) {
            final BufferedImage img = Maybe.of(draw.getResetInstraction())
                .map(DrawInstraction::getData)
                .map(JpegScreenshot::decodeJpeg)
                .get();
            if (img == null) {
                this.draw = null;
                MinicapClient.log.error("Failed to create a reference BufferedImage based on JPEG of the previous screenshot");
                return ApplyResult.ERROR;
            }
            image = img;
        } else image = copyImage(refImage);
        graphics = image.createGraphics();
        return ApplyResult.APPLY;
    }

    final synchronized void finish(boolean reuse) {
        // A null graphics means finish already ran, so later calls do nothing; both a strip
        // failure and the reader's closing call can reach here.
        if (graphics != null) {
            graphics.dispose();
            // On failure both the image and the bytes are cleared from the reset instruction.
            setReference(draw, reuse ? image : null, null);
            graphics = null;
            canReuse = reuse;
            if (!reuse)
                draw = null;
        }
    }

    private boolean applyRegions() {
        if (buffers.isEmpty() || graphics == null) {
            MinicapClient.log.error(buffers.isEmpty() ? "Illegal situation: there are no modifications to apply"
                : "Graphics content where screenshot modifications are to be applied has either not"
                    + " been created or been disposed");
            return false;
        }
        boolean success = true;
        // Uses &= rather than &&, so every strip is attempted; after a failure, finish has closed
        // the graphics and the remaining strips return false.
        for (Pair<byte[], Integer> pair : buffers)
            success &= applyRegion(pair);
        return success;
    }

    boolean applyRegion(final Pair<byte[], Integer> pair) {
        if (graphics == null) {
            MinicapClient.log.error("Graphics content where screenshot modifications are to be applied is null");
            return false;
        }
        final BufferedImage modifiedRegion = decodeJpeg(pair.getLeft());
        if (modifiedRegion == null) {
            finish(false); // a region failed to decode, so the modifications are abandoned
            MinicapClient.log.warnLazy(() ->
                "Failed to decompress a JPEG buffer of a modified region starting on row#" + pair.getRight());
            return false;
        }
        // Checked again because another strip's failure may have run finish in the meantime.
        if (graphics != null)
            graphics.drawImage(modifiedRegion, 0, pair.getRight().intValue(), modifiedRegion.getWidth(),
                pair.getRight().intValue() + modifiedRegion.getHeight(), 0, 0, modifiedRegion.getWidth(),
                modifiedRegion.getHeight(), null
            );
        return true;
    }

    private static BufferedImage copyImage(BufferedImage orig) {
        final ColorModel origCM = orig.getColorModel();
        final boolean isAlphaPremultiplied = origCM.isAlphaPremultiplied();
        // copyData gives a separate raster, so the copy shares no pixels with orig.
        final WritableRaster origRaster = orig.copyData(null);
        return new BufferedImage(origCM, origRaster, isAlphaPremultiplied, null);
    }

    private void setReference(ScreenDraw srcDraw, BufferedImage recycledImage, byte[] imageBytes) {
        srcDraw.getResetInstraction().setImage(recycledImage);
        srcDraw.getResetInstraction().setData(imageBytes);
        draw = srcDraw;
    }

    private static BufferedImage decodeJpeg(byte[] buffer) {
        ByteArrayInputStream bais = null;
        try {
            bais = new ByteArrayInputStream(buffer);
            // ImageIO.read returns null when no reader recognizes the bytes, and callers treat
            // that like a decode error.
            return ImageIO.read(bais);
        } catch (IOException ex) {
            MinicapClient.log.errorLazy(() -> "Could not read the byte-buffer containing an image", ex);
            return null;
        } finally {
            StringHelper.closeQuietly(bais, MinicapClient.log);
        }
    }

    public BufferReader reader(final MinicapClient context) {
        // The reader fills this screenshot's regions from a list message.
        return new MinicapJpegReader(this, context);
    }
}
