/*
 * Writes samples as comma-separated lines into a temp file, optionally preceded by a header taken
 * from the first sample's parameter names. It also acts as a sample stream listener that closes
 * the file when the stream errors or completes. toString reads back the whole file, flushing first
 * if the writer is still open, and cleanup closes and deletes the file.
 */
package com.torlelin.monitor.energy;

import com.torlelin.image.agent.InternalException;
import com.torlelin.monitor.ResultCallback;
import com.torlelin.monitor.samples.Sample;
import com.torlelin.utils.AtomicFlag;
import com.torlelin.utils.TempFileManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class CsvSampleWriter implements ResultCallback<Sample>, AutoCloseable {
    protected static final Logger _log = Logger.getLogger(CsvSampleWriter.class);

    private final BufferedWriter writer;
    private final File tempFile;
    private final boolean writeHeader;
    /**
     * Empty until the header line has been written, so the header is written once, before the
     * first sample's values.
     */
    private final AtomicFlag<Boolean> headerWritten;
    /**
     * Empty while open; once set, writeLine throws and close and toString leave the writer alone.
     */
    private final AtomicFlag<Boolean> closed = new AtomicFlag<>();

    /**
     *
     * @param writeHeader whether to write the header of the first sample used
     * @throws InternalException if the files system acces failed to create a temp file to write to.
     */
    public CsvSampleWriter(boolean writeHeader) {
        try {
            this.tempFile = TempFileManager.getInstance().createTempFile2("samples", "csv", "", true);
            this.writer = new BufferedWriter(new FileWriter(tempFile));
            this.headerWritten = new AtomicFlag<>();
        } catch (IOException e) {
            throw new InternalException(e, "Failed to create a temp file for data collection", InternalException.INTERNAL_ERROR);
        }
        this.writeHeader = writeHeader;
    }

    public void writeLine(List<String> toList) {
        // Writing after close is reported as an error rather than ignored.
        if (closed.isPresent())
            throw new InternalException(null, "Trying to add a line to CSV file, but file writer is already closed",
                    InternalException.INTERNAL_ERROR);
        // Values are joined with commas and no quoting; for example [a, b, c] becomes "a,b,c"
        // followed by the platform line separator.
        String line = toList.stream().collect(Collectors.joining(","));
        try {
            writer.append(line + System.lineSeparator());
        } catch (IOException e) {
            throw new InternalException(e, "Failed to add line to CSV file", InternalException.INTERNAL_ERROR);
        }
    }

    public void cleanup() {
        close();
        // Deletion is attempted even if closing failed; deleteQuietly returns false instead of
        // throwing.
        if (FileUtils.deleteQuietly(tempFile))
            _log.debug("Deleted temp CSV file: " + tempFile.getPath());
        else
            _log.warn("Failed to delete CSV temp file: " + tempFile.getPath());
    }

    @Override
    public void close() {
        try {
            // A second close returns early. If writer.close throws, the closed flag stays empty.
            if (null == writer || closed.isPresent()) {
                return;
            }
            writer.close();
            closed.set(true);
        } catch (IOException e) {
            _log.warn("Failed to close writer for file: " + tempFile);
        }
    }

    public void writeSample(Sample sample) {
        // With writeHeader set, the first sample produces two lines, parameter names then values;
        // later samples produce values only.
        if (writeHeader && headerWritten.isEmpty()) {
            writeLine(sample.getParameterNames());
            headerWritten.set(true);
        }
        writeLine(sample.getAsList());
    }

    @Override
    public void onError(Throwable throwable) {
        _log.error("CSV creator closing writer on stream error: " + throwable.getMessage());
        close();
    }

    @Override
    public void onComplete() {
        _log.debug("CSV creator closing writer on stream complete. ");
        close();
    }

    @Override
    public String toString() {
        try {
            // Flushing makes buffered lines visible to the file read; after close the buffer has
            // already been written out.
            if (closed.isEmpty()) {
                writer.flush();
            }
            // Decodes with the platform default charset; a read failure is logged and yields an
            // empty string.
            return new String(Files.readAllBytes(tempFile.toPath()));
        } catch (IOException e) {
            _log.error("Failed to read temp CSV file", e);
            return "";
        }
    }

    @Override
    public void onNext(Sample sample) {
        writeSample(sample);
    }
}
