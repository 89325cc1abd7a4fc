package com.torlelin.image.agent.qtpaddin.record;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.scheme.StandardScheme;

/**
 * Field-tagged decoding for record_result: unknown ids and type mismatches are skipped, so the
 * struct reads cleanly when the schemas differ.
 */
class Recorder$record_result$record_resultStandardScheme
  extends StandardScheme<Recorder$record_result> {
  
  public void read(TProtocol iprot, Recorder$record_result struct) throws TException {
    iprot.readStructBegin();
    for (;;)
    {
      TField schemeField = iprot.readFieldBegin();
      // Type 0 is the STOP marker that ends the struct.
      if (schemeField.type == 0) {
        break;
      }
      switch (schemeField.id)
      {
      case 0: 
        // Type 2 is bool. Any other type under id 0 is skipped rather than treated as an error,
        // which leaves success unset.
        if (schemeField.type == 2)
        {
          struct.success = iprot.readBool();
          struct.setSuccessIsSet(true);
        }
        else
        {
          TProtocolUtil.skip(iprot, schemeField.type);
        }
        break;
      default: 
        TProtocolUtil.skip(iprot, schemeField.type);
      }
      iprot.readFieldEnd();
    }
    iprot.readStructEnd();
    
    struct.validate();
  }
  
  public void write(TProtocol oprot, Recorder$record_result struct)
    throws TException {
    struct.validate();
    
    oprot.writeStructBegin(Recorder$record_result.STRUCT_DESC);
    // An unset success is left out entirely instead of being written as false.
    if (struct.isSetSuccess())
    {
      oprot.writeFieldBegin(Recorder$record_result.SUCCESS_FIELD_DESC);
      oprot.writeBool(struct.success);
      oprot.writeFieldEnd();
    }
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }
}
