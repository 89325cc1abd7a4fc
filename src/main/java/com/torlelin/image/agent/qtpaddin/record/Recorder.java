package com.torlelin.image.agent.qtpaddin.record;

/**
 * The contract of the record service
 *
 */
@SuppressWarnings({ "cast", "rawtypes", "serial", "unchecked" })
public class Recorder {
}
