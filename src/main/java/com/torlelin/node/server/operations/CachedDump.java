package com.torlelin.node.server.operations;

import com.torlelin.dumptree.DumpWriter;
import com.torlelin.image.locator.DumpSelector;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * Pairs a dump with a process-wide unique id and an approximate size, which DumpCache uses for
 * eviction.
 */
public class CachedDump {
    private static AtomicInteger nextId = new AtomicInteger(0);
    protected static Logger _log = Logger.getLogger(CachedDump.class);
    /**
     * Ids start at 1 and come from one counter shared by all instances.
     */
    private int id = nextId.incrementAndGet();
    private DumpSelector dump;
    private int size;

    public CachedDump(DumpSelector dump) {
        this.dump = dump;
        size = 0;
        try {
            JSONObject json = DumpWriter.toJson(dump.getRoot(), false);
            if (json != null) {
                // Size is the JSON text length in characters, not bytes. It stays 0 if conversion
                // fails or returns null.
                size = json.toString().length();
            }
        } catch (Exception e) {
            _log.warn("Could not convert dump#" + id + " to json, size will be considered as 0");
        }
    }

    public int getId() {
        return id;
    }

    public DumpSelector getDump() {
        return dump;
    }

    public int getSize() {
        return size;
    }
}
