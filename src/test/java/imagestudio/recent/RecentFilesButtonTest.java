package imagestudio.recent;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RecentFilesButtonTest {

	private static List<String> names(RecentFilesButton<File> button) {
		List<String> names = new ArrayList<String>();
		for (File f : button.getItems().getFiles()) {
			names.add(f.getName());
		}
		return names;
	}

	@Test
	void keepsNewestFirstTrimmedAndReloadsExistingFilesFromHistory(@TempDir Path dir) throws Exception {
		File history = dir.resolve("last_reports").toFile();
		File a = Files.createFile(dir.resolve("a.zip")).toFile();
		File b = Files.createFile(dir.resolve("b.zip")).toFile();
		File c = Files.createFile(dir.resolve("c.zip")).toFile();
		RecentFilesButton<File> button = new RecentFilesButton<File>(null, 2, File.class);
		button.setHistoryFile(history);
		button.addToList(a);
		button.addToList(b);
		// An equal File for a path already listed moves that entry to the front instead of adding
		// it twice.
		button.addToList(new File(a.getPath()));
		assertEquals(List.of("a.zip", "b.zip"), names(button));
		// With a limit of two, adding c drops the oldest entry, b.
		button.addToList(c);
		assertEquals(List.of("c.zip", "a.zip"), names(button));

		Files.delete(a.toPath());
		// A second button reading the same history leaves out a, which no longer exists.
		RecentFilesButton<File> reloaded = new RecentFilesButton<File>(null, 2, File.class);
		reloaded.setHistoryFile(history);
		assertEquals(List.of("c.zip"), names(reloaded));
	}
}
