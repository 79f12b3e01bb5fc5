/*
 * Checks APIService, which takes requests from other apps as intents with a URI and a JSON "gmaps"
 * extra and runs in the foreground while it works. In the first test, a request in the app's gm
 * scheme reaches the engine and one in another scheme does not. The service also sends a
 * get_active_route request of its own, and it leaves the foreground once the engine answers that
 * request with a route that is not active. In the second test, a request marked
 * bring_to_foreground leaves the foreground straight away.
 */
package hr.zalritro.arthur.common.services;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

import hr.zalritro.arthur.common.Callback;
import hr.zalritro.arthur.common.EngineTrace;
import hr.zalritro.arthur.common.StartTest;

@RunWith(RobolectricTestRunner.class)
public class APIServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Only request_id changes between requests, so the ids tell them apart in the trace.
     */
    private Intent request(String uri, int id) {
        return new Intent(app, APIService.class).setData(Uri.parse(uri))
                .putExtra("gmaps", "{\"request_id\":" + id + ",\"action\":\"start_demo\"}");
    }

    /** Another app's request of the app's own scheme reaches the engine; the service then leaves the foreground. */
    @Test
    public void anotherAppsRequestReachesTheEngine() throws Exception {
        StartTest.start();
        EngineTrace.clear();
        ServiceController<APIService> service = Robolectric.buildService(APIService.class, request("gm://api?", 9))
                .create().startCommand(0, 1);
        // The same service gets a second start, with another scheme and startId 2; its id, -10,
        // must never reach the engine.
        service.withIntent(request("other://api?", 10)).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        String trace = EngineTrace.text();
        // As on the other API paths, the id reaches the engine negated: 9 becomes -9.
        assertTrue(trace, trace.contains("processRequest(gm://api?, {\"request_id\":-9,\"action\":\"start_demo\"}, 0)"));
        assertFalse(trace, trace.contains("\"request_id\":-10"));
        // The service's own get_active_route request is cut out of the trace, from the last brace
        // before the action to the first brace after it. This works only while that request object
        // has no nested braces.
        int at = trace.indexOf("\"action\":\"get_active_route\"");
        long id = new JSONObject(trace.substring(trace.lastIndexOf('{', at), trace.indexOf('}', at) + 1)).getLong("request_id");
        // Until the engine answers, the service is still in the foreground.
        assertFalse(shadowOf(service.get()).isForegroundStopped());
        // The answer to that id, with is_active false, must stop the foreground during the
        // apiMessage call itself, since no looper runs before the check.
        Callback.instance().apiMessage(0, 0, "{\"request_id\":" + id + ",\"result\":{\"status\":0,\"route\":{\"is_active\":false}}}");
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }

    @Test
    public void aRequestThatBringsTheAppForwardLeavesTheForeground() throws Exception {
        StartTest.start();
        APIService service = Robolectric.buildService(APIService.class,
                request("gm://api?", 11).putExtra("bring_to_foreground", true)).create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
