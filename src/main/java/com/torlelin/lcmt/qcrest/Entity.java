/*
 * Named field values in which a key can hold several values in insertion order, through Spring's
 * LinkedMultiValueMap; getFields returns the live map.
 */
package com.torlelin.lcmt.qcrest;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public class Entity {

    private MultiValueMap<String, String> fields = new LinkedMultiValueMap<>();

    public MultiValueMap<String, String> getFields() {
        return fields;
    }

    public void addValue(String key, String value) {
        fields.add(key, value);
    }
}
