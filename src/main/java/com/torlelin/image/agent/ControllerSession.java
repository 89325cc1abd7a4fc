/*
 * Holds one client's controller with its idle bookkeeping: the last access time, a running flag
 * and an idle timeout in milliseconds. ControllerManager touches and flags it around requests, and
 * ControllerWatchDog reads these values to decide eviction.
 */
package com.torlelin.image.agent;

import com.torlelin.image.AgentCommands;

class ControllerSession
{
    private AgentCommands controller = null;
    private Long lastAccessTime = System.currentTimeMillis();
    private boolean running = false;
    private int timeout = 0;
    final ControllerManager owner;

    ControllerSession(ControllerManager controllerManager, AgentCommands controller, int timeout)
    {
        this.owner = controllerManager;

        this.controller = controller;
        this.timeout = timeout;
        // Refreshes the access time at creation, so a new session gets its full timeout before it
        // can be evicted.
        touch();
    }


    public void setRunning(boolean running)
    {
        this.running = running;
    }

    public boolean isRunning()
    {
        return running;
    }

    public AgentCommands getController()
    {
        return controller;
    }

    public Long getLastAccessTime()
    {
        return lastAccessTime;
    }

    public void touch()
    {
        lastAccessTime = System.currentTimeMillis();
    }

    public int getTimeout()
    {
        return timeout;
    }
}
