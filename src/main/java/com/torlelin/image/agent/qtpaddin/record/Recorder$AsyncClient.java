package com.torlelin.image.agent.qtpaddin.record;

import java.util.List;

import org.apache.thrift.TException;
import org.apache.thrift.async.AsyncMethodCallback;
import org.apache.thrift.async.TAsyncClient;
import org.apache.thrift.async.TAsyncClientManager;
import org.apache.thrift.protocol.TProtocolFactory;
import org.apache.thrift.transport.TNonblockingTransport;

/**
 * Non-blocking client. Each method hands a call object to the shared manager and returns at once;
 * the result arrives through the callback.
 */
public class Recorder$AsyncClient extends TAsyncClient implements Recorder$AsyncIface {
  public Recorder$AsyncClient(TProtocolFactory protocolFactory, TAsyncClientManager clientManager, TNonblockingTransport transport) {
    super(protocolFactory, clientManager, transport);
  }

  public void ping(AsyncMethodCallback resultHandler) throws TException {
    // Rejects a new call while the previous one on this client is unfinished, so one client
    // carries one call at a time.
    checkReady();
    Recorder$AsyncClient$ping_call method_call = new Recorder$AsyncClient$ping_call(resultHandler, this, ___protocolFactory, ___transport);
    // Stored as the current call before queueing, so checkReady treats this client as busy.
    this.___currentMethod = method_call;
    ___manager.call(method_call);
  }

  public void record(List<String> objIdList, String appDescriptionXml, String method, List<Arg> arguments, AsyncMethodCallback resultHandler) throws TException {
    checkReady();
    Recorder$AsyncClient$record_call method_call = new Recorder$AsyncClient$record_call(objIdList, appDescriptionXml, method, arguments, resultHandler, this, ___protocolFactory, ___transport);
    this.___currentMethod = method_call;
    ___manager.call(method_call);
  }

}
