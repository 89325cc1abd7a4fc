package com.torlelin.image.agent.qtpaddin.record;

import java.util.List;

import org.apache.thrift.TException;
import org.apache.thrift.async.AsyncMethodCallback;

public interface Recorder$AsyncIface {

  public void ping(AsyncMethodCallback resultHandler) throws TException;

  /**
   * The callback receives the Boolean outcome, or the error if the call fails.
   */
  public void record(List<String> objIdList, String appDescriptionXml, String method, List<Arg> arguments, AsyncMethodCallback resultHandler) throws TException;

}
