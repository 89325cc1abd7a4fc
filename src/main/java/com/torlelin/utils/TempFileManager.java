/*
 * Owns a temp folder under java.io.tmpdir named after the product, plus a headless folder beside
 * it. The singleton empties the temp folder on construction, and empties the headless folder as
 * well only for the cloud agent. File and directory creation goes through createTempFileOrReuse,
 * which fills in default names and subfolders. The getters recreate their folders if they were
 * removed. deleteTempFiles works on the system temp folder instead.
 */
package com.torlelin.utils;

import com.torlelin.settings.ProductSettings;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collection;
import java.util.UUID;

import lombok.Lombok;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.AndFileFilter;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.PrefixFileFilter;
import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;

public class TempFileManager {

    private static TempFileManager instance = null;
    private Logger _log = Logger.getLogger(TempFileManager.class);

    /**
     * Synchronized so that concurrent first callers share one instance and the cleaning in the
     * constructor runs once.
     */
    public static synchronized TempFileManager getInstance() {
        if (instance == null) {
            instance = new TempFileManager();
        }
        return instance;
    }

    private File tempDir;
    private File headlessDir;

    private TempFileManager() {

        File tmpDir = new File(System.getProperty("java.io.tmpdir"));

        boolean isCloud = false;
        String name = ProductSettings.getProductName();
        // A missing product name falls back to a random UUID, so such a run gets a fresh folder
        // and never empties another run's files.
        if (name == null || name.isEmpty()) {
            name = UUID.randomUUID().toString();
            _log.error("Product name is null or empty, use name: " + name);
        } else {
            isCloud = name.equals("cloud-agent");
        }

        try {
            // Canonical paths let the comparison with the config file below match through links or
            // relative parts; if canonicalising fails, the paths are built from tmpdir as given.
            tempDir = new File(tmpDir.getCanonicalFile(), name);
            headlessDir = new File(tmpDir.getCanonicalFile(), "headless");
        } catch (IOException e) {
            tempDir = new File(tmpDir, name);
            headlessDir = new File(tmpDir, "headless");
        }
        // Without APPDATA and off macOS the settings folder is this same folder (ProductSettings.getDataDir):
        // the temp files then get a folder of their own in it, so the clean-up below keeps the settings.
        if (tempDir.getAbsoluteFile().equals(ProductSettings.getConfigFile().getAbsoluteFile())) {
            tempDir = new File(tempDir, "temp");
        }

        // The headless folder is only created, not emptied, outside the cloud agent, so its
        // contents survive restarts.
        prepareDirectory(tempDir, true);
        prepareDirectory(headlessDir, isCloud);
    }

    /**
     * An existing folder with clean set is emptied but kept; any other case goes to mkdirs, which
     * does nothing for a folder that already exists. A failed clean is logged and start-up
     * continues.
     */
    private void prepareDirectory(File dir, boolean clean) {
        if (clean && dir.exists()) {
            try {
                FileUtils.cleanDirectory(dir);
            } catch (IOException e) {
                _log.error("Failed to clean up directory " + dir.getAbsolutePath(), e);
            }
        } else {
            dir.mkdirs();
        }
    }

    /**
     * Deletes the temp folder itself, not just its contents; getTempDir and the file-creation
     * methods recreate it through mkdirs.
     */
    public void cleanUp() {
        FileUtils.deleteQuietly(tempDir);
    }

    /**
     * Never reuses an existing file; the new file's name has random digits between prefix and
     * extension.
     */
    public File createTempFile2(String prefix, String extension, String subdir, boolean deleteOnExit) {
        Pair<File, Boolean> result = createTempFileOrReuse(prefix, extension, subdir, false, deleteOnExit);
        return (result == null) ? null : result.getLeft();
    }

    public File createTempFile(String prefix, String extension, String subdir, boolean deleteOnExit) throws IOException {
        return createTempFile2(prefix, extension, subdir, deleteOnExit);
    }

