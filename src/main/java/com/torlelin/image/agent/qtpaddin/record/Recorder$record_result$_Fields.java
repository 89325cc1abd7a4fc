package com.torlelin.image.agent.qtpaddin.record;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.apache.thrift.TFieldIdEnum;

/**
 * Field ids for record_result. The only field, success, uses id 0, which is the return-value slot.
 */
public enum Recorder$record_result$_Fields
  implements TFieldIdEnum
{
  SUCCESS((short)0, "success");
  
  private static final Map<String, Recorder$record_result$_Fields> byName = new HashMap();
  private final short _thriftId;
  private final String _fieldName;
  
  /**
   * Returns null for an unknown id, so readers can skip fields they don't recognize instead of
   * failing.
   */
  public static Recorder$record_result$_Fields findByThriftId(int fieldId)
  {
    switch (fieldId)
    {
    case 0: 
      return SUCCESS;
    }
    return null;
  }
  
  public static Recorder$record_result$_Fields findByThriftIdOrThrow(int fieldId)
  {
    Recorder$record_result$_Fields fields = findByThriftId(fieldId);
    if (fields == null) {
      throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
    }
    return fields;
  }
  
  public static Recorder$record_result$_Fields findByName(String name)
  {
    return (Recorder$record_result$_Fields)byName.get(name);
  }
  
  private Recorder$record_result$_Fields(short thriftId, String fieldName)
  {
    _thriftId = thriftId;
    _fieldName = fieldName;
  }
  
  public short getThriftFieldId()
  {
    return _thriftId;
  }
  
  public String getFieldName()
  {
    return _fieldName;
  }
  
  /**
   * Fills the name lookup once the constants exist; findByName returns null for an unknown name.
   */
  static
  {
    for (Recorder$record_result$_Fields field : EnumSet.allOf(Recorder$record_result$_Fields.class)) {
      byName.put(field.getFieldName(), field);
    }
  }
}
