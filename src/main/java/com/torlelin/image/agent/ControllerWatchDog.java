/*
 * Runs one low-priority daemon thread, started lazily by the first getInstance call, that sweeps
 * ControllerManager's session map. A session that is not running and has been idle longer than its
 * own timeout is removed and its controller released. A session idle for more than half its
 * timeout is only logged. In legacy mode the process exits when a sweep leaves the map empty and
 * verbose is off.
 */
package com.torlelin.image.agent;

import com.torlelin.application.StudioConfig;
import com.torlelin.image.AgentCommands;
import com.torlelin.imagestudio.model.AppConfiguration;
import com.torlelin.imagestudio.model.ProjectProperty;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class ControllerWatchDog extends Thread
{

    private volatile boolean stop = false;

    private static ControllerWatchDog instance = null;

    /**
     * Synchronized, so concurrent first calls create and start only one thread; as a daemon it
     * does not keep the JVM alive.
     */
    public synchronized static ControllerWatchDog getInstance()
    {
        if (instance == null)
        {
            instance = new ControllerWatchDog();
            instance.setDaemon(true);
            instance.setPriority(Thread.MIN_PRIORITY);
            instance.start();
        }
        return instance;
    }

    private ControllerWatchDog()
    {
        super("Controller Watch Dog");
    }

    /*
     * Cleanup staled clients
     * This thread wakes up every second and checks whether a controller was idle longer than its timeout.
     * If so, it removes clients from the list of active clients.
     */
    @Override
    public void run()
    {
        do
        {

            // Skips locking entirely when there are no sessions.
            if (!ControllerManager.controllers.isEmpty())
            {
                // Holds the map's monitor, the same one removeController uses, for the whole
                // sweep.
                synchronized (ControllerManager.controllers)
                {
                    try
                    {


                        // Stale ids are collected during the scan and removed afterwards, so the
                        // map is not changed while it is being iterated.
                        Set<String> staledKeys = new HashSet<>();

                        boolean disableDebugMode = AppConfiguration.getInstance().getBoolean(ProjectProperty.DISABLE_DEBUG_MODE);

                        for (Map.Entry<String, ControllerSession> entry : ControllerManager.controllers.entrySet())
                        {
                            // Never cleanup the timer of the UI
                            if (entry.getKey().startsWith("clientID:General:UI") || entry.getKey().startsWith("clientID:UFT:QTPStatic"))
                            {
                                continue;
                            }
                            boolean debugSession = entry.getKey().startsWith("clientID:Debug:Client")
                                    && !disableDebugMode;

                            ControllerSession session = entry.getValue();

                            int timeOutInMilliseconds = session.getTimeout();
                            // Example: with a 10000 ms timeout, a session idle for 6000 ms and not
                            // running is only logged, and one idle for 10001 ms is evicted. A
                            // running session is never evicted or logged, however long it has been
                            // idle.
                            if (!session.isRunning()
                                    && System.currentTimeMillis() - session.getLastAccessTime() > timeOutInMilliseconds)
                            {
                                staledKeys.add(entry.getKey());
                                if (debugSession)
                                {
                                    ControllerManager.log.debug("Debug session ended after being idle for "
                                            + TimeUnit.MILLISECONDS.toMinutes(
                                            System.currentTimeMillis() - session.getLastAccessTime())
                                            + " minutes. Rerun you test to continue debugging.");
                                }
                            }
                            else if (!session.isRunning()
                                    && System.currentTimeMillis() - session.getLastAccessTime() > timeOutInMilliseconds / 2)
                            {
                                ControllerManager.log.debug("Client with sessionId ='" + entry.getKey() + "' last time update was before "
                                        + (System.currentTimeMillis() - session.getLastAccessTime()) + " ms");
                            }
                        }
                        for (String sessionId : staledKeys)
                        {
                            // A null from remove means the entry is already gone and is skipped;
                            // releaseController is called only after the session has left the map.
                            ControllerSession removedController = ControllerManager.controllers.remove(sessionId);
                            if (removedController != null)
                            {
                                AgentCommands controller = removedController.getController();
                                if (controller != null)
                                {
                                    controller.releaseController();
                                }
                            }
                        }

                        // Sits inside the non-empty branch, so exit happens in a pass that found
                        // sessions and then left the map empty after removal.
                        if (StudioConfig.legacyMode && ControllerManager.controllers.isEmpty() && (!StudioConfig.verbose))
                        {
                            ControllerManager.log.debug("Client released all controllers and Headless execution will stop");
                            System.exit(0);

                        }

                    } catch (Exception e)
                    {
                        // An exception ends only the current pass; the loop sleeps and tries
                        // again.
                        ControllerManager.log.warn("CheckActiveClients thread exception", e);
                    }

                }
            }
            com.torlelin.utils.ThreadWaits.sleep(1000L);

        } while (!stop);

    }
}
