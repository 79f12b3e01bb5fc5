/*
 * Drives the navigation service end to end under Robolectric: each test sends a host request
 * through the proxy found at setup, lets the engine reply through WeblinkHost, and checks the JSON
 * the service answered with. Setup starts the app, connects the host and keeps the proxy found for
 * WeblinkService.NAME; teardown disconnects and reports the activity destroyed to the plugins, so
 * every test begins from a new connection. Routes created with POST route are later addressed by
 * the routeID that reply carries.
 */
package hr.zalritro.arthur.wlcommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.solrelio.wlappservices.ERequestMethod;
import com.solrelio.wlappservices.EServiceDiscoveryErrorCode;
import com.solrelio.wlappservices.EServiceErrorCode;
import com.solrelio.wlappservices.IServiceDiscoveryNotification;
import com.solrelio.wlappservices.IServiceResponseNotification;
import com.solrelio.wlappservices.ServiceManager;
import com.solrelio.wlappservices.ServiceProxy;
import com.solrelio.wlappservices.ServiceRequest;
import com.solrelio.wlappservices.ServiceResponse;

import hr.zalritro.arthur.common.App;
import hr.zalritro.arthur.common.EngineTrace;
import hr.zalritro.arthur.common.StartTest;
import hr.zalritro.arthur.common.plugins.Plugins;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The navigation service that the app serves to the WebLink host, answered from the engine's replies. */
@RunWith(RobolectricTestRunner.class)
@Config(application = WeblinkHost.App.class)
public class WeblinkServiceTest {
    /**
     * Place fixtures as the engine returns them; HOME is the route's first place and PLACE its
     * last, so a GET of the route reports Home as its origin.
     */
    static final String PLACE = "{\"name\":\"Office\",\"latitude\":45.81,\"longitude\":15.98,\"formatted\":[\"Office\",\"Ilica 1\"]}";
    static final String HOME = "{\"name\":\"Home\",\"latitude\":45.8,\"longitude\":15.9,\"formatted\":[\"Home\",\"Vukovarska 2\"]}";
    static final String ADVICE = "{\"advice_type\":1,\"dtg\":300,\"ttg\":30}";
    /**
     * ROUTE is a JSON member fragment, not an object, so it is appended after the status in an
     * engine reply; its total_dist 5000 is what routeDistance reports, and its one subtrip with
     * one advice yields one maneuver in the instructions.
     */
    static final String ROUTE = "\"route\":{\"total_dist\":5000,\"total_time\":600,\"places\":[" + HOME + "," + PLACE
            + "],\"subtrips\":[{\"distance\":5000,\"duration\":600,\"advices\":[" + ADVICE + "]}]}";

    App app;
    ServiceProxy service;
    /**
     * Set only by the response callbacks in send; null means neither callback has run yet.
     */
    String answer;

    @Before
    public void connect() throws Exception {
        app = StartTest.start();
        WeblinkHost.connect();
        // service is set only from onServiceFound, so the assertNotNull below fails the setup
        // unless the proxy was found by the time this call returns.
        ServiceManager.b().a(WeblinkService.NAME, new IServiceDiscoveryNotification() {
            @Override public void onServiceDiscoveryCompleted(int count) {}
            @Override public void onServiceDiscoveryFailed(EServiceDiscoveryErrorCode error) {}
            @Override public boolean onServiceFound(ServiceProxy proxy, int index) {
                service = proxy;
                return false;
            }
        });
        assertNotNull(service);
    }

    @After
    public void disconnect() {
        // Disconnecting and then reporting the activity destroyed to Plugins undoes what connect
        // set up.
        WeblinkHost.disconnect();
        Plugins.getInstance().onActivityDestroyed(app);
    }

    /** The host sends a request; what the service answered (or "failed ...") is in answer. */
    void send(ERequestMethod method, String path, String body) {
        // Cleared first so that a request the service has not yet answered leaves null here rather
        // than the previous reply.
        answer = null;
        ServiceRequest request = new ServiceRequest();
        request.h(method);
        // Only requests with a body set one; the GET and DELETE requests here pass null.
        if (body != null) request.f(body.getBytes());
        service.e(path, request, new IServiceResponseNotification() {
            @Override public void onRequestFailed(ServiceRequest r, EServiceErrorCode error, ServiceResponse response) {
                // A failure becomes "failed " plus the error code and any response body, the form
                // the tests match with equals or startsWith.
                answer = "failed " + error + (response == null ? "" : " " + new String(response.b()));
            }
            @Override public void onResponseReceived(ServiceRequest r, ServiceResponse response) {
                answer = new String(response.b());
            }
        });
        // Requests that depend on the engine are still unanswered after this; their answer is only
        // filled once WeblinkHost.answer supplies the engine's reply.
        WeblinkHost.idle();
    }

