// Stand-in for the WebLink App Services SDK (not in the tree, served by no registry), with the
// member names that the app calls.
package com.solrelio.wlappservices;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The host's registry of app services, by name. */
public class ServiceManager {
    private static ServiceManager instance;

    private final Map<String, IServiceHandler> services = new HashMap<>();
    private final List<IServiceStatusNotification> statusListeners = new ArrayList<>();

    public static synchronized ServiceManager b() {
        if (instance == null) {
            instance = new ServiceManager();
        }
        return instance;
    }

    /** Registers a service; false when the name is taken by another handler. */
    public boolean e(String name, List<String> protocols, IServiceHandler handler) {
        synchronized (this) {
            IServiceHandler old = services.get(name);
            if (name == null || handler == null || (old != null && old != handler)) return false;
            services.put(name, handler);
        }
        for (IServiceStatusNotification l : listeners()) l.onServiceRegistered(name, protocols);
        return true;
    }

    public void g(String name, IServiceHandler handler) {
        synchronized (this) {
            if (handler == null || services.get(name) != handler) return;
            services.remove(name);
        }
        for (IServiceStatusNotification l : listeners()) l.onServiceUnregistered(name);
    }

    /** Finds a service by name. */
    public void a(String name, IServiceDiscoveryNotification notification) {
        IServiceHandler handler;
        synchronized (this) {
            handler = services.get(name);
        }
        if (handler == null) {
            notification.onServiceDiscoveryFailed(EServiceDiscoveryErrorCode.ServiceNotFound);
            return;
        }
        notification.onServiceFound(new ServiceProxy(handler), 0);
        notification.onServiceDiscoveryCompleted(1);
    }

    public synchronized void d(IServiceStatusNotification listener) {
        statusListeners.add(listener);
    }

    public synchronized void f(IServiceStatusNotification listener) {
        statusListeners.remove(listener);
    }

    private synchronized List<IServiceStatusNotification> listeners() {
        return new ArrayList<>(statusListeners);
    }
}
