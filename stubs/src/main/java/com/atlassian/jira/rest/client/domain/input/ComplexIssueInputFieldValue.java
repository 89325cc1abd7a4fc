// Stand-in for the JIRA REST Java client (not served by any registry): only the members the project calls.
package com.atlassian.jira.rest.client.domain.input;

import java.util.Collections;
import java.util.Map;

/**
 * A field value sent as a JSON object, such as {"name": "1.0"}.
 */
public class ComplexIssueInputFieldValue {
    private final Map<String, Object> valuesMap;

    public ComplexIssueInputFieldValue(Map<String, Object> valuesMap) {
        this.valuesMap = valuesMap;
    }

    public static ComplexIssueInputFieldValue with(String key, Object value) {
        return new ComplexIssueInputFieldValue(Collections.singletonMap(key, value));
    }

    public Map<String, Object> getValuesMap() {
        return valuesMap;
    }
}
