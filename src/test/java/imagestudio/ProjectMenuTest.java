package imagestudio;

import static com.torlelin.lcmt.DialogFixture.showing;
import static com.torlelin.lcmt.DialogFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.imagestudio.model.AppConfiguration;
import com.torlelin.imagestudio.model.FileProject;
import com.torlelin.imagestudio.model.ProjectManager;

import imagestudio.app.controller.ApplicationController;

import java.awt.Window;
import java.io.File;
import java.util.Arrays;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The File menu's projects, in the main window the start makes behind the licence check. */
@Timeout(60)
class ProjectMenuTest {

	/**
	 * Finds a menu entry by its text. get throws if it is missing.
	 */
	private static JMenuItem item(JMenu menu, String text) {
		return Arrays.stream(menu.getMenuComponents()).filter(c -> c instanceof JMenuItem && text.equals(((JMenuItem) c).getText()))
				.map(c -> (JMenuItem) c).findFirst().get();
	}

	private static File current() {
		// The current project is expected to be a FileProject.
		return ((FileProject) ProjectManager.getInstance().getCurrentProject()).getDirectory();
	}

	@Test
	void newOpenAndRecentProjects(@TempDir File home) throws Exception {
		System.setProperty("java.io.tmpdir", home.getAbsolutePath());
		System.setProperty("user.home", home.getAbsolutePath());
		AppConfiguration.init("projectmenutest");
		// Menu 0 is the File menu.
		JMenu file = ApplicationController.getInstance().create().getJMenuBar().getMenu(0);
		File first = current();

		// Asked for before the click, so the folder the new project must use is known.
		File next = ProjectManager.getInstance().findNewProjectDirectory();
		SwingUtilities.invokeAndWait(item(file, "New Project")::doClick);
		assertEquals(next, current());
		assertTrue(ProjectManager.getInstance().isProjectDirectory(next));

		// Recent Projects lists the new project first; choosing the other one opens it
		JMenu recent = (JMenu) item(file, "Recent Projects");
		// Recent Projects is selected before its items are read, as opening it with the mouse
		// would do.
		SwingUtilities.invokeAndWait(() -> recent.setSelected(true));
		assertEquals(next.getAbsolutePath(), recent.getItem(0).getText());
		SwingUtilities.invokeAndWait(item(recent, first.getAbsolutePath())::doClick);
		assertEquals(first, current());
		// Opening a recent project moves it to the top of the list.
		assertEquals(first.getAbsolutePath(), ProjectManager.getInstance().getRecentProjects().get(0));

		// Open Project... refuses a folder that holds no project
		SwingUtilities.invokeLater(item(file, "Open Project...")::doClick);
		JFileChooser[] chooser = new JFileChooser[1];
		// The array carries the found chooser out of the lambda.
		assertTrue(waitFor(() -> Arrays.stream(Window.getWindows()).filter(w -> w instanceof JDialog && w.isShowing())
				.anyMatch(w -> !showing((JDialog) w, JFileChooser.class).isEmpty()
						&& (chooser[0] = showing((JDialog) w, JFileChooser.class).get(0)) != null)));
		SwingUtilities.invokeAndWait(() -> {
			// home is the temp folder itself, which holds no project.
			chooser[0].setSelectedFile(home);
			chooser[0].approveSelection();
		});
		assertTrue(waitFor(() -> Arrays.stream(Window.getWindows()).filter(w -> w instanceof JDialog && w.isShowing())
				.flatMap(w -> showing((JDialog) w, JOptionPane.class).stream())
				.anyMatch(p -> (home + " is not a project folder.").equals(p.getMessage()))));
		// The refused folder leaves the current project unchanged.
		assertEquals(first, current());
	}
}
