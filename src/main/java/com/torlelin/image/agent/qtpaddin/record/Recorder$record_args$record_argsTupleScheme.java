package com.torlelin.image.agent.qtpaddin.record;

import java.util.ArrayList;
import java.util.BitSet;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TList;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TTupleProtocol;
import org.apache.thrift.scheme.TupleScheme;

/**
 * Tuple encoding for record_args: a 4-bit presence mask, then only the set fields in field-id
 * order. Both ends must agree on that order, because no field ids or types go on the wire.
 */
class Recorder$record_args$record_argsTupleScheme
  extends TupleScheme<Recorder$record_args> {
  
  public void write(TProtocol prot, Recorder$record_args struct)
    throws TException {
    TTupleProtocol oprot = (TTupleProtocol)prot;
    BitSet optionals = new BitSet();
    if (struct.isSetObjIdList()) {
      optionals.set(0);
    }
    if (struct.isSetAppDescriptionXml()) {
      optionals.set(1);
    }
    if (struct.isSetMethod()) {
      optionals.set(2);
    }
    if (struct.isSetArguments()) {
      optionals.set(3);
    }
    // The bit width 4 must match readBitSet(4) in read; adding a field means widening both ends
    // together.
    oprot.writeBitSet(optionals, 4);
    if (struct.isSetObjIdList())
    {
      // List length is written as a bare i32 with no element type, so read must already know the
      // elements are strings.
      oprot.writeI32(struct.objIdList.size());
      for (String objId : struct.objIdList)
      {
        oprot.writeString(objId);
      }
    }
    if (struct.isSetAppDescriptionXml()) {
      oprot.writeString(struct.appDescriptionXml);
    }
    if (struct.isSetMethod()) {
      oprot.writeString(struct.method);
    }
    if (struct.isSetArguments())
    {
      oprot.writeI32(struct.arguments.size());
      for (Arg argument : struct.arguments)
      {
        argument.write(oprot);
      }
    }
  }
  
  public void read(TProtocol prot, Recorder$record_args struct)
    throws TException {
    TTupleProtocol iprot = (TTupleProtocol)prot;
    // Bits are tested in the same order write set them; reordering the blocks below would misalign
    // every later field.
    BitSet incoming = iprot.readBitSet(4);
    if (incoming.get(0))
    {
      // Type 11 is string. The size comes straight from the stream, so a negative count gives an
      // empty list and a huge count is used as the ArrayList capacity as it stands.
      TList objIdTList = new TList((byte)11, iprot.readI32());
      struct.objIdList = new ArrayList(objIdTList.size);
      for (int i = 0; i < objIdTList.size; i++)
      {
        String objId = iprot.readString();
        struct.objIdList.add(objId);
      }
      struct.setObjIdListIsSet(true);
    }
    if (incoming.get(1))
    {
      struct.appDescriptionXml = iprot.readString();
      struct.setAppDescriptionXmlIsSet(true);
    }
    if (incoming.get(2))
    {
      struct.method = iprot.readString();
      struct.setMethodIsSet(true);
    }
    if (incoming.get(3))
    {
      // Type 12 is struct; each element is decoded by Arg.read in turn.
      TList argumentsTList = new TList((byte)12, iprot.readI32());
      struct.arguments = new ArrayList(argumentsTList.size);
      for (int i = 0; i < argumentsTList.size; i++)
      {
        Arg argument = new Arg();
        argument.read(iprot);
        struct.arguments.add(argument);
      }
      struct.setArgumentsIsSet(true);
    }
  }
}
