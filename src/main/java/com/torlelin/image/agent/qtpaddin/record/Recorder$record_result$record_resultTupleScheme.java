package com.torlelin.image.agent.qtpaddin.record;

import java.util.BitSet;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TTupleProtocol;
import org.apache.thrift.scheme.TupleScheme;

/**
 * Tuple encoding for record_result: a 1-bit presence mask, then the bool only when it is set.
 */
class Recorder$record_result$record_resultTupleScheme
  extends TupleScheme<Recorder$record_result> {
  
  public void write(TProtocol prot, Recorder$record_result struct)
    throws TException {
    TTupleProtocol oprot = (TTupleProtocol)prot;
    BitSet optionals = new BitSet();
    if (struct.isSetSuccess()) {
      optionals.set(0);
    }
    // The width 1 must match readBitSet(1) in read.
    oprot.writeBitSet(optionals, 1);
    if (struct.isSetSuccess()) {
      oprot.writeBool(struct.success);
    }
  }
  
  public void read(TProtocol prot, Recorder$record_result struct)
    throws TException {
    TTupleProtocol iprot = (TTupleProtocol)prot;
    BitSet incoming = iprot.readBitSet(1);
    if (incoming.get(0))
    {
      struct.success = iprot.readBool();
      struct.setSuccessIsSet(true);
    }
  }
}
