/*
 * Tests EasyApiClient's round trip: requests are checked in the engine's processRequest trace, and
 * replies are fed in as the engine would send them, through Callback.apiMessage with the request
 * id, after which the caller's callback or navigation listener must have run.
 */
package app.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import hr.zalritro.arthur.common.ApiRequestHandler;
import hr.zalritro.arthur.common.Callback;
import hr.zalritro.arthur.common.EngineTrace;
import hr.zalritro.arthur.common.StartTest;

@RunWith(RobolectricTestRunner.class)
public class EasyApiClientTest {
    private final EasyApiClient client = new EasyApiClient("gm", ApiRequestHandler.responseListener);

    /** The engine's answer to request id, as the engine hands it to Java. */
    private static void reply(long id, String result) {
        // Wraps result as {"request_id":id,"result":result}, the envelope by which the client
        // matches a reply to its request.
        Callback.instance().apiMessage(0, 0, "{\"request_id\":" + id + ",\"result\":" + result + "}");
    }

    @Test
    public void aRequestReachesTheEngineAndItsReplyTheCaller() throws Exception {
        StartTest.start();
        EngineTrace.clear();
        // An array because the lambda can't assign locals; it receives the status and route handed
        // to the callback.
        Object[] got = new Object[2];
        long id = client.getActiveRoute((status, route) -> {
            got[0] = status;
            got[1] = route;
        }).getRequestId();
        // Drains the main looper so the queued request is sent before the trace is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        String trace = EngineTrace.text();
        assertTrue(trace, trace.contains("processRequest(gm://api?, {\"request_id\":" + id
                + ",\"action\":\"get_active_route\",\"screen_flags\":0}, 0)"));
        // The callback runs inside reply itself, since the assertions follow with no looper pass;
        // dtg 1200 must arrive as distanceToGo and route_id 7 as routeId.
        reply(id, "{\"status\":0,\"route\":{\"route_id\":7,\"is_active\":true,\"dtg\":1200}}");
        assertEquals(0, got[0]);
        Route route = (Route) got[1];
        assertEquals(7, route.routeId);
        assertTrue(route.isActive);
        assertEquals(1200, route.distanceToGo);
    }

    /** Pushes reach the listener while the engine says more follow, and only of the kinds it asked for. */
    @Test
    public void pushesReachTheListenerUntilTheLastPage() {
        List<String> events = new ArrayList<>();
        NavigationListener listener = new NavigationListener() {
            // Mask 2|4 is 6: notification types 2 (advice) and 4 (speed limit) are wanted, type 8
            // is not.
            public int getMask() { return 2 | 4; }
            public void OnAdvice(NavAdvice advice) { events.add("advice " + advice.adviceText); }
            public void OnSpeedLimit(int limit) { events.add("limit " + limit); }
            public void OnDisplayModeChanged(int mode, boolean night) { }
            public void OnGeoFenceEvent(String name, int event, PositionData position) { }
            public void OnPlaceChanged(List list) { }
            public void OnPositionData(PositionData position) { }
            public void OnRoute(Route route) { }
            public void OnSavedRouteChanged(List list) { }
            public void OnSpeedCamera(int limit, int distance) { }
            public void OnSpeedViolations(int limit, int speed) { }
        };
        long id = client.requestNotification("test", listener,
                (status, active) -> events.add("reply " + status + " " + active)).getRequestId();

        // The first reply, status 0, goes to the reply callback as "reply 0 true"; later pages
        // with status 1 are pushes for the listener.
        reply(id, "{\"status\":0,\"navigation_active\":true,\"has_more_data\":true}");
        reply(id, "{\"status\":1,\"has_more_data\":true,\"notification_type\":2,\"data\":{\"advice_text\":\"Turn left\"}}");
        // Type 8 is outside the mask, so no event is recorded even though more data follows.
        reply(id, "{\"status\":1,\"has_more_data\":true,\"notification_type\":8,\"data\":{\"camera_limit\":50}}");
        // This page has no has_more_data, so it is the last one; the speed limit 70 after it must
        // be dropped.
        reply(id, "{\"status\":1,\"notification_type\":4,\"data\":{\"speed_limit\":50}}");
        reply(id, "{\"status\":1,\"notification_type\":4,\"data\":{\"speed_limit\":70}}");

        assertEquals(Arrays.asList("reply 0 true", "advice Turn left", "limit 50"), events);
    }
}
