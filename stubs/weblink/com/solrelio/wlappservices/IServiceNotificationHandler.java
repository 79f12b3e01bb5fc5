// Stand-in for the WebLink App Services SDK (not in the tree, served by no registry), with the
// member names that the app calls.
package com.solrelio.wlappservices;

public interface IServiceNotificationHandler {
    /** A notification on resourcePath with its payload. */
    void g(String resourcePath, byte[] data);
}
