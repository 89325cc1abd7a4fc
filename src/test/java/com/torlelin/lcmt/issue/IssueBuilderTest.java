package com.torlelin.lcmt.issue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.atlassian.jira.rest.client.domain.input.ComplexIssueInputFieldValue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class IssueBuilderTest {

    @Test
    void listValuesAreSplitOnUnescapedSemicolonsOrReadAsJson() {
        // "/;" escapes a semicolon and the escape stays in the value: "a;b/;c" gives "a" and
        // "b/;c".
        assertEquals(Arrays.asList("a", "b/;c"), IssueBuilder.toStringList("a;b/;c"));
        // A JSON array is read as is, so the semicolon inside "2;0" does not split it.
        assertEquals(Arrays.asList("1.0", "2;0"), IssueBuilder.toStringList("[\"1.0\",\"2;0\"]"));
    }

    @Test
    void customFieldValuesTakeTheShapeOfTheirType() {
        String prefix = "com.atlassian.jira.plugin.system.customfieldtypes:";
        // A project picker takes a number as an id and a string as a key.
        assertEquals(Collections.singletonMap("id", "10000"),
                ((ComplexIssueInputFieldValue) IssueBuilder.convertFieldValue(10000, prefix + "projectpicker")).getValuesMap());
        assertEquals(Collections.singletonMap("key", "DEMO"),
                ((ComplexIssueInputFieldValue) IssueBuilder.convertFieldValue("DEMO", prefix + "projectpicker")).getValuesMap());
        // A select value is wrapped as {"value": ...}.
        assertEquals(Collections.singletonMap("value", "High"),
                ((ComplexIssueInputFieldValue) IssueBuilder.convertFieldValue("High", prefix + "select")).getValuesMap());
        // Text passes through unchanged.
        assertEquals("plain", IssueBuilder.convertFieldValue("plain", prefix + "text"));
        // Date pickers are rejected, as is any type outside the custom field prefix.
        assertThrows(IllegalArgumentException.class, () -> IssueBuilder.convertFieldValue("x", prefix + "datepicker"));
        assertThrows(IllegalArgumentException.class, () -> IssueBuilder.convertFieldValue("x", "other:type"));
    }
}
