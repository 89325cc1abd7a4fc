package com.torlelin.image.agent.qtpaddin.record;

import org.apache.thrift.ProcessFunction;
import org.apache.thrift.TException;

public class Recorder$Processor$record<I extends Recorder$Iface> extends ProcessFunction<I, Recorder$record_args> {
  public Recorder$Processor$record() {
    super("record");
  }

  public Recorder$record_args getEmptyArgsInstance() {
    return new Recorder$record_args();
  }

  protected boolean isOneway() {
    return false;
  }

  public Recorder$record_result getResult(I iface, Recorder$record_args args) throws TException {
    Recorder$record_result result = new Recorder$record_result();
    result.success = iface.record(args.objIdList, args.appDescriptionXml, args.method, args.arguments);
    // Needed because success is a primitive boolean; if it is left unset, the client's recv_record
    // throws MISSING_RESULT even for a valid false.
    result.setSuccessIsSet(true);
    return result;
  }
}
