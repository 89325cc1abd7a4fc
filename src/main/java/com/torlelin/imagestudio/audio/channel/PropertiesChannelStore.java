/*
 * Keeps channel assignments in AppConfiguration properties named "<serial>.audio.in" and
 * "<serial>.audio.out". loadAll copies only entries with those suffixes into a new map. save
 * writes both keys on a new thread, so it returns before the writes finish.
 */
package com.torlelin.imagestudio.audio.channel;

import com.torlelin.imagestudio.model.AppConfiguration;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class PropertiesChannelStore implements AudioChannelStore {

    @Override
    public Map<String, String> loadAll() {
        Map<String, String> config = new HashMap<>();
        Properties allProps = AppConfiguration.getInstance().getProperties();

        // Keys are compared through toString because Properties exposes them as Object.
        for (Object key : allProps.keySet()) {
            if (key.toString().endsWith(".audio.in") || key.toString().endsWith(".audio.out"))
                config.put(key.toString(), allProps.getProperty(key.toString()));
        }

        return config;
    }

    @Override
    public void save(final String serial, final AudioChannel ch) {

        Runnable runnable = () -> {
                AppConfiguration.getInstance().setProperty(serial + ".audio.in", ch.getInput());
                AppConfiguration.getInstance().setProperty(serial + ".audio.out", ch.getOutput());
            };

        new Thread(runnable).start();
    }
}
