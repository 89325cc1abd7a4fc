package com.torlelin.image.agent.qtpaddin.record;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.apache.thrift.TFieldIdEnum;

/**
 * ping carries no arguments, so this enum has no constants and every lookup finds nothing.
 */
public enum Recorder$ping_args$_Fields implements TFieldIdEnum {
;

  private static final Map<String, Recorder$ping_args$_Fields> byName = new HashMap<String, Recorder$ping_args$_Fields>();

  static {
    // Runs over an empty set, so byName stays empty.
    for (Recorder$ping_args$_Fields field : EnumSet.allOf(Recorder$ping_args$_Fields.class)) {
      byName.put(field.getFieldName(), field);
    }
  }

  /**
   * Find the _Fields constant that matches fieldId, or null if its not found.
   */
  public static Recorder$ping_args$_Fields findByThriftId(int fieldId) {
    // Every id, including 0 and negative ids, falls through to the default.
    switch(fieldId) {
        default:
          return null;
    }
  }

  /**
   * Find the _Fields constant that matches fieldId, throwing an exception
   * if it is not found.
   */
  public static Recorder$ping_args$_Fields findByThriftIdOrThrow(int fieldId) {
    Recorder$ping_args$_Fields fields = findByThriftId(fieldId);
    // Always throws, for example "Field 1 doesn't exist!" for id 1.
    if (fields == null) throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
    return fields;
  }

  /**
   * Find the _Fields constant that matches name, or null if its not found.
   */
  public static Recorder$ping_args$_Fields findByName(String name) {
    // Returns null for every name, null included.
    return byName.get(name);
  }

  private final short _thriftId;
  private final String _fieldName;

  Recorder$ping_args$_Fields(short thriftId, String fieldName) {
    _thriftId = thriftId;
    _fieldName = fieldName;
  }

  public short getThriftFieldId() {
    return _thriftId;
  }

  public String getFieldName() {
    return _fieldName;
  }
}
