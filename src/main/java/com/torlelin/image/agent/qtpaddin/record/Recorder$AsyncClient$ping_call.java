package com.torlelin.image.agent.qtpaddin.record;

import org.apache.thrift.TException;
import org.apache.thrift.async.AsyncMethodCallback;
import org.apache.thrift.async.TAsyncClient;
import org.apache.thrift.async.TAsyncMethodCall;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TMessageType;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolFactory;
import org.apache.thrift.transport.TMemoryInputTransport;
import org.apache.thrift.transport.TNonblockingTransport;

/**
 * One pending asynchronous ping; the callback completes with no value.
 */
public class Recorder$AsyncClient$ping_call extends TAsyncMethodCall {
  public Recorder$AsyncClient$ping_call(AsyncMethodCallback resultHandler, TAsyncClient client, TProtocolFactory protocolFactory, TNonblockingTransport transport) {
    super(client, protocolFactory, transport, resultHandler, false);
  }

  public void write_args(TProtocol prot) throws TException {
    prot.writeMessageBegin(new TMessage("ping", (byte) TMessageType.CALL, 0));
    Recorder$ping_args args = new Recorder$ping_args();
    args.write(prot);
    prot.writeMessageEnd();
  }

  public void getResult() throws TException {
    // Decoding is only valid once the whole reply frame has been read; earlier calls throw
    // IllegalStateException.
    if (getState() != TAsyncMethodCall.State.RESPONSE_READ) {
      throw new IllegalStateException("Method call not finished!");
    }
    // Replays the received frame through a blocking client, so the reply is parsed and any server
    // exception is rethrown exactly as in a blocking call.
    TMemoryInputTransport memoryTransport = new TMemoryInputTransport(getFrameBuffer().array());
    TProtocol prot = client.getProtocolFactory().getProtocol(memoryTransport);
    (new Recorder$Client(prot)).recv_ping();
  }
}
