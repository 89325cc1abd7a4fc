package com.torlelin.image.agent.qtpaddin.record;

import java.util.HashMap;
import java.util.Map;

import org.apache.thrift.AsyncProcessFunction;
import org.apache.thrift.TBase;
import org.apache.thrift.TBaseAsyncProcessor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dispatches incoming non-blocking calls by method name.
 */
public class Recorder$AsyncProcessor<I extends Recorder$AsyncIface> extends TBaseAsyncProcessor<I> {
  /**
   * Shared with the per-method handlers, which log reply write failures through it.
   */
  static final Logger LOGGER = LoggerFactory.getLogger(Recorder$AsyncProcessor.class.getName());
  public Recorder$AsyncProcessor(I iface) {
    super(iface, getProcessMap(new HashMap<String, AsyncProcessFunction<I, ? extends TBase, ?>>()));
  }

  protected Recorder$AsyncProcessor(I iface, Map<String, AsyncProcessFunction<I, ? extends TBase, ?>> processMap) {
    // Entries for ping and record are added to the caller's map, replacing any entries under those
    // names; other entries stay.
    super(iface, getProcessMap(processMap));
  }

  private static <I extends Recorder$AsyncIface> Map<String, AsyncProcessFunction<I, ? extends TBase, ?>> getProcessMap(Map<String, AsyncProcessFunction<I, ? extends TBase, ?>> processMap) {
    processMap.put("ping", new Recorder$AsyncProcessor$ping());
    processMap.put("record", new Recorder$AsyncProcessor$record());
    return processMap;
  }

}
