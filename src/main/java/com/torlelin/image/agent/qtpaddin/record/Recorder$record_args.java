package com.torlelin.image.agent.qtpaddin.record;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.thrift.TBase;
import org.apache.thrift.TBaseHelper;
import org.apache.thrift.TException;
import org.apache.thrift.meta_data.FieldMetaData;
import org.apache.thrift.meta_data.FieldValueMetaData;
import org.apache.thrift.meta_data.ListMetaData;
import org.apache.thrift.meta_data.StructMetaData;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.scheme.IScheme;
import org.apache.thrift.scheme.SchemeFactory;
import org.apache.thrift.scheme.StandardScheme;
import org.apache.thrift.scheme.TupleScheme;
import org.apache.thrift.transport.TIOStreamTransport;

/**
 * Thrift argument struct for the record call. A field counts as set exactly when it is non-null,
 * so there are no separate isset flags.
 */
public  class Recorder$record_args
  implements Serializable, Cloneable, Comparable<Recorder$record_args>, TBase<Recorder$record_args, Recorder$record_args$_Fields>
{
  static final TStruct STRUCT_DESC = new TStruct("record_args");
  static final TField OBJ_ID_LIST_FIELD_DESC = new TField("objIdList", (byte)15, (short)1);
  static final TField APP_DESCRIPTION_XML_FIELD_DESC = new TField("appDescriptionXml", (byte)11, (short)2);
  static final TField METHOD_FIELD_DESC = new TField("method", (byte)11, (short)3);
  static final TField ARGUMENTS_FIELD_DESC = new TField("arguments", (byte)15, (short)4);
  private static final Map<Class<? extends IScheme>, SchemeFactory> schemes = new HashMap();
  public List<String> objIdList;
  public String appDescriptionXml;
  public String method;
  public List<Arg> arguments;
  public static final Map<Recorder$record_args$_Fields, FieldMetaData> metaDataMap;
  
  /**
   * read and write look up their scheme in this map by the protocol's scheme class; a protocol
   * whose scheme class is missing here gets a null factory.
   */
  static
  {
    schemes.put(StandardScheme.class, new Recorder$record_args$record_argsStandardSchemeFactory());
    schemes.put(TupleScheme.class, new Recorder$record_args$record_argsTupleSchemeFactory());
    Map<Recorder$record_args$_Fields, FieldMetaData> tmpMap = new EnumMap(Recorder$record_args$_Fields.class);
    // Requirement type 3 marks every field as default, neither required nor optional, which is why
    // validate checks nothing.
    tmpMap.put(Recorder$record_args$_Fields.OBJ_ID_LIST, new FieldMetaData("objIdList", (byte)3, new ListMetaData((byte)15, new FieldValueMetaData((byte)11))));
    tmpMap.put(Recorder$record_args$_Fields.APP_DESCRIPTION_XML, new FieldMetaData("appDescriptionXml", (byte)3, new FieldValueMetaData((byte)11)));
    tmpMap.put(Recorder$record_args$_Fields.METHOD, new FieldMetaData("method", (byte)3, new FieldValueMetaData((byte)11)));
    tmpMap.put(Recorder$record_args$_Fields.ARGUMENTS, new FieldMetaData("arguments", (byte)3, new ListMetaData((byte)15, new StructMetaData((byte)12, Arg.class))));
    
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    FieldMetaData.addStructMetaDataMap(Recorder$record_args.class, metaDataMap);
  }
  
  public Recorder$record_args() {}
  
  /**
   * Stores the given references without copying, so later changes to the caller's lists show
   * through.
   */
  public Recorder$record_args(List<String> objIdList, String appDescriptionXml, String method, List<Arg> arguments)
  {
    this();
    this.objIdList = objIdList;
    this.appDescriptionXml = appDescriptionXml;
    this.method = method;
    this.arguments = arguments;
  }
  
  /**
   * Deep copy: objIdList is copied into a new list, which is enough since strings are immutable.
   * Each Arg is copied with its own copy constructor so the two structs share no mutable elements.
   */
  public Recorder$record_args(Recorder$record_args other)
  {
    if (other.isSetObjIdList())
    {
      List<String> __this__objIdList = new ArrayList(other.objIdList);
      objIdList = __this__objIdList;
    }
    if (other.isSetAppDescriptionXml()) {
      appDescriptionXml = other.appDescriptionXml;
    }
    if (other.isSetMethod()) {
      method = other.method;
    }
    if (other.isSetArguments())
    {
      List<Arg> __this__arguments = new ArrayList(other.arguments.size());
      for (Arg other_element : other.arguments)
      {
        __this__arguments.add(new Arg(other_element));
      }
      arguments = __this__arguments;
    }
  }
  
  public Recorder$record_args deepCopy()
  {
    return new Recorder$record_args(this);
  }
  
  public void clear()
  {
    objIdList = null;
    appDescriptionXml = null;
    method = null;
    arguments = null;
  }
  
  public int getObjIdListSize()
  {
    return objIdList == null ? 0 : objIdList.size();
  }
  
  public Iterator<String> getObjIdListIterator()
  {
    // Returns null rather than an empty iterator when the list is unset, so callers must check for
    // null.
    return objIdList == null ? null : objIdList.iterator();
  }
  
  /**
   * Creates the list lazily, so adding one element also marks the field as set.
   */
  public void addToObjIdList(String elem)
  {
    if (objIdList == null) {
      objIdList = new ArrayList();
    }
    objIdList.add(elem);
  }
  
  public List<String> getObjIdList()
  {
    return objIdList;
  }
  
  public Recorder$record_args setObjIdList(List<String> objIdList)
  {
    this.objIdList = objIdList;
    return this;
  }
  
  public void unsetObjIdList()
  {
    objIdList = null;
  }
  
  public boolean isSetObjIdList()
  {
    return objIdList != null;
  }
  
  /**
   * Passing true does nothing, because being set only means being non-null; callers must assign
   * the value themselves.
   */
  public void setObjIdListIsSet(boolean value)
  {
    if (!value) {
      objIdList = null;
    }
  }
  
  public String getAppDescriptionXml()
  {
    return appDescriptionXml;
  }
  
  public Recorder$record_args setAppDescriptionXml(String appDescriptionXml)
  {
    this.appDescriptionXml = appDescriptionXml;
    return this;
  }
  
  public void unsetAppDescriptionXml()
  {
    appDescriptionXml = null;
  }
  
  public boolean isSetAppDescriptionXml()
  {
    return appDescriptionXml != null;
  }
  
  public void setAppDescriptionXmlIsSet(boolean value)
  {
    if (!value) {
      appDescriptionXml = null;
    }
  }
  
  public String getMethod()
  {
    return method;
  }
  
  public Recorder$record_args setMethod(String method)
  {
    this.method = method;
    return this;
  }
  
  public void unsetMethod()
  {
    method = null;
  }
  
  public boolean isSetMethod()
  {
    return method != null;
  }
  
  public void setMethodIsSet(boolean value)
  {
    if (!value) {
      method = null;
    }
  }
  
  public int getArgumentsSize()
  {
    return arguments == null ? 0 : arguments.size();
  }
  
  public Iterator<Arg> getArgumentsIterator()
  {
    return arguments == null ? null : arguments.iterator();
  }
  
  public void addToArguments(Arg elem)
  {
    if (arguments == null) {
      arguments = new ArrayList();
    }
    arguments.add(elem);
  }
  
  public List<Arg> getArguments()
  {
    return arguments;
  }
  
  public Recorder$record_args setArguments(List<Arg> arguments)
  {
    this.arguments = arguments;
    return this;
  }
  
  public void unsetArguments()
  {
    arguments = null;
  }
  
  public boolean isSetArguments()
  {
    return arguments != null;
  }
  
  public void setArgumentsIsSet(boolean value)
  {
    if (!value) {
      arguments = null;
    }
  }
  
  /**
   * A null value unsets the field. A non-null value is cast without checks, so a wrong type fails
   * with ClassCastException.
   */
  public void setFieldValue(Recorder$record_args$_Fields field, Object value)
  {
    switch (field)
    { 
    case OBJ_ID_LIST: 
      if (value == null) {
        unsetObjIdList();
      } else {
        setObjIdList((List)value);
      }
      break;
    case APP_DESCRIPTION_XML: 
      if (value == null) {
        unsetAppDescriptionXml();
      } else {
        setAppDescriptionXml((String)value);
      }
      break;
    case METHOD: 
      if (value == null) {
        unsetMethod();
      } else {
        setMethod((String)value);
      }
      break;
    case ARGUMENTS: 
      if (value == null) {
        unsetArguments();
      } else {
        setArguments((List)value);
      }
      break;
    }
  }
  
  public Object getFieldValue(Recorder$record_args$_Fields field)
  {
    switch (field)
    { 
    case OBJ_ID_LIST: 
      return getObjIdList();
    case APP_DESCRIPTION_XML: 
      return getAppDescriptionXml();
    case METHOD: 
      return getMethod();
    case ARGUMENTS: 
      return getArguments();
    }
    // Reached only if the enum gains a constant this switch does not handle.
    throw new IllegalStateException();
  }
  
  public boolean isSet(Recorder$record_args$_Fields field)
  {
    // A null field is rejected explicitly here; the switch would otherwise throw
    // NullPointerException.
    if (field == null) {
      throw new IllegalArgumentException();
    }
    switch (field)
    { 
    case OBJ_ID_LIST: 
      return isSetObjIdList();
    case APP_DESCRIPTION_XML: 
      return isSetAppDescriptionXml();
    case METHOD: 
      return isSetMethod();
    case ARGUMENTS: 
      return isSetArguments();
    }
    throw new IllegalStateException();
  }
  
  public boolean equals(Object that)
  {
    if (that == null) {
      return false;
    }
    if ((that instanceof Recorder$record_args)) {
      return equals((Recorder$record_args)that);
    }
    return false;
  }
  
  /**
   * Two unset fields count as equal; a field set on only one side makes the structs unequal.
   */
  public boolean equals(Recorder$record_args that)
  {
    if (that == null) {
      return false;
    }
    boolean this_present_objIdList = isSetObjIdList();
    boolean that_present_objIdList = that.isSetObjIdList();
    if ((this_present_objIdList) || (that_present_objIdList))
    {
      if ((!this_present_objIdList) || (!that_present_objIdList)) {
        return false;
      }
      if (!objIdList.equals(that.objIdList)) {
        return false;
      }
    }
    boolean this_present_appDescriptionXml = isSetAppDescriptionXml();
    boolean that_present_appDescriptionXml = that.isSetAppDescriptionXml();
    if ((this_present_appDescriptionXml) || (that_present_appDescriptionXml))
    {
      if ((!this_present_appDescriptionXml) || (!that_present_appDescriptionXml)) {
        return false;
      }
      if (!appDescriptionXml.equals(that.appDescriptionXml)) {
        return false;
      }
    }
    boolean this_present_method = isSetMethod();
    boolean that_present_method = that.isSetMethod();
    if ((this_present_method) || (that_present_method))
    {
      if ((!this_present_method) || (!that_present_method)) {
        return false;
      }
      if (!method.equals(that.method)) {
        return false;
      }
    }
    boolean this_present_arguments = isSetArguments();
    boolean that_present_arguments = that.isSetArguments();
    if ((this_present_arguments) || (that_present_arguments))
    {
      if ((!this_present_arguments) || (!that_present_arguments)) {
        return false;
      }
      if (!arguments.equals(that.arguments)) {
        return false;
      }
    }
    return true;
  }
  
  /**
   * The presence flag goes in before each value so that hashing agrees with equals on unset
   * fields.
   */
  public int hashCode()
  {
    List<Object> list = new ArrayList();
    
    boolean present_objIdList = isSetObjIdList();
    list.add(Boolean.valueOf(present_objIdList));
    if (present_objIdList) {
      list.add(objIdList);
    }
    boolean present_appDescriptionXml = isSetAppDescriptionXml();
    list.add(Boolean.valueOf(present_appDescriptionXml));
    if (present_appDescriptionXml) {
      list.add(appDescriptionXml);
    }
    boolean present_method = isSetMethod();
    list.add(Boolean.valueOf(present_method));
    if (present_method) {
      list.add(method);
    }
    boolean present_arguments = isSetArguments();
    list.add(Boolean.valueOf(present_arguments));
    if (present_arguments) {
      list.add(arguments);
    }
    return list.hashCode();
  }
  
  /**
   * Orders by each field in id order: unset sorts before set, then values compare through
   * TBaseHelper. The first difference decides the result.
   */
  public int compareTo(Recorder$record_args other)
  {
    // Guards against subclasses by falling back to ordering by class name.
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }
    int lastComparison = 0;
    
  
    lastComparison = Boolean.valueOf(isSetObjIdList()).compareTo(Boolean.valueOf(other.isSetObjIdList()));
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetObjIdList())
    {
      lastComparison = TBaseHelper.compareTo(objIdList, other.objIdList);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetAppDescriptionXml()).compareTo(Boolean.valueOf(other.isSetAppDescriptionXml()));
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetAppDescriptionXml())
    {
      lastComparison = TBaseHelper.compareTo(appDescriptionXml, other.appDescriptionXml);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetMethod()).compareTo(Boolean.valueOf(other.isSetMethod()));
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetMethod())
    {
      lastComparison = TBaseHelper.compareTo(method, other.method);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetArguments()).compareTo(Boolean.valueOf(other.isSetArguments()));
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetArguments())
    {
      lastComparison = TBaseHelper.compareTo(arguments, other.arguments);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    return 0;
  }
  
  public Recorder$record_args$_Fields fieldForId(int fieldId)
  {
    return Recorder$record_args$_Fields.findByThriftId(fieldId);
  }
  
  public void read(TProtocol iprot)
    throws TException
  {
    ((SchemeFactory)schemes.get(iprot.getScheme())).getScheme().read(iprot, this);
  }
  
  public void write(TProtocol oprot)
    throws TException
  {
    ((SchemeFactory)schemes.get(oprot.getScheme())).getScheme().write(oprot, this);
  }
  
  public String toString()
  {
    // Every field is printed, including nulls. The first flag is left over from a pattern that
    // skips unset optional fields; here it always adds a separator.
    StringBuilder sb = new StringBuilder("record_args(");
    boolean first = true;
    
    sb.append("objIdList:");
    if (objIdList == null) {
      sb.append("null");
    } else {
      sb.append(objIdList);
    }
    first = false;
    if (!first) {
      sb.append(", ");
    }
    sb.append("appDescriptionXml:");
    if (appDescriptionXml == null) {
      sb.append("null");
    } else {
      sb.append(appDescriptionXml);
    }
    first = false;
    if (!first) {
      sb.append(", ");
    }
    sb.append("method:");
    if (method == null) {
      sb.append("null");
    } else {
      sb.append(method);
    }
    first = false;
    if (!first) {
      sb.append(", ");
    }
    sb.append("arguments:");
    if (arguments == null) {
      sb.append("null");
    } else {
      sb.append(arguments);
    }
    first = false;
    sb.append(")");
    return sb.toString();
  }
  
  public void validate()
    throws TException
  {}
  
  /**
   * Java serialization is routed through the compact Thrift encoding, and TException is wrapped so
   * the signature stays IOException.
   */
  private void writeObject(ObjectOutputStream out)
    throws IOException
  {
    try
    {
      write(new TCompactProtocol(new TIOStreamTransport(out)));
    }
    catch (TException te)
    {
      throw new IOException(te);
    }
  }
  
  private void readObject(ObjectInputStream in)
    throws IOException, ClassNotFoundException
  {
    try
    {
      read(new TCompactProtocol(new TIOStreamTransport(in)));
    }
    catch (TException te)
    {
      throw new IOException(te);
    }
  }
}
