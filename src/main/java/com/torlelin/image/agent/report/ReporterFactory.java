package com.torlelin.image.agent.report;

import com.torlelin.image.agent.InternalException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Creates the reporters a client names in setReporter ("xml", "dummy", "passfail", or several
 * separated by commas).
 */
public class ReporterFactory {
    private static final ReporterFactory instance = new ReporterFactory();

    public static ReporterFactory getInstance() {
        return instance;
    }

    /**
     * A new map on every call, in this order; "xml" and "dummy" differ only in the type string
     * they give ReportEntry.
     */
    public Map<String, Class> getReporterTypes() {
        Map<String, Class> types = new LinkedHashMap<>();
        types.put("xml", ReportEntry.class);
        types.put("dummy", ReportEntry.class);
        types.put("passfail", PassFailReporter.class);
        return types;
    }

    public List<ReportEntry> createReporters(String names) {
        List<ReportEntry> reporters = new ArrayList<>();
        // Null or blank names mean a single "xml" reporter.
        String list = names == null || names.trim().isEmpty() ? "xml" : names;
        // split drops trailing empty parts, so "xml," works, but "xml,,dummy" fails on the empty
        // name; a repeated name gives two reporters.
        for (String name : list.split(",")) {
            // Names are matched trimmed and case-insensitively, e.g. " PassFail" works; the error
            // shows the name untrimmed.
            String type = name.trim().toLowerCase();
            if (!getReporterTypes().containsKey(type)) {
                throw new InternalException(null, "Unknown reporter: " + name, InternalException.USER_INPUT_ERROR);
            }
            reporters.add("passfail".equals(type) ? new PassFailReporter() : new ReportEntry(type));
        }
        return reporters;
    }
}
