package com.torlelin.image.agent.qtpaddin.record;

import java.util.List;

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
 * One pending asynchronous record call; it holds the arguments until the manager asks for them to
 * be written.
 */
public class Recorder$AsyncClient$record_call extends TAsyncMethodCall {
  private List<String> objIdList;
  private String appDescriptionXml;
  private String method;
  private List<Arg> arguments;
  public Recorder$AsyncClient$record_call(List<String> objIdList, String appDescriptionXml, String method, List<Arg> arguments, AsyncMethodCallback resultHandler, TAsyncClient client, TProtocolFactory protocolFactory, TNonblockingTransport transport) {
    super(client, protocolFactory, transport, resultHandler, false);
    this.objIdList = objIdList;
    this.appDescriptionXml = appDescriptionXml;
    this.method = method;
    this.arguments = arguments;
  }

  public void write_args(TProtocol prot) throws TException {
    prot.writeMessageBegin(new TMessage("record", (byte) TMessageType.CALL, 0));
    // The args struct is built only when the manager writes the frame, not when the call object is
    // created.
    Recorder$record_args args = new Recorder$record_args();
    args.setObjIdList(objIdList);
    args.setAppDescriptionXml(appDescriptionXml);
    args.setMethod(method);
    args.setArguments(arguments);
    args.write(prot);
    prot.writeMessageEnd();
  }

  public boolean getResult() throws TException {
    // Valid only after the whole reply frame is read; earlier calls throw IllegalStateException.
    if (getState() != TAsyncMethodCall.State.RESPONSE_READ) {
      throw new IllegalStateException("Method call not finished!");
    }
    TMemoryInputTransport memoryTransport = new TMemoryInputTransport(getFrameBuffer().array());
    TProtocol prot = client.getProtocolFactory().getProtocol(memoryTransport);
    // Throws MISSING_RESULT if the reply carries no success value.
    return (new Recorder$Client(prot)).recv_record();
  }
}
