// Stand-in for the WebLink App Services SDK (not in the tree, served by no registry), with the
// member names that the app calls.
package com.solrelio.wlappservices;

/** A client's handle on a registered service: calls go to its handler. */
public class ServiceProxy {
    private final IServiceHandler handler;

    ServiceProxy(IServiceHandler handler) {
        this.handler = handler;
    }

    public boolean d(String resourcePath, IServiceNotificationHandler notification) {
        handler.registerForNotification(resourcePath, notification);
        return true;
    }

    public void f(String resourcePath, IServiceNotificationHandler notification) {
        handler.unregisterFromNotification(resourcePath, notification);
    }

    /** Sends a request; returns the service's request id. */
    public int e(String resourcePath, ServiceRequest request, IServiceResponseNotification response) {
        return handler.onProcessRequest(resourcePath, request, response);
    }
}
