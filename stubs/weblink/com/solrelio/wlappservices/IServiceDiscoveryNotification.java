// Stand-in for the WebLink App Services SDK (not in the tree, served by no registry), with the
// member names that the app calls.
package com.solrelio.wlappservices;

public interface IServiceDiscoveryNotification {
    void onServiceDiscoveryCompleted(int count);

    void onServiceDiscoveryFailed(EServiceDiscoveryErrorCode error);

    /** Returns true to go on with the discovery. */
    boolean onServiceFound(ServiceProxy proxy, int index);
}
