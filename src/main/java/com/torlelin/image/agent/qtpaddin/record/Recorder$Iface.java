package com.torlelin.image.agent.qtpaddin.record;

import java.util.List;

import org.apache.thrift.TException;

public interface Recorder$Iface {

  public void ping() throws TException;

  /**
   * Returns the service's boolean outcome; failures surface as TException.
   */
  public boolean record(List<String> objIdList, String appDescriptionXml, String method, List<Arg> arguments) throws TException;

}
