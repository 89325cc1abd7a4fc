/*
 * Callbacks a file panel makes after adding or removing a file row.
 */
package com.torlelin.lcmt.completion;

import java.io.File;

public interface FileSelectionListener {
	void fileAdded(Object source, File file);
	void fileRemoved(Object source, File file);
}
