package com.torlelin.imagecache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.imagestudio.model.AppConfiguration;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CachedImageTest {

	@Test
	void anImageLeavesMemoryForItsFileAndIsReadBackFromIt(@TempDir Path tmp) throws Exception {
		// Set before init, so the cached file is written under the temporary folder.
		System.setProperty("java.io.tmpdir", tmp.toString());
		AppConfiguration.init("studiotest");
		BufferedImage image = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.RED);
		g.fillRect(0, 0, 40, 20);
		g.dispose();

		CachedImage cached = new CachedImage(image);
		// Waits up to 50 x 100 ms = 5 s for the background save to drop the in-memory image.
		for (int i = 0; i < 50 && cached.image != null; i++) {
			Thread.sleep(100);
		}
		assertEquals(null, cached.image, "saved and released from memory");
		assertTrue(cached.getFile().isFile());
		// With the image released, getImage must read it back from the file.
		assertEquals(Color.RED.getRGB(), cached.getImage().getRGB(5, 5));

		// The 40x20 image shrinks into 10x5, keeping its 2:1 ratio, so the thumbnail is 10 wide.
		cached.createThumbnail(null, new Dimension(10, 5), ResizeMode.SHRINK);
		assertEquals(10, cached.getThumbnail().getWidth());
		File copy = tmp.resolve("copy.png").toFile();
		assertTrue(cached.saveToFile(copy));
		// The saved copy is the full 40-pixel image, not the thumbnail.
		assertEquals(40, ImageIO.read(copy).getWidth());
	}
}
