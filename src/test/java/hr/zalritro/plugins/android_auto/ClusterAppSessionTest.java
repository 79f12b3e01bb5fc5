/*
 * Opens a cluster-display session and checks that it shows the cluster navigation screen, asks the
 * engine to turn updates off and renders the advice the engine then pushes to the cluster's
 * notification listener.
 */
package hr.zalritro.plugins.android_auto;

import static hr.zalritro.plugins.android_auto.CarHost.*;
import static org.junit.Assert.*;

import androidx.car.app.Session;
import androidx.car.app.SessionInfo;
import androidx.car.app.navigation.model.NavigationTemplate;
import androidx.car.app.navigation.model.RoutingInfo;

import hr.zalritro.plugins.android_auto.cluster.ClusterNavigateScreen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClusterAppSessionTest {
    @After
    public void close() {
        closeAll();
    }

    @Test
    public void clusterShowsTheGuidanceThatTheEnginePushes() throws Exception {
        Session session = open(SessionInfo.DISPLAY_TYPE_CLUSTER);
        assertTrue(screens(session).getTop() instanceof ClusterNavigateScreen);
        // The engine is sent set_updates_enabled with false, and the template has no navigation
        // info until a notification arrives.
        assertEquals("[false]", pending("set_updates_enabled", null).getJSONArray("arguments").toString());
        assertNull(((NavigationTemplate) shown(session)).getNavigationInfo());

        // Type 2 is an advice notification; its next_street_name, Ilica, becomes the current
        // step's road.
        push("carplay_cluster", 2, ADVICE);
        RoutingInfo info = (RoutingInfo) ((NavigationTemplate) shown(session)).getNavigationInfo();
        assertEquals("Ilica", info.getCurrentStep().getRoad().toString());
    }
}
