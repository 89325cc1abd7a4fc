/*
 * A StyledMenu tied to a DeviceScreenPanel. While the menu is selected, the panel's
 * showInBrowserItem gets a matte border and one item per dump selection, built by
 * configureWebViewItem. On deselection the item gets an empty border with the same insets and all
 * its items are removed. Painting applies rendering hints before the normal paint.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import imagestudio.app.widget.infra.StyledMenu;

import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.JMenuItem;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.MatteBorder;

class MenuSelectionListener extends StyledMenu {
	@Override
	protected void paintComponent(Graphics g) {
        imagestudio.app.widget.infra.GraphicsUtils.applyRenderingHints(g);

        super.paintComponent(g);
    }
	
	@Override
	public void menuSelectionChanged(boolean selected) {
		if (selected) {
			menu.showInBrowserItem.setBorderPainted(true);
			menu.showInBrowserItem.setBorder(border);

			if (menu.dumpHandler != null) {
				// Items are rebuilt on every selection; removeAll on deselection keeps them from
				// piling up.
				for (int i=0; i < menu.dumpHandler.getSelectCount(); i++) {
					menu.showInBrowserItem.add(menu.configureWebViewItem(new JMenuItem(), i));
				}
			}
		} else {
			menu.showInBrowserItem.setBorderPainted(false);
			menu.showInBrowserItem.setBorder(emptyBorder);
			
			menu.showInBrowserItem.removeAll();
		}
		
		// The item is updated before StyledMenu's own selection handling runs.
		super.menuSelectionChanged(selected);
	} // !menuSelectionChanged
	
	MenuSelectionListener(DeviceScreenPanel menu) {
		super();
		
		this.menu = menu;
	}
	
	/**
	 * Both borders use insets of 4,0,4,2, so switching between them doesn't change the item's
	 * size.
	 */
	private final MatteBorder border = BorderFactory.createMatteBorder(4, 0, 4, 2, UIManager.getColor("Menu.selectionBackground"));
	private final Border emptyBorder = BorderFactory.createEmptyBorder(4, 0, 4, 2);
	
	final DeviceScreenPanel menu;
}
