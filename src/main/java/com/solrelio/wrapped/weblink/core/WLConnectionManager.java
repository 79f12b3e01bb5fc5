/*
 * Manages the connections a connection manager reports for each data layer and runs a session ID
 * handshake over them. onDeviceAdded creates one WebLinkConnection per data layer, registers it in
 * shared maps, starts a 15-second timer thread and may send an initial announce, while
 * onScenarioComplete and onDeviceRemoved keep the active scenario and those maps current.
 * WLCommandPreHandler passes commands to routeCommand, which splits handshake commands into reply
 * and request paths that compare, adopt, clear or regenerate the two session ID buffers and may
 * reset the peer. WLCommandHandler hands incoming commands to handleCommand, which tries the
 * active scenario's WLScenarioConnection and then a per-code handler; outgoing commands also go
 * through that scenario connection. Map changes happen under the instance lock, while closing
 * connections and notifying the state delegate happen after it is released.
 */
package com.solrelio.wrapped.weblink.core;

import com.solrelio.wrapped.mcs.common.IMCSDataLayer;
import com.solrelio.wrapped.mcs.connectionmanager.ConnectionManager;
import com.solrelio.wrapped.mcs.connectionmanager.ConnectionMethod;
import com.solrelio.wrapped.mcs.connectionmanager.ConnectionScenario;
import com.solrelio.wrapped.mcs.connectionmanager.EConnectionResult;
import com.solrelio.wrapped.mcs.connectionmanager.IConnectionScenarioNotification;
import com.solrelio.wrapped.mcs.connectionmanager.IDeviceStatusNotification;
import com.solrelio.wrapped.mcs.connectionmanager.PeerDevice;
import com.solrelio.wrapped.mcs.logger.MCSLogger;
import com.solrelio.wrapped.weblink.core.commandhandling.Command;
import com.solrelio.wrapped.weblink.core.commandhandling.ICommandHandler;
import com.solrelio.wrapped.weblink.core.commandhandling.IWLConnection;
import com.solrelio.wrapped.weblink.core.commandhandling.OnCommandDetectedListener;
import com.solrelio.wrapped.weblink.core.commandhandling.OnCommandSentListener;
import com.solrelio.wrapped.weblink.core.commandhandling.SessionHandshakeCommand;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class WLConnectionManager implements IConnectionScenarioNotification, IWebLinkConnection, ICommandHandler, IWLCommandHandler, IWLConnection, IDeviceStatusNotification {

    /**
     * Marker for an unset session ID: the ID buffers are compared with it to detect that no ID is
     * known, and it is copied over theirSessionId to clear it. Copies use theirSessionId.length,
     * so that buffer must not be longer than this one.
     */
    private final static byte[] EMPTY_SESSION_ID = new byte[32];

    static {
        Arrays.fill(EMPTY_SESSION_ID, (byte) 0);
    }

    /**
     * Passed to the constructor of every WebLinkConnection created in onDeviceAdded.
     */
    private int connectionType;

    private ConnectionManager connectionManager;
    /**
     * Scenario whose WLScenarioConnection sendCommand and handleCommand use; chosen by priority in
     * onDeviceAdded, onScenarioComplete and onDeviceRemoved, and null when none applies.
     */
    ConnectionScenario activeScenario;
    ConnectionStateChangedDelegate stateChangedDelegate;
    OnCommandDetectedListener commandDetectedListener;
    OnCommandSentListener commandSentListener;
    ICommandHandler fallbackHandler;

    /**
     * Completed scenarios, appended by onScenarioComplete and removed by onDeviceRemoved, which
     * picks the next active scenario from them.
     */
    ArrayList activeScenarios;
    /**
     * Data layer to the WebLinkConnection created for it; an empty map together with no active
     * scenario makes onDeviceAdded clear theirSessionId.
     */
    HashMap layerConnections;
    /**
     * Connection to the list of WLScenarioConnection objects using it; when the list empties on
     * removal the connection is dropped and closed.
     */
    HashMap connectionScenarioLists;
    /**
     * Scenario to its WLScenarioConnection, read to send and handle commands and to attach or
     * remove per-method connections.
     */
    HashMap scenarioConnections;
    /**
     * Connection to its WLCommandHandler and, in the next map, to its WLCommandPreHandler; both
     * entries are removed when the connection is torn down.
     */
    HashMap connectionHandlers;
    HashMap connectionPreHandlers;
    /**
     * Command code to handler, tried by handleCommand when the active scenario does not handle a
     * command.
     */
    HashMap commandHandlers;

    /**
     * When true, each new data layer connection sends a session announce right after its data
     * layer is attached.
     */
    private boolean sendInitialHandshake;

    /**
     * Logs only the first three and last three bytes in hex, so the ID must have at least three
     * bytes.
     */
    private void logSessionId(String format, byte[] sessionId)
    {
        MCSLogger.logInfo("WLConnectionManager", "%s [%02x:%02x:%02x...%02x:%02x:%02x]", format,
                sessionId[0], sessionId[1], sessionId[2],
                sessionId[sessionId.length - 3], sessionId[sessionId.length - 2], sessionId[sessionId.length - 1]);
    }

    /**
     * One-shot timer per new connection: the constructor starts it, and after the delay it calls
     * onSessionHandshakeTimerElapsed, which only drops its entry from delayedThreads. An accepted
     * handshake or a teardown interrupts the sleep through cancelDelayedExecution, so the elapsed
     * call is skipped and only the log lines run.
     */
    private class DelayedConnectionExecutionThread extends Thread {
        private final long delayMillis;
        private final IWebLinkConnection connection;
        private final PeerDevice device;

        DelayedConnectionExecutionThread(long delay, IWebLinkConnection connection, PeerDevice device) {
            this.delayMillis = delay;
            this.connection = connection;
            this.device = device;
            start();
        }

        @Override
        public void run() {
            try {
                MCSLogger.logInfo("WLConnectionManager", "DelayedConnectionExecutionThread: START " + connection);
                Thread.sleep(delayMillis);
                // Reached only if the full delay passes without an interrupt.
                WLConnectionManager.this.onSessionHandshakeTimerElapsed(connection, device);

            } catch (InterruptedException e) {
                MCSLogger.logInfo("WLConnectionManager", "DelayedConnectionExecutionThread: interrupted... " + connection);

            } finally {
                MCSLogger.logInfo("WLConnectionManager", "DelayedConnectionExecutionThread: END " + connection);
            }
        }
    }

    /**
     * Told after the active scenario or the connection maps change; called outside the instance
     * lock.
     */
    public interface ConnectionStateChangedDelegate {
        void onConnectionStateChanged(WLConnectionManager connectionManager);
    }

    /**
     * Fills the given buffer in place with a new session ID; callers pass the buffer length as
     * bufferSize.
     */
    public interface SessionIdGeneratorDelegate {
        void generate(byte[] buffer, long bufferSize);
    }

    /**
     * Returns whether two session ID buffers match; callers pass either 32 or the first buffer's
     * length as size.
     */
    public interface SessionIdComparatorDelegate {
        boolean compare(byte[] buffer1, byte[] buffer2, long size);
    }

    /**
     * Bound to one connection and its peer device so routeCommand can answer handshakes on that
     * connection and reset that device.
     */
    class WLCommandPreHandler implements ICommandHandler
    {
        private final IWebLinkConnection connection;;
        private final PeerDevice device;

        WLCommandPreHandler(IWebLinkConnection connection, PeerDevice device)
        {
            this.connection = connection;
            this.device = device;
        }

        @Override
        public boolean processCommand(Command command) {
            return routeCommand(command, connection, device);
        }
    }

    /**
     * Bound to one connection so the shared IWLCommandHandler, which onDeviceAdded sets to this
     * manager, learns which connection a command came in on.
     */
    class WLCommandHandler implements ICommandHandler
    {
        private final IWLCommandHandler commandHandler;
        private final IWebLinkConnection connection;;

        WLCommandHandler(IWLCommandHandler commandHandler, IWebLinkConnection connection)
        {
            this.commandHandler = commandHandler;
            this.connection = connection;
        }

        @Override
        public boolean processCommand(Command command) {

            return commandHandler.handleCommand(command, connection);
        }
    }

    /**
     * Connection to its pending handshake timer thread; an entry exists only until the timer
     * elapses or is cancelled.
     */
    private Map delayedThreads;

    /**
     * Device being reset while resetPeer runs; onDeviceRemoved calls equals on it without a null
     * check.
     */
    private PeerDevice resetPeerDevice;

    /**
     * Removes the timer entry whether or not the thread is interrupted. The elapsed path passes
     * false because the calling thread is the timer itself and is already finishing; handshake and
     * teardown paths pass true to end the sleep early.
     */
    private synchronized void cancelDelayedExecution(IWebLinkConnection connection, boolean interrupt) {
        Thread thread = (DelayedConnectionExecutionThread)delayedThreads.remove(connection);
        if (thread != null && interrupt) {
            thread.interrupt();
        }
    }

    private SessionIdGeneratorDelegate sessionIdGenerator;
    private SessionIdComparatorDelegate sessionIdComparator;

    /**
     * Our session ID and the peer's, filled in place by the generator, by copies from received
     * commands, or cleared with the empty marker.
     */
    private byte[] mySessionId;
    private byte[] theirSessionId;

    /**
     * Handles a reply to a handshake this side sent. An announced ID equal to theirSessionId
     * passes; when theirSessionId is still empty the announced ID is adopted and passes. When a
     * different ID is already stored, or the peer sends a set request without announce, both IDs
     * are renewed: theirSessionId is cleared, a new mySessionId is sent as a set request, the peer
     * is reset and the send result is returned. Announce together with set request, or neither
     * flag, returns false.
     */
    private boolean clientHandleSessionHandshake(SessionHandshakeCommand cmd, IWebLinkConnection connection, PeerDevice device) {

        MCSLogger.logInfo("WLConnectionManager", "clientHandleSessionHandshake cmd(reply=%b, announce=%b, setRequest=%b)",
                cmd.isReply(), cmd.isAnnounce(), cmd.isSetRequest());

        boolean passChecks = false;

        if (cmd.isAnnounce()) {
            if (!cmd.isSetRequest()) {
                if (sessionIdComparator.compare(theirSessionId, cmd.getSessionId(), theirSessionId.length)) {
                    passChecks = true;
                    logSessionId("1:Announced Their Session ID matches:", theirSessionId);
                } else if (!sessionIdComparator.compare(theirSessionId, EMPTY_SESSION_ID, theirSessionId.length)) {
                    logSessionId("3:Resetting Their Session ID :", theirSessionId);
                    // Clearing before resetPeer means the next announce from this peer falls into
                    // the empty branch and is adopted.
                    System.arraycopy(EMPTY_SESSION_ID, 0, theirSessionId, 0, theirSessionId.length);
                    sessionIdGenerator.generate(mySessionId, mySessionId.length);
                    logSessionId("3:Generated my Session ID :", mySessionId);
                    boolean result = false;
                    SessionHandshakeCommand responseCommand
                            = new SessionHandshakeCommand(mySessionId, false, false, true);
                    result = connection.sendCommand(responseCommand);
                    MCSLogger.logInfo("WLConnectionManager",
                            "3:Responded with my Session ID (reply=%b, announce=%b, setRequest=%b) => result = %b ",
                            false, false, true, result);
                    resetPeer(connection, device);
                    return result;
                } else {
                    System.arraycopy(cmd.getSessionId(), 0, theirSessionId, 0, theirSessionId.length);
                    logSessionId("2:Announced Session ID was empty:", theirSessionId);
                    passChecks = true;
                }

            }

        } else {
            if (cmd.isSetRequest()) {
                logSessionId("4:Resetting Their Session ID :", theirSessionId);
                System.arraycopy(EMPTY_SESSION_ID, 0, theirSessionId, 0, theirSessionId.length);
                sessionIdGenerator.generate(mySessionId, mySessionId.length);
                logSessionId("4:Generated my Session ID :", mySessionId);
                boolean result = false;
                SessionHandshakeCommand responseCommand
                        = new SessionHandshakeCommand(mySessionId, false, false, true);
                result = connection.sendCommand(responseCommand);
                MCSLogger.logInfo("WLConnectionManager",
                        "4:Responded with my Session ID (reply=%b, announce=%b, setRequest=%b) => result = %b ",
                        false, false, true, result);
                resetPeer(connection, device);
                return result;
            }
        }

        return passChecks;
    }

    /**
     * Holds the device in resetPeerDevice only while isDeviceAllowed runs; an onDeviceRemoved for
     * that device arriving meanwhile logs and skips closing its connection. The field is then set
     * to a new PeerDevice rather than null because onDeviceRemoved calls equals on it.
     */
    private void resetPeer(IWebLinkConnection connection, PeerDevice device)
    {
        resetPeerDevice = device;
        connectionManager.isDeviceAllowed(device);
        resetPeerDevice = new PeerDevice();
    }

    /**
     * Returns false without parsing unless both the generator and comparator delegates are set.
     * The raw command data is parsed as a SessionHandshakeCommand; a reply goes to the client path
     * and anything else to the host path.
     */
    private boolean handleSessionHandshake(Command cmd, IWebLinkConnection connection, PeerDevice device) {

        boolean result = false;
        if (sessionIdComparator != null && sessionIdGenerator != null)
        {
            SessionHandshakeCommand sessionHandshakeCommand = new SessionHandshakeCommand(cmd.getData());
            if (sessionHandshakeCommand.isReply())
            {
                // Reply to a request made by my device
                result = clientHandleSessionHandshake(sessionHandshakeCommand, connection, device);
            }
            else
            {
                result = hostHandleSessionHandshake(sessionHandshakeCommand, connection, device);
            }
        }

        return result;
    }

    /**
     * Passes false because this runs on the timer thread itself, which ends right after returning.
     */
    private void onSessionHandshakeTimerElapsed(IWebLinkConnection connection, PeerDevice device) {
        MCSLogger.logInfo("WLConnectionManager", "onSessionHandshakeTimerElapsed: %s", device);
        cancelDelayedExecution(connection, false);
    }

    /**
     * Entry point for WLCommandPreHandler: code 254 goes to the handshake logic, every other code
     * to fallbackHandler, and false is returned when no fallback is set.
     */
    private boolean routeCommand(Command cmd, IWebLinkConnection connection, PeerDevice device) {
        boolean result = false;

        // 254 is the session handshake command code
        if (cmd.getCommandCode() == 254)
        {
            result = handleSessionHandshake(cmd, connection, device);
        }
        else
        {
            if(fallbackHandler != null)
            {
                result = fallbackHandler.processCommand(cmd);
            }
        }

        return result;
    }

    /**
     * Handles a handshake started by the peer. Each accepted branch first interrupts the
     * connection's 15-second timer and then returns the result of sending a reply. Example: if our
     * stored ID equals the announced one, the current mySessionId is sent back unchanged; if
     * theirSessionId is empty, the announced one is adopted and a fresh mySessionId is sent; any
     * other stored ID triggers a reset with a new mySessionId and a cleared theirSessionId. A
     * plain set request adopts the peer's ID, sends a fresh one and resets the peer. Only
     * unrecognised flag combinations reach the final return, with false.
     */
    private boolean hostHandleSessionHandshake(SessionHandshakeCommand cmd, IWebLinkConnection connection, PeerDevice device) {

        MCSLogger.logInfo("WLConnectionManager", "hostHandleSessionHandshake cmd(reply=%b, announce=%b, setRequest=%b)",
                cmd.isReply(), cmd.isAnnounce(), cmd.isSetRequest());

        boolean passChecks = false;

        if (cmd.isAnnounce()) {
            if (!cmd.isSetRequest()) {
                // The comparator receives 32 here instead of the buffer length;
                // ArraysSessionIdComparator ignores the size either way.
                if (sessionIdComparator.compare(theirSessionId, cmd.getSessionId(), 32)) {
                    passChecks = true;
                    cancelDelayedExecution(connection, true);
                    logSessionId("1:Announced Their Session ID matches:", theirSessionId);
                    boolean result = false;
                    SessionHandshakeCommand responseCommand
                            = new SessionHandshakeCommand(mySessionId, true, true, false);
                    result = connection.sendCommand(responseCommand);
                    MCSLogger.logInfo("WLConnectionManager",
                            "1:Responded with my Session ID (reply=%b, announce=%b, setRequest=%b) => result = %b ",
                            true, true, false, result);
                    return result;
                 } else if (sessionIdComparator.compare(theirSessionId, EMPTY_SESSION_ID, theirSessionId.length)) {
                    passChecks = true;
                    cancelDelayedExecution(connection, true);
                    logSessionId("2:Previous Their Session is empty:", theirSessionId);
                    System.arraycopy(cmd.getSessionId(), 0, theirSessionId, 0, theirSessionId.length);
                    sessionIdGenerator.generate(mySessionId, mySessionId.length);
                    logSessionId("2:Generated my Session ID :", mySessionId);
                    boolean result = false;
                    SessionHandshakeCommand responseCommand
                            = new SessionHandshakeCommand(mySessionId, true, true, false);
                    result = connection.sendCommand(responseCommand);
                    MCSLogger.logInfo("WLConnectionManager",
                            "2:Responded with my Session ID (reply=%b, announce=%b, setRequest=%b) => result = %b ",
                            true, true, false, result);
                    return result;
                } else  {
                    cancelDelayedExecution(connection, true);
                    logSessionId("3:Resetting Their Session is empty:", theirSessionId);
                    passChecks = true;
                    sessionIdGenerator.generate(mySessionId, mySessionId.length);
                    logSessionId("3:Generated my Session ID :", mySessionId);
                    System.arraycopy(EMPTY_SESSION_ID, 0, theirSessionId, 0, theirSessionId.length);
                    boolean result = false;
                    SessionHandshakeCommand responseCommand
                            = new SessionHandshakeCommand(mySessionId, true, false, true);
                    result = connection.sendCommand(responseCommand);
                    MCSLogger.logInfo("WLConnectionManager",
                            "3:Responded with my Session ID (reply=%b, announce=%b, setRequest=%b) => result = %b ",
                            false, false, true, result);
                    // The reset runs after the reply is sent, so the new ID goes out before the
                    // device is rechecked.
                    resetPeer(connection, device);
                    return result;
                }
           } else {
                MCSLogger.logInfo("WLConnectionManager", "hostHandleSessionHandshake: unknown ann=%b rep=%b set=%b",
                        cmd.isAnnounce(),
                        cmd.isReply(),
                        cmd.isSetRequest());
            }

        } else {
            if (cmd.isSetRequest()) {
                cancelDelayedExecution(connection, true);
                passChecks = true;
                System.arraycopy(cmd.getSessionId(), 0, theirSessionId, 0, theirSessionId.length);
                logSessionId("4:Received Their Session ID :", theirSessionId);
                sessionIdGenerator.generate(mySessionId, mySessionId.length);
                logSessionId("4:Generated my Session ID :", mySessionId);
                boolean result = false;
                SessionHandshakeCommand responseCommand
                        = new SessionHandshakeCommand(mySessionId, true, true, false);
                result = connection.sendCommand(responseCommand);
                MCSLogger.logInfo("WLConnectionManager",
                        "4:Responded with my Session ID (reply=%b, announce=%b, setRequest=%b) => result = %b ",
                        true, true, false, result);
                resetPeer(connection, device);
                return result;
            } else {
                MCSLogger.logInfo("WLConnectionManager", "hostHandleSessionHandshake: unknown ann=%b rep=%b set=%b",
                        cmd.isAnnounce(),
                        cmd.isReply(),
                        cmd.isSetRequest());
            }
        }

        return passChecks;
    }

    /**
     * Stored for connections created later; existing connections keep the listener they were given
     * in onDeviceAdded.
     */
    @Override
    public void setCommandDetectedListener(OnCommandDetectedListener listener) {
        this.commandDetectedListener = listener;
    }

    @Override
    public void setCommandSentListener(OnCommandSentListener listener) {
        this.commandSentListener = listener;
    }

    /**
     * Ends a scenario's use of a data layer. Under the lock it drops the scenario from
     * activeScenarios, reselects the active scenario if it was this one, detaches the method's
     * connection from the scenario and removes the scenario from the connection's list. The
     * connection itself is removed from every map, has its timer interrupted and is closed only
     * when no scenario still uses it and its device is not the one resetPeer is resetting. Closing
     * and the delegate call happen after the lock is released; the return value says whether the
     * method had an attached connection.
     */
    @Override
    public boolean onDeviceRemoved(ConnectionScenario scenario, ConnectionMethod method, PeerDevice device, IMCSDataLayer dataLayer, int step) {

        MCSLogger.logInfo("WLConnectionManager", "onConnectionDropToStep(): ");

        IWebLinkConnection connectionToClose = null;
        IWebLinkConnection wlConnection = null;
        ConnectionStateChangedDelegate delegate = null;
        boolean result = false;

        synchronized (this) {
            activeScenarios.remove(scenario);

            if (activeScenario == scenario) {
                ConnectionScenario highestPriorityScenario = null;
                // Strict less-than keeps the first of equal priorities: for remaining priorities
                // 2, 5, 5 the first 5 wins; an empty list leaves activeScenario null.
                for (Object object : activeScenarios) {
                    ConnectionScenario s = (ConnectionScenario)object;
                    if (highestPriorityScenario == null || highestPriorityScenario.getPriority() < s.getPriority()) {
                        highestPriorityScenario = s;
                    }
                }

                activeScenario = highestPriorityScenario;
                MCSLogger.logInfo("WLConnectionManager", "onConnectionScenarioCompleted(): selected active scenario %s",
                        activeScenario != null ? activeScenario.getName() : null);
            }

            WLScenarioConnection scenarioConnection =
                    (WLScenarioConnection) scenarioConnections.get(scenario);

            result = scenarioConnection.removeConnection(method);
            wlConnection = (IWebLinkConnection) layerConnections.get(dataLayer);

            if (wlConnection != null) {
                MCSLogger.logInfo("WLConnectionManager", "OnConnectionDropToStep =>wlconn(%s)", wlConnection);
                ArrayList connections = (ArrayList)connectionScenarioLists.get(wlConnection);

                if (connections != null) {
                    for (Object object : connections) {
                        WLScenarioConnection scenarioConn = (WLScenarioConnection)object;
                        if (scenarioConn.getScenario() == scenario) {
                            // Breaking right after the removal ends the loop before its iterator
                            // sees the changed list, which would otherwise throw
                            // ConcurrentModificationException.
                            connections.remove(scenarioConn);
                            break;
                        }
                    }
                    // An empty list means no scenario uses this connection any more; only one
                    // matching entry is removed per call.
                    if (connections.isEmpty() && !resetPeerDevice.equals(device)) {
                        MCSLogger.logInfo("WLConnectionManager", "OnConnectionDropToStep =>wlconn(%d)",
                                layerConnections.size());

                        connectionScenarioLists.remove(wlConnection);
                        connectionHandlers.remove(wlConnection);
                        connectionPreHandlers.remove(wlConnection);
                        layerConnections.remove(dataLayer);
                        connectionToClose = wlConnection;

                        cancelDelayedExecution(wlConnection, true);
                    }
                    else
                    if (resetPeerDevice.equals(device)) {
                        MCSLogger.logInfo("WLConnectionManager", "OnConnectionDropToStep => skipping due to resetPeerDevice: %s", resetPeerDevice.toString());
                    }
                    else
                    {
                        MCSLogger.logInfo("WLConnectionManager",
                                "OnConnectionDropToStep => unknown ");
                    }
                }
                else {
                    // No scenario list exists for this connection, so it is torn down directly
                    // unless its device is being reset.
                    if (resetPeerDevice.equals(device)) {
                        MCSLogger.logInfo("WLConnectionManager", "OnConnectionDropToStep => skipping due to resetPeerDevice: %s", resetPeerDevice.toString());
                    }
                    else {
                        MCSLogger.logInfo("WLConnectionManager", "OnConnectionDropToStep =>wlconn(%d)",
                                layerConnections.size());
                        connectionHandlers.remove(wlConnection);
                        connectionPreHandlers.remove(wlConnection);
                        layerConnections.remove(dataLayer);
                        connectionToClose = wlConnection;

                        cancelDelayedExecution(wlConnection, true);
                    }
                }
            }

            // The delegate is read under the lock and called after it, so its callback runs
            // without holding this manager's lock.
            delegate = stateChangedDelegate;
        }

        if (connectionToClose != null) {
            connectionToClose.close();
        }

        if (delegate != null) {
            delegate.onConnectionStateChanged(this);
        }

        return result;
    }

  /**
   * Accepts every command without acting on it; routing goes through handleCommand and
   * routeCommand instead.
   */
  @Override
    public boolean processCommand(Command cmd) {
        return true;
    }

    /**
     * Makes the completed scenario active when none is set, the current one has lower priority, or
     * the current one is not complete. Example: with the active scenario at priority 5 and
     * incomplete, a completed scenario at priority 1 still becomes active. The list keeps
     * duplicates if a scenario completes twice.
     */
    @Override
    public void onScenarioComplete(ConnectionScenario scenario, ConnectionMethod method, PeerDevice device, IMCSDataLayer dataLayer) {
        ConnectionStateChangedDelegate delegate = null;

        synchronized (this) {
            MCSLogger.logInfo("WLConnectionManager", "onConnectionScenarioCompleted(): ");

            if (activeScenario == null ||
                    activeScenario.getPriority() < scenario.getPriority() ||
                    !activeScenario.isComplete()) {
                activeScenario = scenario;
                MCSLogger.logInfo("WLConnectionManager", "onConnectionScenarioCompleted(): selected active scenario %s",
                        activeScenario.getName());
            }
            activeScenarios.add(scenario);
            delegate = stateChangedDelegate;
        }

        if (delegate != null) {
            delegate.onConnectionStateChanged(this);
        }
    }

    /**
     * Registers a scenario's connection method on a data layer. The first call for a data layer
     * creates its WebLinkConnection, handlers and 15-second handshake timer and may send an
     * announce; later calls reuse that connection. Either way the scenario's WLScenarioConnection
     * is appended to the connection's list and, outside the lock, attaches the connection under
     * the method's type name, whose result is returned.
     */
    @Override
    public boolean onDeviceAdded(ConnectionScenario scenario, ConnectionMethod method, PeerDevice device, IMCSDataLayer dataLayer, int step) {

        MCSLogger.logInfo("WLConnectionManager", "onNewConnectionStepReached(): ");

        IWebLinkConnection currentConnection = null;
        WLScenarioConnection scenarioConnection = null;
        synchronized (this) {

            // No connections and no active scenario mean a fresh start, so the peer's stored ID is
            // cleared and its next announce is adopted.
            if (layerConnections.size() == 0 && activeScenario == null)
            {
                logSessionId("0:Reset Their Session ID :", theirSessionId);
                System.arraycopy(EMPTY_SESSION_ID, 0, theirSessionId, 0, theirSessionId.length);
            }


            // Unlike onScenarioComplete, a higher priority alone is not enough here: the current
            // scenario is replaced only if it is also incomplete, or if none is set.
            if (activeScenario == null ||
                    (activeScenario.getPriority() < scenario.getPriority() &&
                            !activeScenario.isComplete()))
            {
                activeScenario = scenario;
            }

            if (!layerConnections.containsKey(dataLayer)) {

                WebLinkConnection connection = new WebLinkConnection(connectionType);
                currentConnection = connection;

                WLCommandHandler webLinkHandler = new WLCommandHandler(this, currentConnection);
                WLCommandPreHandler webLinkPreHandler =
                        new WLCommandPreHandler(currentConnection, device);

                // 1000 * 15 is 15000 ms; if no accepted handshake or teardown cancels it first,
                // the timer only removes its own entry after that.
                DelayedConnectionExecutionThread thread = new DelayedConnectionExecutionThread(1000 * 15, currentConnection, device);

                delayedThreads.put(currentConnection, thread);
                connectionHandlers.put(currentConnection, webLinkHandler);
                connectionPreHandlers.put(currentConnection, webLinkPreHandler);

                connection.removeCommandHandler(webLinkPreHandler);
                connection.addCommandHandler(webLinkHandler);
                layerConnections.put(dataLayer, connection);
                connection.setCommandDetectedListener(commandDetectedListener);
                connection.setCommandSentListener(commandSentListener);
                connection.attachDataLayer(dataLayer);

                if (sendInitialHandshake)
                {
                    // An ID that is still empty is generated once and then reused, so every new
                    // data layer announces the same mySessionId until a handshake renews it.
                    if (sessionIdComparator.compare(mySessionId, EMPTY_SESSION_ID, mySessionId.length)) {

                        sessionIdGenerator.generate(mySessionId, mySessionId.length);
                        logSessionId("Generating My Session ID: ", mySessionId);
                    } else {
                        logSessionId("Using My Session ID: ", mySessionId);
                    }
                    // Announce carrying mySessionId; the reply path here accepts it when it
                    // matches or when the peer's stored ID was empty.
                    SessionHandshakeCommand sessionCheckCommand
                            = new SessionHandshakeCommand(mySessionId, false, true, false);
                    boolean res = connection.sendCommand(sessionCheckCommand);
                    MCSLogger.logInfo("WLConnectionManager", "onNewConnectionStepReached: sending handshake: %b", res);
                }
            } else {
                currentConnection = (IWebLinkConnection) layerConnections.get(dataLayer);
            }

            scenarioConnection = (WLScenarioConnection) scenarioConnections.get(scenario);
            // Adds this scenario to the list kept for this connection, creating the list if
            // needed.
            ArrayList connections = (ArrayList) connectionScenarioLists.get(currentConnection);
            if (connections == null) {
                connections = new ArrayList();
                connectionScenarioLists.put(currentConnection, connections);
            }
            connections.add(scenarioConnection);

        }

        return scenarioConnection.attachConnection(method, currentConnection);
    }

    /**
     * Looks up the active scenario's connection under the lock but sends outside it; returns false
     * when there is no active scenario or it has no WLScenarioConnection.
     */
    @Override
    public boolean sendCommand(Command command) {
        WLScenarioConnection scenarioConnection = null;

        synchronized (this) {
            if (activeScenario != null) {
                scenarioConnection = (WLScenarioConnection) scenarioConnections.get(activeScenario);
            }
        }

        boolean result = false;
        if (scenarioConnection != null) {
            result = scenarioConnection.sendCommand(command);
        }

        return result;
    }

    /**
     * Copies the scenario map under the lock and closes outside it; each WLScenarioConnection
     * closes its own per-method connections, and the manager's maps stay as they are.
     */
    @Override
    public void close() {
        MCSLogger.logInfo("WLConnectionManager", "terminate(): ");

        HashMap copy = null;
        synchronized (this) {
            copy = new HashMap(scenarioConnections);
        }

        Iterator i = copy.values().iterator();
        while (i.hasNext()) {
            IWebLinkConnection connection = (IWebLinkConnection) i.next();

            if (connection != null) {
                connection.close();
            }
        }
    }

    /**
     * Tries the active scenario's per-code handler first; if there is none or it returns false,
     * the manager-wide handler for the code runs. Returns true unless that handler exists and
     * returns false, so an unhandled command still reports true.
     */
    @Override
    public boolean handleCommand(Command command, IWebLinkConnection connection) {
        WLScenarioConnection sc = null;
        synchronized (this) {
            if (activeScenario != null) {
                sc = (WLScenarioConnection) scenarioConnections.get(activeScenario);
            }
        }

        boolean result = true;
        if (sc == null || !sc.handleCommand(command, connection)) {

            ICommandHandler handler = null;
            synchronized (this) {
                handler = (ICommandHandler) commandHandlers.get(command.getCommandCode());
            }

            if (handler != null) {
                result = handler.processCommand(command);
            }

        } else {
            result = true;
        }

        return result;
    }

    @Override
    public void detachDataLayer(IMCSDataLayer dataLayer) {

    }

    @Override
    public boolean attachDataLayer(IMCSDataLayer arg0) {
        return true;
    }

    @Override
    public void onDataLayerDetached(IMCSDataLayer dataLayer) {
    }

    @Override
    public boolean onDeviceFound(PeerDevice arg0) {
        return true;
    }

    @Override
    public void onConnectionResult(PeerDevice arg0, EConnectionResult arg1) {

    }

    @Override
    public void addCommandHandler(ICommandHandler handler) {

    }

    /**
     * Stores the handler as the fallback that routeCommand uses for every command other than the
     * session handshake; addCommandHandler keeps nothing.
     */
    @Override
    public void removeCommandHandler(ICommandHandler handler) {
        fallbackHandler = handler;
    }

    /**
     * Tells the connection built for this data layer that it is connected; the lookup runs under
     * the lock and the call outside it, nothing happens for an unknown layer, and true is returned
     * either way.
     */
    @Override
    public boolean onDeviceConnected(PeerDevice arg0, IMCSDataLayer dataLayer) {

        WebLinkConnection wlConnection = null;

        synchronized (this) {
            wlConnection = (WebLinkConnection) layerConnections.get(dataLayer);
        }

        if (wlConnection != null)
            wlConnection.onConnected();

        return true;
    }

    @Override
    public void onDeviceLost(PeerDevice arg0) {

    }
}
