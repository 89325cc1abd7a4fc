package com.torlelin.image.agent.qtpaddin.record;

import java.util.List;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.TException;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.protocol.TProtocol;

/**
 * Blocking client. Every call sends the request and then waits for its reply on the same
 * connection.
 */
public class Recorder$Client extends TServiceClient implements Recorder$Iface {
  public Recorder$Client(TProtocol prot)
  {
    super(prot, prot);
  }

  public Recorder$Client(TProtocol iprot, TProtocol oprot)
  {
    super(iprot, oprot);
  }

  public void ping() throws TException
  {
    send_ping();
    // The reply must be read even though ping returns nothing: reading consumes the response and
    // surfaces any server-side exception.
    recv_ping();
  }

  public void send_ping() throws TException
  {
    Recorder$ping_args args = new Recorder$ping_args();
    sendBase("ping", args);
  }

  public void recv_ping() throws TException
  {
    Recorder$ping_result result = new Recorder$ping_result();
    receiveBase(result, "ping");
    return;
  }

  public boolean record(List<String> objIdList, String appDescriptionXml, String method, List<Arg> arguments) throws TException
  {
    send_record(objIdList, appDescriptionXml, method, arguments);
    return recv_record();
  }

  /**
   * send_record and recv_record may be called separately, but each send must be matched by its
   * recv, in the same order.
   */
  public void send_record(List<String> objIdList, String appDescriptionXml, String method, List<Arg> arguments) throws TException
  {
    Recorder$record_args args = new Recorder$record_args();
    args.setObjIdList(objIdList);
    args.setAppDescriptionXml(appDescriptionXml);
    args.setMethod(method);
    args.setArguments(arguments);
    sendBase("record", args);
  }

  public boolean recv_record() throws TException
  {
    Recorder$record_result result = new Recorder$record_result();
    receiveBase(result, "record");
    // An unset success means the server reported no value, so this throws MISSING_RESULT instead
    // of returning false.
    if (result.isSetSuccess()) {
      return result.success;
    }
    throw new TApplicationException(TApplicationException.MISSING_RESULT, "record failed: unknown result");
  }

}
