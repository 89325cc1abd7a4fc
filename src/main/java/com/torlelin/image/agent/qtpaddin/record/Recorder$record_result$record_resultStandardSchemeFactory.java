package com.torlelin.image.agent.qtpaddin.record;

import org.apache.thrift.scheme.SchemeFactory;

/**
 * Supplies the field-tagged standard scheme for record_result, one new instance per call.
 */
class Recorder$record_result$record_resultStandardSchemeFactory
  implements SchemeFactory {
  Recorder$record_result$record_resultStandardSchemeFactory() {}
  
  public Recorder$record_result$record_resultStandardScheme getScheme() {
    return new Recorder$record_result$record_resultStandardScheme();
  }
}
