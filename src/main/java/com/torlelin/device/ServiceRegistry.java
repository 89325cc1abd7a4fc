package com.torlelin.device;

/**
 * Global holder for the shared DumpBridge; null until setInstance runs.
 */
public class ServiceRegistry {

    private static DumpBridge instance =  null;

    public static DumpBridge getInstance(){
        return instance;
    }

    public static void setInstance(DumpBridge messageManager){
        instance = messageManager;
    }
}
