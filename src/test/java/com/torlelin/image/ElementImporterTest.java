package com.torlelin.image;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.device.dump.DumpNode;
import com.torlelin.image.deviceactions.analyzer.DeviceElementClassifier;
import com.torlelin.image.locator.XPathFinder;
import com.torlelin.imagestudio.model.AppConfiguration;
import com.torlelin.imagestudio.model.DeviceType;
import com.torlelin.imagestudio.model.NullZoneView;
import com.torlelin.imagestudio.model.Scene;
import com.torlelin.imagestudio.model.ZoneManager;

import imagestudio.ImageStudioApp;
import imagestudio.ImportDialog;
import imagestudio.app.controller.ApplicationController;
import imagestudio.panels.PropertiesDialog;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** Element import (under Xvfb): the element selected in a scene file's dump becomes an element of a zone. */
class ElementImporterTest {

	/**
	 * The dump holds a 240x160 root with a single OK button at (40,60), 80x30. The screenshot
	 * draws a blue rectangle at exactly those bounds.
	 */
	private static final String DUMP = "<nodes x='0' y='0' w='240' h='160'><properties>"
			+ "<property type='class' value='android.widget.FrameLayout'/></properties><children>"
			+ "<node x='40' y='60' w='80' h='30'><properties><property type='class' value='android.widget.Button'/>"
			+ "<property type='text' value='OK'/><property type='id' value='ok'/></properties><children/></node>"
			+ "</children></nodes>";

	/** Presses the OK button of the next shown dialog of the given type. */
	private static void pressOk(Class<? extends Window> type) throws Exception {
		for (int i = 0; i < 200; i++) {
			for (Window w : Window.getWindows()) {
				AbstractButton ok = w.isShowing() && type.isInstance(w) ? find(w) : null;
				if (ok != null) {
					// The click runs on the event dispatch thread, where Swing components are
					// meant to be used.
					SwingUtilities.invokeLater(ok::doClick);
					return;
				}
			}
			Thread.sleep(50L);
		}
	}

	/**
	 * Searches the container tree depth first for a button labelled "OK". Returns null if there is
	 * none.
	 */
	private static AbstractButton find(Container c) {
		for (Component child : c.getComponents()) {
			if (child instanceof AbstractButton && "OK".equals(((AbstractButton) child).getText()))
				return (AbstractButton) child;
			AbstractButton found = child instanceof Container ? find((Container) child) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	@Test
	@Timeout(60)
	void selectedDumpElementIsAddedToTheZone(@TempDir File dir) throws Exception {
		System.setProperty("java.io.tmpdir", dir.getAbsolutePath());
		System.setProperty("user.home", dir.getAbsolutePath()); // report and project folders are made there
		AppConfiguration.init("elementimportertest");
		DeviceElementClassifier.getInstance(); // registers the dump's property rules, as the studio's start does
		BufferedImage screen = new BufferedImage(240, 160, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = screen.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 240, 160);
		g.setColor(Color.BLUE);
		// The blue area matches the button's bounds, so the element's cropped image can be checked
		// by colour.
		g.fillRect(40, 60, 80, 30);
		g.dispose();
		File png = new File(dir, "login.png");
		ImageIO.write(screen, "png", png);
		// The dump sits beside the screenshot, named as the screenshot plus ".dump.xml".
		Files.writeString(new File(dir, "login.png.dump.xml").toPath(), DUMP);
		Scene scene = new Scene(png, true, DeviceType.ANDROID, 240, 160);
		DumpNode ok = XPathFinder.getInstance().queryElements("//*[@text='OK']", scene.getDump().getRoot(), true, false)[0];
		// The importer works on the selected dump element.
		scene.getDump().setSelected(ok);

		ImageStudioApp.instance = new ImageStudioApp();
		// The application controller is set directly because there is no main window yet.
		ImageStudioApp.application = ApplicationController.getInstance(); // no main window yet
		ZoneManager.getInstance().setView(new NullZoneView());
		Domain zone = new Domain(new File(dir, "login"), "login", new ArrayList<>(), null);
		ZoneManager.getInstance().addZone(zone);

		// importElement blocks while its dialogs are shown, so a second thread confirms them in
		// order: first the import dialog, then the properties dialog.
		Thread user = new Thread(() -> {
			try {
				pressOk(ImportDialog.class); // add as a new element to the zone "login"
				pressOk(PropertiesDialog.class); // keep the proposed name
			} catch (Exception e) {
				// An exception here ends only this thread. The test then fails on its assertions
				// below.
				throw new RuntimeException(e);
			}
		});
		user.start();
		new ElementImporter(new ImageContext(() -> scene)).importElement();
		// Waits for the clicks to finish before checking the zone.
		user.join();

		assertEquals(1, zone.getTags().size());
		ElementRecord element = (ElementRecord) zone.getTags().get(0);
		assertEquals("OK", element.getName());
		assertEquals("OK", element.getAndroidText());
		assertEquals("xpath", element.getAndroidLocatorBy());
		// The generated XPath must select exactly one node in the dump.
		assertEquals(1, XPathFinder.getInstance().queryElements(element.getAndroidLocatorValue(), scene.getDump().getRoot(), true,
				false).length);
		ImageItem image = element.getImageItem();
		// The image is cropped to at most the button's 80x30 bounds, and its centre lies in the
		// blue area.
		assertTrue(image.getWidth() <= 80 && image.getHeight() <= 30, image.getWidth() + "x" + image.getHeight());
		assertEquals(Color.BLUE.getRGB(), image.getImage().getRGB(image.getWidth() / 2, image.getHeight() / 2));
	}
}
