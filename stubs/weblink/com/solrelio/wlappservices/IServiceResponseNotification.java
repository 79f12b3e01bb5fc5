// Stand-in for the WebLink App Services SDK (not in the tree, served by no registry), with the
// member names that the app calls.
package com.solrelio.wlappservices;

public interface IServiceResponseNotification {
    void onRequestFailed(ServiceRequest request, EServiceErrorCode error, ServiceResponse response);

    void onResponseReceived(ServiceRequest request, ServiceResponse response);
}