    /**
     * Reserves a unique name by creating a temp file, then replaces it with a directory of that
     * name; a failed delete or mkdirs raises an IOException, which is rethrown unchecked.
     */
    public synchronized File createTempDirectory(String prefix, String extension, String subdir) {
        File tempDir = null;
        try {
            tempDir = createTempFile2(prefix, extension, subdir, false);
            if (!tempDir.delete())
                throw new IOException("Could not delete temp file: " + tempDir.getAbsolutePath());
            if (!tempDir.mkdirs())
                throw new IOException("Could not create temp directory: " + tempDir.getAbsolutePath());
            return tempDir;
        } catch (Throwable e) {
            throw Lombok.sneakyThrow(e);
        }
    }

    public File createTempDirectory() {
        // The empty extension gives a name such as out123456 with no suffix, whereas null would
        // add .txt.
        return createTempDirectory(null, "", null);
    }

    public File createTempFile() {
        // Gives a file such as out123.txt directly in the temp folder, deleted when the JVM exits.
        return createTempFile2(null, null, null, true);
    }

    public Collection<File> listTempFiles() {
        return listTempFiles(null);
    }

    public Collection<File> listTempFiles(final String[] extensions) {
        return FileUtils.listFiles(tempDir, extensions, true);
    }

    public synchronized File getTempDir() {
        if (!tempDir.exists())
            tempDir.mkdirs();
        return tempDir;
    }

    public synchronized File getHeadlessDir() {
        if (!headlessDir.exists())
            headlessDir.mkdirs();
        return headlessDir;
    }

    public String getWindowsTempDir() {

        if (Platform2.isOsx())
            throw new RuntimeException("This method can be used in Windows envrionment only.");

        // SystemRoot C:\Windows gives C:\Windows\Temp.
        return System.getenv("SystemRoot") + "\\" + "Temp";
    }

    /**
     * A null prefix becomes out and a null extension becomes .txt; File.createTempFile needs a
     * prefix of at least three characters, which the default meets.
     */
    private synchronized Pair<File, Boolean> createTempFileOrReuse(String prefix, String extension, String subdir, boolean reuseFiles, boolean deleteOnExit) {
        try {
            if (prefix == null)
                prefix = "out";
            if (extension == null)
                extension = ".txt";
            File tempSubDir = (subdir == null) ? tempDir : new File(tempDir, subdir);
            if (!tempSubDir.exists())
                tempSubDir.mkdirs();

            File tempFile = null;

            // With reuseFiles, a single file matching prefix*extension is returned with false,
            // meaning not new; if several match, all are deleted and a fresh file is made. Any
            // error during this search is ignored.
            if (reuseFiles) {
                try {
                    File[] fileArr = tempSubDir.listFiles((java.io.FileFilter) new WildcardFileFilter(prefix + '*' + extension));
                    if (fileArr.length == 1)
                        return Pair.of(fileArr[0], false);
                    else if (fileArr.length > 1) {
                        for (File file : fileArr) {
                            FileUtils.deleteQuietly(file);
                        }
                    }
                } catch (Exception e) {
                }
            }

            try {
                tempFile = File.createTempFile(prefix, extension, tempSubDir);
                if (deleteOnExit)
                    tempFile.deleteOnExit();
            } catch (IOException e) {
                _log.debug("failed to create a temporary file");
                throw e;
            }
            return Pair.of(tempFile, true);
        } catch (Throwable e) {
            throw Lombok.sneakyThrow(e);
        }
    }

    /**
     * Looks only at direct entries of the system temp folder, not tempDir; with both arguments
     * null, nothing is deleted. Prefix img with suffix .png deletes img1.png but keeps img1.jpg,
     * and failed deletes or listing errors are ignored.
     */
    public static void deleteTempFiles(String fileNamePrefix, String fileNameSuffix) {
        if (fileNamePrefix == null && fileNameSuffix == null)
            return;

        IOFileFilter filter;
        if (fileNamePrefix != null && fileNameSuffix != null)
            filter = new AndFileFilter(new PrefixFileFilter(fileNamePrefix), new SuffixFileFilter(fileNameSuffix));
        else if (fileNameSuffix != null)
            filter = new SuffixFileFilter(fileNameSuffix);
        else
            filter = new PrefixFileFilter(fileNamePrefix);

        try {
            Files.newDirectoryStream(SystemUtils.getJavaIoTmpDir().toPath(), path -> filter.accept(path.toFile()))
                    .forEach(path -> path.toFile().delete());
        } catch (IOException ignored) {
        }
    }
}
