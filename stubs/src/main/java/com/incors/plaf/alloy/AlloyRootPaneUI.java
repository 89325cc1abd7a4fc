// Stand-in for the Alloy look and feel's root pane UI (com.incors.plaf.alloy, not served by any
// registry): Swing's own Metal root pane UI, which paints the window decorations itself.
package com.incors.plaf.alloy;

import javax.swing.plaf.metal.MetalRootPaneUI;

public class AlloyRootPaneUI extends MetalRootPaneUI {
}
