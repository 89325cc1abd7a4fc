/*
 * Keeps one controller session per client session id in a shared static map and routes each
 * incoming request to that client's controller. getOrCreateController reuses or builds the
 * controller, choosing an idle timeout from the client id prefix. notifyBeforeExecution then
 * refreshes the session, marks it running, starts the watchdog and fires aboutToExecute with the
 * matched command's parameters filled from the request. Device binding checks, under a shared
 * lock, that no other client owns a serial number before binding it. ControllerWatchDog sweeps the
 * same map to evict idle sessions.
 */
package com.torlelin.image.agent;

import com.torlelin.application.StudioConfig;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.DeviceType;
import com.torlelin.image.AgentCommands;
import com.torlelin.image.agent.qtpaddin.QtpAddinControllerHelper;
import com.torlelin.imagestudio.command.Command2;
import com.torlelin.imagestudio.command.CommandRegistry;
import com.torlelin.imagestudio.command.Parameter2;
import com.torlelin.imagestudio.model.AppConfiguration;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.settings.ProductSettings;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class ControllerManager implements ControllerManagerListener
{
    static Logger log = Logger.getLogger(ControllerManager.class);

    /**
     * Run-data directory under the product configuration location, deleted by close.
     */
    public final static File runDataDir = new File(ProductSettings.getConfigFile(), "rundata");

    private static final Set<ControllerListener> listeners = new HashSet<>();

    // Client session id -> controller session
    static final ConcurrentHashMap<String, ControllerSession> controllers = new ConcurrentHashMap<>();


    /**
     * Eagerly created singleton; the private constructor prevents other instances.
     */
    private static ControllerManager instance = new ControllerManager();

    public static ControllerManager getInstance()
    {
        return instance;
    }

    private ControllerManager()
    {

    }

    /**
     * Runs before each request: it refreshes the access time and sets the running flag first, so
     * the watchdog, which skips running sessions, cannot evict the session mid-command. Calling
     * ControllerWatchDog.getInstance starts the sweep thread on the first request only. The method
     * name is cut to its last dot segment, e.g. "agent.click" gives "click".
     */
    public void notifyBeforeExecution(AgentCommands controller, String sessionId, String methodName, List<String> params)
    {
        setTime(sessionId);
        setRunning(sessionId, true);
        if (controller != null)
        {
            controller.updatePostScreen();
        }

        ControllerWatchDog.getInstance();

        String commandName = lastSegment(methodName);

        // A null controller is tolerated as above; there is nothing further to prepare for it.
        if (controller == null)
        {
            return;
        }
        controller.preExecutionChecking(commandName);

        controller.initCommandParams();

        fireAboutToExecute(params, controller, commandName);
    }

    /**
     * Takes the first registered command whose parameter count equals the number of request values
     * and pairs each of its parameters with the value at the same index. With two request values
     * and commands of one and two parameters, the two-parameter command yields two rows. If
     * nothing is registered, nothing matches, or a step throws, aboutToExecute still runs, with a
     * null command and null or empty rows.
     */
    private void fireAboutToExecute(List<String> params, AgentCommands controller, String commandName)
    {
        try
        {
            List<Command2> commands = CommandRegistry.getInstance().getCommands(commandName);
            if (commands == null) {
                controller.aboutToExecute(commandName, null, null);
                return;
            }
            Command2 command = commands.stream()
                    .filter(rowCountPredicate(params))
                    .findFirst().orElse(null);

            int nRows = countRows(command);

            controller.aboutToExecute(commandName, command, IntStream.iterate(0, i -> ++i).limit(nRows)
                    .mapToObj(i -> cloneRowWithValue(i, command.getParameters(), params))
                    .collect(Collectors.toList()));
        } catch (Exception e)
        {
            log.error("Can't fire aboutToExecute " + commandName, e);
            controller.aboutToExecute(commandName, null, null);
        }
    }

    /**
     * Sets the request string at index i on a clone rather than on the registered parameter
     * itself.
     */
    private Parameter2 cloneRowWithValue(int i, List<Parameter2> parameters, List<String> params)
    {
        Parameter2 clone = (Parameter2) parameters.get(i).clone();
        clone.setValue(params.get(i));
        return clone;
    }

    // Returns the client's controller, registering a new session when the client is not known yet.
    AgentCommands getOrCreateController(String agentNameAndCommand, String clientID, Integer clientTimeout)
    {
        AgentCommands controller = null;

        try
        {
            // A new client's idle timeout comes from the caller if given. Otherwise it follows the
            // client id prefix: 10 s by default, 30 s for jsonwp clients, and for debug clients 30
            // s when debug mode is disabled, else one hour (60 * 1000 * 60 ms).
            if (!controllers.containsKey(clientID))
            {
                int timeoutInMillis = 10 * 1000;
                if (clientTimeout != null)
                {
                    timeoutInMillis = clientTimeout;
                }
                else
                {
                    boolean disableDebugMode = AppConfiguration.getInstance().getBoolean(ProjectProperty.DISABLE_DEBUG_MODE);
                    if (clientID.startsWith("clientID:Debug:Client"))
                    {
                        timeoutInMillis = disableDebugMode ? 30 * 1000 : 60 * 1000 * 60;
                    }
                    else if (clientID.startsWith("clientID:jsonwp:version=1.00:"))
                    {
                        timeoutInMillis = 30 * 1000;
                    }
                }

                ControllerSession session = new ControllerSession(this, createController(agentNameAndCommand, clientID),
                        timeoutInMillis);
                // The session is stored before listeners are notified, so the count they receive
                // includes it.
                controllers.put(clientID, session);
                controller = session.getController();
                notifyListenersCount();
            }
            else
            {
                // Refreshing the access time of a known client restarts its idle countdown in the
                // watchdog.
                controllers.get(clientID).touch();
                controller = findController(clientID);
            }
        } catch (Exception e)
        {
            // If no controller was obtained before the failure, a fresh one is created and
            // returned, but it is not registered in the map.
            log.error(e.getMessage(), e);
            if (controller == null)
            {
                log.error("No controller was identified");
                controller = createController(agentNameAndCommand, clientID);
            }
        }

        return controller;
    }

    private int countRows(Command2 command)
    {
        // Zero rows when no command matched or it has no parameters, so the stream yields an empty
        // list and never touches the null command.
        return (command == null || command.getParameters() == null) ? 0 : command.getParameters().size();
    }

    private Predicate<Command2> rowCountPredicate(List<String> params)
    {
        return command -> command.getParameters().size() == params.size();
    }

    private String lastSegment(String methodName)
    {
        // Splits on literal dots; a name without dots comes back whole.
        String[] split = methodName.split("\\.");
        return split[split.length - 1];
    }

    public void setRunning(String sessionId, boolean running)
    {
        if (sessionId != null && controllers.get(sessionId) != null)
        {
            controllers.get(sessionId).setRunning(running);
        }
    }


    public void addListener(ControllerListener remote)
    {
        listeners.add(remote);
    }

    public void removeListener(ControllerListener remote)
    {
        listeners.remove(remote);
    }

    private AgentCommands createController(String agentNameAndCommand, String clientID)
    {
        // Method names starting with qtpAgent get the add-in controller, loaded by reflection with
        // the client id as the constructor argument; all others get a plain Controller. Any
        // creation failure becomes an INTERNAL_ERROR InternalException.
        boolean isQtpAddinCommand = agentNameAndCommand != null && agentNameAndCommand.startsWith("qtpAgent");
        try
        {
            if (isQtpAddinCommand)
            {
                Constructor<?> constructor = Class.forName("com.torlelin.image.agent.qtpaddin.QtpAddinController")
                        .getDeclaredConstructor(String.class);
                return (AgentCommands) constructor.newInstance(clientID);

            }
            else
            {
                return new Controller(clientID);
            }
        } catch (Exception e)
        {
            throw new InternalException(e, "Fail to create controller", InternalException.INTERNAL_ERROR);
        }
    }


    AgentCommands findController(String clientID)
    {
        // In automation mode every lookup returns the shared add-in helper, whatever the client
        // id.
        if (StudioConfig.automationMode)
        {
            return QtpAddinControllerHelper.getInstance();
        }

        ControllerSession controllerSession = controllers.get(clientID);
        return controllerSession != null ? controllerSession.getController() : null;
    }

    public Collection<AgentCommands> getControllers()
    {
        List<AgentCommands> commands = new ArrayList<>();
        for (ControllerSession session : controllers.values())
        {
            commands.add(session.getController());
        }
        return commands;
    }

    /**
     * Returns the agent's single port if any controller owns the device, else -1; which controller
     * matched does not change the port.
     */
    public int getAgentPortBySerial(String hostPort)
    {
        for (AgentCommands controller : getControllers())
        {
            if (controller.ownsDeviceBySN(hostPort))
            {
                return AgentManager.getInstance().getAgentPort();
            }
        }

        return -1;
    }

    // Finds the controller that owns the device with the given serial number.
    AgentCommands findControllerForDevice(String deviceSN)
    {
        // The id is first resolved through DeviceManager; an id it cannot resolve gives null
        // without checking any controller.
        String serialNumber = DeviceManager.getInstance().findSerialNumber(deviceSN);
        if (serialNumber != null)
        {
            for (AgentCommands controller : ControllerManager.getInstance().getControllers())
            {
                if (controller.ownsDeviceBySN(serialNumber))
                {
                    return controller;
                }
            }
        }
        return null;
    }

    private final static Object lock = new Object();

    /**
     * Under the lock, rejects the bind with a USER_INPUT_ERROR if a controller with a different
     * client id (compared ignoring case) already owns the device; the same client binding again is
     * allowed. iOS devices without a serial number are keyed by host. If no key can be derived,
     * IllegalStateException is thrown and nothing is bound.
     */
    void bindDevice(AgentCommands controller, Device device)
    {
        synchronized (lock)
        {
            for (AgentCommands controller2 : getControllers())
            {
                if (!controller2.getClientID().equalsIgnoreCase(controller.getClientID()))
                {

                    String serialNumber = device.getDeviceInfo().getSerialNumber();
                    if (serialNumber == null && (device.getDeviceInfo().getDeviceType() == DeviceType.IOS
                            || device.getDeviceInfo().getDeviceType() == DeviceType.IOS_APP))
                    {
                        serialNumber = device.getDeviceInfo().getHost();
                    }

                    if (controller2.ownsDeviceBySN(serialNumber))
                    {
                        String msg = "Device " + device.getDeviceInfo().getName()
                                + " is not available. It is currently used by client with sessionID: " + controller2.getClientID();
                        log.error(msg);
                        throw new InternalException(null, msg, InternalException.USER_INPUT_ERROR);
                    }
                }
            }

            String serialNumber = device.getDeviceInfo().getSerialNumber();
            if (serialNumber == null && (device.getDeviceInfo().getDeviceType() == DeviceType.IOS
                    || device.getDeviceInfo().getDeviceType() == DeviceType.IOS_APP))
            {
                serialNumber = device.getDeviceInfo().getHost();
            }
            if (serialNumber == null)
            {
                throw new IllegalStateException("Could not deduce serial number of a device " + device.getDeviceInfo()
                        + " to assign to a controller.");
            }
            controller.bindDeviceBySN(serialNumber);
        }
    }

    /**
     * Shares the lock with bindDevice, so an unbind cannot fall between another client's ownership
     * check and its bind.
     */
    boolean unbindDevice(AgentCommands controller, String serialNumber)
    {
        synchronized (lock)
        {
            return controller.unbindDeviceBySN(serialNumber);
        }
    }

    /**
     * Synchronizes on the map itself, the monitor the watchdog holds during a sweep, so a removal
     * does not interleave with one; listeners are not told the new count.
     */
    void removeController(AgentCommands controller)
    {
        synchronized (controllers)
        {
            String sessionId = controller.getClientID();
            if (sessionId != null)
            {
                ControllerSession removed = controllers.remove(sessionId);
            }
        }
    }

    public void setTime(String sessionId)
    {
        if (sessionId != null && controllers.get(sessionId) != null)
        {
            controllers.get(sessionId).touch();
        }
    }

    /**
     * Reads the size once and passes that same value to every listener.
     */
    private static void notifyListenersCount()
    {
        int controllersSize = controllers.size();
        for (ControllerListener info : listeners)
        {
            info.onControllersChanged(controllersSize);
        }
    }

    /**
     * Asks the client's controller to release itself while its session stays in the map; a null id
     * does nothing.
     */
    public void releaseController(String clientId)
    {
        if (clientId == null)
        {
            return;
        }
        ControllerSession controllerSession = controllers.get(clientId);
        controllerSession.getController().releaseController();
    }


    /**
     * Deletes the run-data directory. If that throws, it waits 200 ms and tries once more, then
     * only logs a warning.
     */
    public void close()
    {
        try
        {
            if (runDataDir.exists())
            {
                log.debug("Deleting " + runDataDir);
                FileUtils.deleteDirectory(runDataDir);
            }
        } catch (IOException e)
        {
            com.torlelin.utils.ThreadWaits.sleep(200L);
            try
            {
                FileUtils.deleteDirectory(runDataDir);
                runDataDir.delete();
            } catch (IOException f)
            {
                log.warn("Cannot remove rundata dir", f);
            }
        }
    }
}
