package com.torlelin.device;

/**
 * Global holder for the shared AckMessageManager; null until setInstance runs.
 */
public class ServiceRegistry {

    private static AckMessageManager instance =  null;

    public static AckMessageManager getInstance(){
        return instance;
    }

    public static void setInstance(AckMessageManager messageManager){
        instance = messageManager;
    }
}
