/*
 * Extends Properties with a plain key=value text format alongside the standard one, chosen per
 * call by a flag. True uses Properties.store or load, and false uses the simpler line writer and
 * reader below. The plain format does no escaping or unescaping, so backslashes and special
 * characters stay as written.
 */
package com.torlelin.device;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.regex.Pattern;

public class FlexibleProperties extends Properties {

    public void storeWithOption(Writer writer, String comments, Boolean useStore) throws IOException {
        if (useStore) {
            super.store(writer, comments);
        } else {
            // Wraps the writer only when needed, so the flush in storeLines reaches the caller's
            // writer; the writer is not closed.
            BufferedWriter bufferedWriter = (writer instanceof BufferedWriter) ?
                    (BufferedWriter) writer
                    : new BufferedWriter(writer);
            storeLines(bufferedWriter);
        }

    }

    public synchronized void loadWithOption(Reader reader, Boolean useLoad) throws IOException {
        if (useLoad) {
            super.load(reader);
        } else {
            loadLines(reader);
        }
    }

    private void loadLines(Reader reader) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(reader);
        String line = null;
        Pattern delimiter = Pattern.compile("\\s*=\\s*");
        while ((line = bufferedReader.readLine()) != null) {
            line = line.trim();
            if (line.equals("") || line.startsWith("#"))
                continue;
            // Splits at the first "=" and its surrounding spaces, so "a = b=c" gives key "a" and
            // value "b=c". Lines without "=" are skipped.
            String[] two = line.split(String.valueOf(delimiter), 2);
            if (two.length < 2) {
                continue;
            }
            put(two[0], two[1]);
        }
        // Closing the BufferedReader also closes the caller's reader.
        bufferedReader.close();
    }


    private void storeLines(BufferedWriter bufferedWriter) throws IOException {
        // The first line is a # comment holding the current date, which loadLines skips when
        // reading.
        bufferedWriter.write("#" + new Date().toString());
        bufferedWriter.newLine();
        synchronized (this) {
            // Entries come out in hash-table order, not sorted. Every key and value must be a
            // String, or the cast throws.
            for (Enumeration<?> e = keys(); e.hasMoreElements(); ) {
                String key = (String) e.nextElement();
                String val = (String) get(key);
                bufferedWriter.write(key + "=" + val);
                bufferedWriter.newLine();
            }
        }
        bufferedWriter.flush();
    }
}
