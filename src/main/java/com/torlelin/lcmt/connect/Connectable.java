/*
 * Exposes a tool's connection state and a secondary login controller tied to a busy indicator.
 */
package com.torlelin.lcmt.connect;

import com.torlelin.lcmt.connect.tools.SecondaryLoginController;
import com.torlelin.lcmt.ui.form.dialog.BusyIndicator;

public interface Connectable {
	SecondaryLoginController getSecondaryLoginController(BusyIndicator source);
	ConnectionState getConnectionState();
}