    @Test
    public void theServiceAnswersTheHostFromTheEnginesReplies() throws Exception {
        // The search string goes out as an engine search, and the service returns the places of
        // the search reply as a bare JSON array.
        send(ERequestMethod.GET, "destinations?searchString=Ilica+1", null);
        WeblinkHost.answer("search", "\"places\":[" + PLACE + "]");
        assertEquals("Office", new JSONArray(answer).getJSONObject(0).getString("name"));

        // Origin and destination are "lat lon" strings; the reply wraps the route in a routes
        // array whose routeID the later requests address.
        send(ERequestMethod.POST, "route", "{\"origin\":\"45.8 15.9\",\"destination\":\"45.81 15.98\"}");
        WeblinkHost.answer("set_route", ROUTE);
        JSONObject route = new JSONObject(answer).getJSONArray("routes").getJSONObject(0);
        String id = route.getString("routeID");
        assertEquals(5000, route.getInt("routeDistance"));

        // Reading the stored route and its instructions needs no engine reply: both come from the
        // route kept after set_route.
        send(ERequestMethod.GET, "route/" + id, null);
        assertEquals("Home", new JSONObject(answer).getJSONObject("origin").getString("name"));
        send(ERequestMethod.GET, "route/" + id + "/instructions", null);
        JSONObject leg = new JSONObject(answer).getJSONArray("routeLegs").getJSONObject(0);
        assertEquals(1, leg.getJSONArray("maneuvers").length());

        // Starting and ending guidance each wait for the engine's reply; ending reports routeID
        // "default" rather than the id of the route that was started.
        send(ERequestMethod.POST, "guidance", "{\"routeID\":\"" + id + "\"}");
        WeblinkHost.answer("start_navigation", "");
        assertEquals("GUIDANCE_STARTED", new JSONObject(answer).getString("guidanceAction"));
        send(ERequestMethod.DELETE, "guidance", null);
        WeblinkHost.answer("end_navigation", "");
        assertEquals("default", new JSONObject(answer).getString("routeID"));

        // Deleting answers with the deleted id, and the route is gone afterwards, so reading it
        // again fails with InvalidArgument.
        send(ERequestMethod.DELETE, "route/" + id, null);
        assertEquals(id, new JSONObject(answer).getString("routeID"));
        send(ERequestMethod.GET, "route/" + id, null);
        assertTrue(answer, answer.startsWith("failed InvalidArgument"));
    }

    @Test
    public void aSearchByNameAndAddressIsATokenSearch() throws Exception {
        // The search string is the URL-encoded name=Zoo&address=Maksimirska; the trace shows these
        // sent as POI and street, and the reply the service waits for is a token_search rather
        // than a plain search.
        send(ERequestMethod.GET, "destinations?searchString=name%3DZoo%26address%3DMaksimirska", null);
        assertTrue(EngineTrace.text().contains("{\"POI\":\"Zoo\",\"street\":\"Maksimirska\"}"));
        WeblinkHost.answer("token_search", "\"places\":[" + PLACE + "]");
        assertEquals("Office", new JSONArray(answer).getJSONObject(0).getString("name"));
    }

    @Test
    public void startingAnotherStoredRouteReportsItSelected() throws Exception {
        send(ERequestMethod.POST, "route", "{\"origin\":\"45.8 15.9\",\"destination\":\"45.81 15.98\"}");
        WeblinkHost.answer("set_route", ROUTE);
        String first = new JSONObject(answer).getJSONArray("routes").getJSONObject(0).getString("routeID");
        send(ERequestMethod.POST, "route", "{\"origin\":\"45.8 15.9\",\"destination\":\"45.81 15.98\"}");
        WeblinkHost.answer("set_route", ROUTE);
        // The lambda appends each data array it is handed to events; it is registered only after
        // both routes exist, and the assertion expects exactly one event.
        StringBuilder events = new StringBuilder();
        service.d("route", (path, data) -> events.append(new String(data)));

        // Guidance on the first, older route makes the engine set that route again; the single
        // event is ROUTE_SELECTED with the first id written as a bare value, not a quoted string.
        send(ERequestMethod.POST, "guidance", "{\"routeID\":\"" + first + "\"}");
        WeblinkHost.answer("set_route", ROUTE);
        assertEquals("{\"routeEvent\":\"ROUTE_SELECTED\",\"routeID\":" + first + "}", events.toString());
    }

    @Test
    public void anUnknownRouteResourceFails() throws Exception {
        send(ERequestMethod.POST, "route", "{\"origin\":\"45.8 15.9\",\"destination\":\"45.81 15.98\"}");
        WeblinkHost.answer("set_route", ROUTE);
        String id = new JSONObject(answer).getJSONArray("routes").getJSONObject(0).getString("routeID");
        // map is not a route resource the service serves, so the request fails with
        // InvalidArgument and no response body.
        send(ERequestMethod.GET, "route/" + id + "/map", null);
        assertEquals("failed InvalidArgument", answer);
    }
}
