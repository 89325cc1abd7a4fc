/*
 * Holds timing statistics for one transaction name: run count, minimum, average and maximum
 * seconds, and latest start time. It also converts them to and from one CSV row. The string
 * constructor parses a row and toCsvLine writes one with the same date pattern, so rows round-trip
 * to the second. The record constructor turns a single TransactionRecord into a one-run entry.
 * merge folds another entry into this one, which is how TransactionSummary combines file rows with
 * records added in memory.
 */
package com.torlelin.report.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;

class TransactionStats {

    public final String name;

    /**
     * Number of runs summarised, used as the weight of avgSeconds when merging.
     */
    private long count;
    private double minSeconds;
    private double avgSeconds;
    private double maxSeconds;
    private long lastRunMillis;

    /**
     * Shared by parsing and formatting the last-run column as hours:minutes:seconds then
     * year/month/day, so reading and writing agree.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss yyyy/MM/dd");

    /**
     * Gives the string constructor access to the owner's logger for date-parse warnings.
     */
    final TransactionSummary owner;

    /**
     * Rounds half up to two decimals, e.g. 1.236 becomes 123.6, then 124, then 1.24.
     */
    public double round2(double val) {
        return Math.round(val * 100) / 100.0;
    }

    {
        count = 0;
        minSeconds = Double.MAX_VALUE;
        avgSeconds = 0;
        maxSeconds = Double.MIN_VALUE;
        lastRunMillis = 0;
    }

    /**
     * A blank line or a field count other than six throws IllegalArgumentException, which
     * TransactionSummary.read catches per line. A number that fails to parse becomes 0, and an
     * unparsable date becomes 0 with a warning.
     */
    public TransactionStats(TransactionSummary aOwner, String aLine) {
        owner = aOwner;
        if (aLine == null || aLine.trim().isEmpty()) {
            throw new IllegalArgumentException(String.format("Transactions-summary-line \'%s\' is of an invalid format", aLine));
        }
        final String trimmed = aLine.trim();
        // A name containing a comma shifts the fields and changes the part count, so such a row is
        // rejected.
        final String[] parts = trimmed.split(",");
        if (parts.length != 6) {
            throw new IllegalArgumentException(String.format("Transactions-summary-line \'%s\' has %d parts instead of %d", trimmed, parts.length, 6));
        }
        this.name = parts[0].trim();
        count = parseLong(parts[1].trim());
        minSeconds = parseDouble(parts[2].trim());
        avgSeconds = parseDouble(parts[3].trim());
        maxSeconds = parseDouble(parts[4].trim());
        try {
            lastRunMillis = sdf.parse(parts[5].trim()).getTime();
        } catch (ParseException e) {
            lastRunMillis = 0;
            aOwner.mLog.warn("Unable to parse transaction start run date", e);
        }
    }

    /**
     * Makes a one-run entry whose min, avg and max all equal the duration, e.g. start 1000 ms and
     * end 3500 ms give 2.5 s.
     */
    public TransactionStats(TransactionSummary aOwner, TransactionRecord aTrxRecord) {
        owner = aOwner;
        this.name = aTrxRecord.name;
        this.count = 1;
        double deltaSec = (aTrxRecord.endTime - aTrxRecord.startTime) / 1000.0;
        minSeconds = deltaSec;
        avgSeconds = deltaSec;
        maxSeconds = deltaSec;
        lastRunMillis = aTrxRecord.startTime;
    }

    private long parseLong(String aStr) {
        try {
            return aStr == null ? 0 : Long.parseLong(aStr.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private double parseDouble(String aStr) {
        try {
            return aStr == null ? 0 : Double.parseDouble(aStr.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The average is weighted by run counts, e.g. 2 runs at 1.0 s and 1 run at 4.0 s give (2+4)/3
     * = 2.0 s. If both counts are 0, the division gives NaN.
     */
    public void merge(TransactionStats that) {
        this.minSeconds = Math.min(this.minSeconds, that.minSeconds);
        this.maxSeconds = Math.max(this.maxSeconds, that.maxSeconds);
        this.avgSeconds = (this.avgSeconds * this.count + that.avgSeconds * that.count) / (this.count + that.count);
        this.lastRunMillis = (this.lastRunMillis > that.lastRunMillis) ? this.lastRunMillis : that.lastRunMillis;
        // Counts are added last because the average above must use the counts from before the
        // merge.
        this.count += that.count;
    }

    /**
     * Fields are separated by ", " because the reader trims each field. Values are rounded to two
     * decimals, so precision is lost each time a row is saved and read again.
     */
    public String toCsvLine() {
        final StringBuilder sb = new StringBuilder();
        sb.append(name).append(", ");
        sb.append(count).append(", ");
        sb.append(round2(minSeconds)).append(", ");
        sb.append(round2(avgSeconds)).append(", ");
        sb.append(round2(maxSeconds)).append(", ");
        sb.append(sdf.format(lastRunMillis));
        sb.append(System.lineSeparator());
        return sb.toString();
    }
}
