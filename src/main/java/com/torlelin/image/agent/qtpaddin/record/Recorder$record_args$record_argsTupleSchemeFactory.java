package com.torlelin.image.agent.qtpaddin.record;

import org.apache.thrift.scheme.SchemeFactory;

/**
 * Supplies the tuple scheme for record_args; registered under TupleScheme in the record_args
 * static block.
 */
class Recorder$record_args$record_argsTupleSchemeFactory
  implements SchemeFactory {
  Recorder$record_args$record_argsTupleSchemeFactory() {}
  
  public Recorder$record_args$record_argsTupleScheme getScheme() {
    return new Recorder$record_args$record_argsTupleScheme();
  }
}
