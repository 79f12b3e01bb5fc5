/*
 * Checks that the app's connectivity callback turns network changes into engine network-state
 * calls. The helper makes a shadow Network with one transport and the internet capability, and
 * registers those capabilities with the ConnectivityManager shadow. The test starts the app and
 * takes the one callback it registered. It then reports networks appearing and going away directly
 * through that callback and reads the calls that reached the engine from EngineTrace.
 */
package hr.zalritro.arthur.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** The network state that the map screen passes on to the engine. */
@RunWith(RobolectricTestRunner.class)
public class NetworkMonitorTest {
    /**
     * The capabilities are registered with cm under this network, so a lookup of the network's
     * capabilities through the manager finds this transport; the id only has to differ between
     * networks.
     */
    private static Network network(ConnectivityManager cm, int id, int transport) {
        Network network = ShadowNetwork.newInstance(id);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(network, caps);
        return network;
    }

    @Test
    public void networksReachTheEngineAsAMask() throws Exception {
        StartTest.start();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Exactly one callback must exist after start, because the next line takes the first one
        // it finds and uses it as the app's callback.
        assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());
        ConnectivityManager.NetworkCallback callback = shadowOf(cm).getNetworkCallbacks().iterator().next();
        Network cell = network(cm, 501, NetworkCapabilities.TRANSPORT_CELLULAR), wifi = network(cm, 502, NetworkCapabilities.TRANSPORT_WIFI);
        // Cleared so that the trace holds only the calls made by the three network events below.
        EngineTrace.clear();
        callback.onAvailable(cell);
        callback.onAvailable(wifi);
        callback.onLost(cell);
        // The expected values trace the set of live networks: cellular alone gives 2, cellular
        // plus wifi gives 3, and wifi alone after losing cellular gives 1, so wifi counts as 1 and
        // cellular as 2 in the mask.
        assertTrue(EngineTrace.text(), EngineTrace.text().contains("setNetworkState(2)\nsetNetworkState(3)\nsetNetworkState(1)\n"));
    }
}
