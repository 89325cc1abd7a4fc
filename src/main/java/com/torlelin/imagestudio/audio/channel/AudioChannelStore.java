/*
 * Persistence contract: load flat key/value entries and save one serial's channel.
 */
package com.torlelin.imagestudio.audio.channel;

import java.util.Map;

public interface AudioChannelStore {

    Map<String,String> loadAll();

    void save(String serial, AudioChannel ch);

}
