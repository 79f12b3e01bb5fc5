// Stand-in for the WebLink App Services SDK (not in the tree, served by no registry), with the
// member names that the app calls.
package com.solrelio.wlappservices;

import java.util.List;

public interface IServiceStatusNotification {
    void onServiceRegistered(String name, List<String> protocols);

    void onServiceUnregistered(String name);
}
