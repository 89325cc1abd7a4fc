// The record service the UFT add-in runs on localhost: the agent sends each recorded step to it.
// Generate with: thrift -gen java:generated_annotations=suppress -out src/main/java src/main/thrift/Recorder.thrift
// then rename the generated process function classes "record" to "record_" (a restricted name in Java 17).
namespace java com.torlelin.image.agent.qtpaddin.record

union Arg {
  1: bool b,
  2: i32 i,
  3: string s
}

/**
 * The contract of the record service
 */
service Recorder {
  void ping(),
  bool record(1: list<string> objIdList, 2: string appDescriptionXml, 3: string method, 4: list<Arg> arguments)
}
