/*
 * Groups the per-method connections of one connection scenario, keyed by the method's type name.
 * Outgoing commands pick a connection by command code and fall back to a default name, while
 * incoming commands are dispatched by code to scenario handlers. WLConnectionManager attaches and
 * removes the connections as methods come and go.
 */
package com.solrelio.wrapped.weblink.core;

import com.solrelio.wrapped.mcs.common.IMCSDataLayer;
import com.solrelio.wrapped.mcs.connectionmanager.ConnectionMethod;
import com.solrelio.wrapped.mcs.connectionmanager.ConnectionScenario;
import com.solrelio.wrapped.mcs.logger.MCSLogger;
import com.solrelio.wrapped.weblink.core.commandhandling.Command;
import com.solrelio.wrapped.weblink.core.commandhandling.ICommandHandler;
import com.solrelio.wrapped.weblink.core.commandhandling.OnCommandDetectedListener;
import com.solrelio.wrapped.weblink.core.commandhandling.OnCommandSentListener;

import java.util.HashMap;
import java.util.Iterator;

public class WLScenarioConnection implements IWebLinkConnection, IWLCommandHandler {
    interface IScenarioCommandHandler {
        boolean handleCommand(WLScenarioConnection scenarioConnection, IWebLinkConnection connection, Command command);
    }

    private ConnectionScenario scenario;
    private HashMap connectionsByName = new HashMap();
    private HashMap namesByCode = new HashMap();
    private HashMap handlersByCommand = new HashMap();
    private String defaultName;

    /**
     * Uses the name mapped to the command code if there is one, else defaultName; returns null
     * when that name has no attached connection.
     */
    private IWebLinkConnection findConnection(short commandCode) {
        String connectionToUse = defaultName;
        String name = (String) namesByCode.get(commandCode);
        if (name != null) {
            connectionToUse = name;
        }

        return (IWebLinkConnection) connectionsByName.get(connectionToUse);
    }

    public ConnectionScenario getScenario() {
        return scenario;
    }

    /**
     * Keeps the name with a null value instead of removing it, which frees the slot for
     * attachConnection; returns true only if a connection was attached.
     */
    boolean removeConnection(ConnectionMethod method) {
        String name = method.getTypeName();

        MCSLogger.logInfo("WLScenarioConnection", "onWebLinkConnectionClosed() ");
        return connectionsByName.put(name, null) != null;
    }

    /**
     * Fills only an empty slot, so the first connection per method name stays until
     * removeConnection clears it; otherwise returns false and keeps the existing one.
     */
    boolean attachConnection(ConnectionMethod method, IWebLinkConnection connection) {
        boolean result = false;
        MCSLogger.logInfo("WLScenarioConnection", "onWebLinkConnectionReady(): ");

        String name = method.getTypeName();
        if (connectionsByName.get(name) == null) {
            MCSLogger.logInfo("WLScenarioConnection", "onWebLinkConnectionReady() attaching: ");
            connectionsByName.put(name, connection);
            result = true;
        }

        return result;
    }

    /**
     * Returns false when no connection serves the command's code.
     */
    @Override
    public boolean sendCommand(Command command) {
        IWebLinkConnection connection = findConnection(command.getCommandCode());

        boolean result = false;
        if (connection != null) {
            result = connection.sendCommand(command);
        }

        return result;
    }

    @Override
    public void detachDataLayer(IMCSDataLayer dataLayer) {
    }

    /**
     * Closes every attached connection but leaves the map entries in place.
     */
    @Override
    public void close() {
        Iterator i = connectionsByName.values().iterator();
        while (i.hasNext()) {
            IWebLinkConnection connection = (IWebLinkConnection) i.next();

            if (connection != null) {
                connection.close();
            }
        }
    }

    @Override
    public boolean attachDataLayer(IMCSDataLayer arg0) {
        return true;
    }

    @Override
    public void addCommandHandler(ICommandHandler handler) {
    }

    @Override
    public void removeCommandHandler(ICommandHandler handler) {
    }


    /**
     * Applies only to connections attached now; ones attached later do not get this listener.
     */
    @Override
    public void setCommandDetectedListener(OnCommandDetectedListener listener) {
        Iterator i = connectionsByName.values().iterator();
        while (i.hasNext()) {
            IWebLinkConnection connection = (IWebLinkConnection) i.next();

            if (connection != null) {
                connection.setCommandDetectedListener(listener);
            }
        }
    }

    @Override
    public void setCommandSentListener(OnCommandSentListener listener) {
        Iterator i = connectionsByName.values().iterator();
        while (i.hasNext()) {
            IWebLinkConnection connection = (IWebLinkConnection) i.next();

            if (connection != null) {
                connection.setCommandSentListener(listener);
            }
        }
    }

    @Override
    public void onDataLayerDetached(IMCSDataLayer arg0) {

    }


    /**
     * Returns false when no handler is registered for the code, which lets WLConnectionManager try
     * its own handler.
     */
    @Override
    public boolean handleCommand(Command command, IWebLinkConnection connection) {

        IScenarioCommandHandler handler = (IScenarioCommandHandler) handlersByCommand.get(command.getCommandCode());

        boolean result = false;
        if (handler != null) {
            result = handler.handleCommand(this, connection, command);
        }

        return result;
    }
}
