/*
 * Plugs AgentWorker into the XML-RPC server: each worker this factory creates is an AgentWorker
 * that takes this factory both as its owner and as its base worker factory.
 */
package com.torlelin.image.agent;

import org.apache.xmlrpc.common.XmlRpcWorker;
import org.apache.xmlrpc.server.XmlRpcServer;
import org.apache.xmlrpc.server.XmlRpcServerWorkerFactory;

class AgentWorkerFactory extends XmlRpcServerWorkerFactory {
  public AgentWorkerFactory(XmlRpcServer pHandlerMapping) {
    super(pHandlerMapping);
  }

  protected XmlRpcWorker newWorker() {
    return new AgentWorker(this, this);
  }
}
