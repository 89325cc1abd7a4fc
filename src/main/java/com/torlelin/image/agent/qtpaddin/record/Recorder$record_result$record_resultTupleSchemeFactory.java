package com.torlelin.image.agent.qtpaddin.record;

import org.apache.thrift.scheme.SchemeFactory;

/**
 * Supplies the tuple scheme for record_result, one new instance per call.
 */
class Recorder$record_result$record_resultTupleSchemeFactory
  implements SchemeFactory {
  Recorder$record_result$record_resultTupleSchemeFactory() {}
  
  public Recorder$record_result$record_resultTupleScheme getScheme() {
    return new Recorder$record_result$record_resultTupleScheme();
  }
}
