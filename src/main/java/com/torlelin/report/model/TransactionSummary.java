/*
 * Accumulates TransactionStats per transaction name and persists them to transactions_summary.csv
 * in a given folder. add folds each TransactionRecord into an in-memory entry keyed by name. save
 * takes a lock on the class, reads the existing file, merges its rows into those entries and
 * rewrites the whole file under a header line. The LinkedHashMap keeps rows in the order names
 * were first seen.
 */
package com.torlelin.report.model;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class TransactionSummary {
    private final static String HEADER = "Name, Count, Min (sec), Avg (sec), Max (sec), Last-Run" + System.lineSeparator();

    /**
     * Package-private so TransactionStats can log through it.
     */
    final Logger mLog = Logger.getLogger(TransactionSummary.class);

    private final File summaryFile;

    private Map<String, TransactionStats> entries = new LinkedHashMap<>();

    /**
     * The folder must already exist and be a directory; the file itself may be missing until the
     * first save.
     */
    public TransactionSummary(final File parent) {
        if (parent == null || !parent.exists() || !parent.isDirectory()) {
            throw new IllegalArgumentException("Folder of transactions summary file doesnt exists");
        }
        this.summaryFile = new File(parent, "transactions_summary.csv");
    }

    /**
     * A null record is ignored. Otherwise the record becomes a one-run entry or is merged into the
     * entry with its name.
     */
    public void add(TransactionRecord aTrxRecord) {
        if (aTrxRecord == null) {
            return;
        }
        final TransactionStats entry = entries.get(aTrxRecord.name);
        if (entry == null) {
            entries.put(aTrxRecord.name, new TransactionStats(this, aTrxRecord));
        } else {
            entry.merge(new TransactionStats(this, aTrxRecord));
        }
    }

    /**
     * A new name stores anEntry itself; an existing name merges anEntry's values into the stored
     * entry.
     */
    private void mergeEntry(TransactionStats anEntry) {
        final TransactionStats entry = entries.get(anEntry.name);
        if (entry == null) {
            entries.put(anEntry.name, anEntry);
        } else {
            entry.merge(anEntry);
        }
    }

    private void read(File aFile) {
        if (aFile == null) {
            mLog.error("Failed to read empty transactions file name");
            return;
        }
        // A missing file is created empty so the write that follows has a target. If creation
        // fails, reading is abandoned.
        if (!aFile.exists() || !aFile.isFile()) {
            try {
                if (!aFile.createNewFile()) {
                    mLog.error("Failed to create transaction summary file at " + aFile.getAbsolutePath());
                    return;
                }
            } catch (IOException e) {
                mLog.error("Failed to create transaction summary file at " + aFile.getAbsolutePath());
                return;
            }
        }
        List<String> strings;
        try {
            strings = FileUtils.readLines(aFile);
        } catch (IOException ex) {
            mLog.error("Failed to read transactions summary file", ex);
            return;
        }
        // An empty file has nothing to merge. Otherwise the first line is dropped as the header
        // without being checked.
        if (strings.isEmpty()) {
            return;
        }
        //skip header
        strings.remove(0);

        for (String str : strings) {
            try {
                mergeEntry(new TransactionStats(TransactionSummary.this, str));
            } catch (Exception e) {
                mLog.warn("Failed to parse transactions-summary-line", e);
            }
        }
    }

    private void write(File aFile) {
        // With no entries the file is left untouched rather than reduced to a header.
        if (entries.isEmpty() || aFile == null) {
            return;
        }
        final StringBuilder sb = new StringBuilder(HEADER);
        for (TransactionStats entry : entries.values()) {
            sb.append(entry.toCsvLine());
        }
        try {
            FileUtils.writeStringToFile(aFile, sb.toString());
        } catch (IOException e) {
            mLog.error("Failed to save transactions summary to file: " + aFile, e);
        }
    }

    /**
     * Locking on the class serialises saves across all instances in this JVM, not across
     * processes. Neither read nor write clears entries, so afterwards they also hold the rows read
     * from the file.
     */
    public void save() {
        synchronized (TransactionSummary.class) {
            read(summaryFile);
            write(summaryFile);
        }
    }
}
