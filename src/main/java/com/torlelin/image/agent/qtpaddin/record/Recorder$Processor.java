package com.torlelin.image.agent.qtpaddin.record;

import java.util.HashMap;
import java.util.Map;

import org.apache.thrift.ProcessFunction;
import org.apache.thrift.TBase;
import org.apache.thrift.TBaseProcessor;
import org.apache.thrift.TProcessor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Blocking-server dispatcher that maps method names to handlers.
 */
public class Recorder$Processor<I extends Recorder$Iface> extends TBaseProcessor<I> implements TProcessor {
  private static final Logger LOGGER = LoggerFactory.getLogger(Recorder$Processor.class.getName());
  public Recorder$Processor(I iface) {
    super(iface, getProcessMap(new HashMap<String, ProcessFunction<I, ? extends TBase>>()));
  }

  protected Recorder$Processor(I iface, Map<String, ProcessFunction<I, ? extends TBase>> processMap) {
    // ping and record are added to the given map, overriding entries with those names, so
    // subclasses can pass extra handlers through it.
    super(iface, getProcessMap(processMap));
  }

  private static <I extends Recorder$Iface> Map<String, ProcessFunction<I, ? extends TBase>> getProcessMap(Map<String, ProcessFunction<I, ? extends TBase>> processMap) {
    processMap.put("ping", new Recorder$Processor$ping());
    processMap.put("record", new Recorder$Processor$record());
    return processMap;
  }

}
