package com.torlelin.node.server.operations;

import com.google.gson.Gson;

import org.apache.log4j.Logger;

public abstract class BaseOperation implements Operation {
    protected static Logger _log = Logger.getLogger(BaseOperation.class);

    /**
     * JSON fields that are absent keep the Java defaults of the target class.
     */
    protected <T> T parse(String s, Class<T> type) {
        return new Gson().fromJson(s, type);
    }
}
