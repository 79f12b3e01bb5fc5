/*
 * Tracks which internet-capable networks are up and pushes a summary bit mask to native code
 * through Natives.setNetworkState. registerCallback subscribes this instance's callback to
 * networks that have the internet capability. Each available, changed or lost event updates the
 * activeNetworks set and recomputes the mask from the current capabilities of every network in it.
 * The set is static and shared by all instances, while the callback object belongs to each
 * instance, so unregisterCallback only works on the instance that registered.
 */
package hr.zalritro.arthur.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import java.util.HashSet;

public class NetworkMonitor {

    /**
     * Static, so every NetworkMonitor instance reads and writes the same set.
     */
    private static final HashSet activeNetworks = new HashSet<Network>();

    // Bit mask of active networks: 2 for cellular, 1 for any other transport
    private static int computeNetworkState() {
        ConnectivityManager connectivityManager = (ConnectivityManager) AppClass.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        // For example, one Wi-Fi network plus one cellular network gives 1 | 2 = 3, cellular alone
        // gives 2, and an empty set gives 0.
        int state = 0;
        for (Network network : (HashSet<Network>) activeNetworks) {
            NetworkCapabilities nc = connectivityManager.getNetworkCapabilities(network);
            // A network that has gone away can report null capabilities; it is skipped but stays
            // in the set until onLost removes it.
            if (nc == null) continue;

            if (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
                {
                    state |= 2;
                }
                else
                {
                    state |= 1;
                }
        }
        return state;

    }

    private final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {

        @Override
        public void onAvailable(Network network) {
            DiagnosticLog.debug(this, "Network is available now: " + network);

            ConnectivityManager cm = (ConnectivityManager)
                    AppClass.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkCapabilities caps = cm.getNetworkCapabilities(network);
            // Networks without the internet capability, or whose capabilities can't be read, are
            // not added, so they never count toward the mask.
            if (caps == null || ! caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
                return;

            DiagnosticLog.debug(this, "Network added, caps = " + caps);

            // HashSet ignores a duplicate add, so repeated availability for the same network
            // leaves the set unchanged.
            activeNetworks.add(network);
            Natives.setNetworkState(computeNetworkState());

        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
            DiagnosticLog.debug(this, "Network capabilities changed: " + network);
            // Adds nothing to the set; the new mask reflects the change only if onAvailable
            // already added this network.
            Natives.setNetworkState(computeNetworkState());
        }

        @Override
        public void onLost(Network network) {
            DiagnosticLog.debug(this, "Network is lost now: " + network);

            // Removing an untracked network does nothing, but the mask is still recomputed and
            // sent.
            activeNetworks.remove(network);
            Natives.setNetworkState(computeNetworkState());
        }
    };

    /**
     * Built once per instance and reused on every registerCallback call.
     */
    private final NetworkRequest networkRequest = (new NetworkRequest.Builder())
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build();


    public void registerCallback(Context ctx) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Registration uses the context passed here, while the callbacks look up
        // ConnectivityManager through AppClass.getInstance().
        connectivityManager.registerNetworkCallback(networkRequest, networkCallback);
    }

    public void unregisterCallback(Context ctx) {
        ConnectivityManager manager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        manager.unregisterNetworkCallback(networkCallback);
    }

}
