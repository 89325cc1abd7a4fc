package com.torlelin.image.agent.qtpaddin.record;

import org.apache.thrift.TServiceClientFactory;
import org.apache.thrift.protocol.TProtocol;

public class Recorder$Client$Factory implements TServiceClientFactory<Recorder$Client> {
  public Recorder$Client$Factory() {}
  public Recorder$Client getClient(TProtocol prot) {
    return new Recorder$Client(prot);
  }
  /**
   * Takes separate input and output protocols; the one-argument form uses a single protocol for
   * both.
   */
  public Recorder$Client getClient(TProtocol iprot, TProtocol oprot) {
    return new Recorder$Client(iprot, oprot);
  }
}
