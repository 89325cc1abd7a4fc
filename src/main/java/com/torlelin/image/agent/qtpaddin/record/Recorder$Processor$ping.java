package com.torlelin.image.agent.qtpaddin.record;

import org.apache.thrift.ProcessFunction;
import org.apache.thrift.TException;

public class Recorder$Processor$ping<I extends Recorder$Iface> extends ProcessFunction<I, Recorder$ping_args> {
  public Recorder$Processor$ping() {
    super("ping");
  }

  public Recorder$ping_args getEmptyArgsInstance() {
    return new Recorder$ping_args();
  }

  protected boolean isOneway() {
    return false;
  }

  /**
   * An exception from ping propagates to the caller instead of producing this result.
   */
  public Recorder$ping_result getResult(I iface, Recorder$ping_args args) throws TException {
    Recorder$ping_result result = new Recorder$ping_result();
    iface.ping();
    return result;
  }
}
