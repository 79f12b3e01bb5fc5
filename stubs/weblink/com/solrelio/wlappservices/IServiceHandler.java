// Stand-in for the WebLink App Services SDK (not in the tree, served by no registry), with the
// member names that the app calls.
package com.solrelio.wlappservices;

/** A service that the app registers with the host. */
public interface IServiceHandler {
    int onProcessRequest(String resourcePath, ServiceRequest request, IServiceResponseNotification response);

    void registerForNotification(String resourcePath, IServiceNotificationHandler handler);

    void unregisterFromNotification(String resourcePath, IServiceNotificationHandler handler);

    void removeAllNotifications();

    boolean onCancelRequest(int requestID);
}
