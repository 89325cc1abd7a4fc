/*
 * Drop-target callbacks for a file panel. While a drag is over the panel its border shows red
 * dashes, and it returns to the idle border on exit or drop. A drop passes each file of any Java
 * file-list flavor to addFile with error dialogs turned on.
 */
package com.torlelin.lcmt.completion;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.File;
import java.util.List;

class FileDropListener implements DropTargetListener {
	final FileDropPanel owner;
	FileDropListener(FileDropPanel owner) {
		this.owner = owner;
	}
    @Override
    public void drop(final DropTargetDropEvent dtde) {
		owner.setBorder(FileDropPanel.idleBorder);
		dtde.acceptDrop(DnDConstants.ACTION_COPY);
		final Transferable t = dtde.getTransferable();
		for (DataFlavor flavor : t.getTransferDataFlavors()) {
			if (flavor.isFlavorJavaFileListType()) {
				try {
					// If addFile throws, as it does at the ten-file limit, the catch logs the
					// error and the rest of that list is skipped. The drop is still reported
					// complete.
					List<File> files = (List<File>) t.getTransferData(flavor);
					for (File file : files) {
						owner.addFile(file, true);
					}
				} catch (Exception e) {
					FileDropPanel.log.warn("Failed to drop files", e);
				}
			}
		}
		dtde.dropComplete(true);
    }
	@Override
	public void dragEnter(DropTargetDragEvent dtde) {
		owner.setBorder(FileDropPanel.dragOverBorder);
		
	}
	@Override
	public void dragExit(DropTargetEvent dte) {
		owner.setBorder(FileDropPanel.idleBorder);
	}
	@Override
	public void dragOver(DropTargetDragEvent dtde) {
		owner.setBorder(FileDropPanel.dragOverBorder);
	}
	@Override
	public void dropActionChanged(DropTargetDragEvent dtde) {
	}
}
