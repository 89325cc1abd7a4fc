package com.torlelin.image.agent.qtpaddin.record;

import org.apache.thrift.async.TAsyncClientFactory;
import org.apache.thrift.async.TAsyncClientManager;
import org.apache.thrift.protocol.TProtocolFactory;
import org.apache.thrift.transport.TNonblockingTransport;

/**
 * Builds async clients that all share one client manager and one protocol factory.
 */
public class Recorder$AsyncClient$Factory implements TAsyncClientFactory<Recorder$AsyncClient> {
  private TAsyncClientManager clientManager;
  private TProtocolFactory protocolFactory;
  public Recorder$AsyncClient$Factory(TAsyncClientManager clientManager, TProtocolFactory protocolFactory) { 
    this.clientManager = clientManager;
    this.protocolFactory = protocolFactory;
  }
  /**
   * Each call creates a new client bound to the given transport; clients are not reused.
   */
  public Recorder$AsyncClient getAsyncClient(TNonblockingTransport transport) {
    return new  Recorder$AsyncClient(protocolFactory, clientManager, transport);
  }
}
