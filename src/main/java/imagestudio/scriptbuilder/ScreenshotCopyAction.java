package imagestudio.scriptbuilder;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Copies a screenshot to the clipboard as an image.
 */
public class ScreenshotCopyAction extends AbstractAction {
	private final Image image;

	public ScreenshotCopyAction(Image image) {
		super("Copy Screenshot");
		this.image = image;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Offers just the image flavor. The null owner means no notice arrives when other content
		// replaces it.
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new Transferable() {
			@Override
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] { DataFlavor.imageFlavor };
			}

			@Override
			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return DataFlavor.imageFlavor.equals(flavor);
			}

			@Override
			public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
				// Any other flavor is refused, as the Transferable contract requires.
				if (!isDataFlavorSupported(flavor)) {
					throw new UnsupportedFlavorException(flavor);
				}
				// The image is handed over as given.
				return image;
			}
		}, null);
	}
}
