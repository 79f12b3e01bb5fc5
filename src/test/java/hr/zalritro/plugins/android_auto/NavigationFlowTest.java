/*
 * Walks the navigation path on the main car display: search results lead to a preview of engine
 * route alternatives, choosing one starts guidance on a navigate screen, pushed advice fills that
 * screen's maneuver and trip, and an active route from the engine or a geo intent opens navigation
 * or a preview directly. Each test first opens a session with location granted and the home items
 * answered, so it starts from the filled home list. Engine replies go through CarHost, which
 * answers the newest unanswered request for the given action.
 */
package hr.zalritro.plugins.android_auto;

import static hr.zalritro.plugins.android_auto.CarHost.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.net.Uri;

import androidx.car.app.CarContext;
import androidx.car.app.Session;
import androidx.car.app.SessionInfo;
import androidx.car.app.model.Action;
import androidx.car.app.model.Row;
import androidx.car.app.model.SearchTemplate;
import androidx.car.app.navigation.NavigationManager;
import androidx.car.app.navigation.model.NavigationTemplate;
import androidx.car.app.navigation.model.PlaceListNavigationTemplate;
import androidx.car.app.navigation.model.RoutePreviewNavigationTemplate;
import androidx.car.app.navigation.model.RoutingInfo;

import app.navigation.Route;
import app.navigation.RouteResponse;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NavigationFlowTest {
    /**
     * Two alternatives under id alt1 ending at PLACE, one with total_dist 5000 and total_time 600
     * and one with 6000 and 550; the preview lists one item per entry in routes.
     */
    static final String ALTERNATIVES = "\"id\":\"alt1\",\"end\":" + PLACE
            + ",\"routes\":[{\"total_dist\":5000,\"total_time\":600},{\"total_dist\":6000,\"total_time\":550}]";

    Session session;

    @Before
    public void open() throws Exception {
        HomeScreenTest.grantLocation();
        session = CarHost.open(SessionInfo.DISPLAY_TYPE_MAIN);
        answerApi("main_screen_items", HomeScreenTest.ITEMS);
    }

    @After
    public void close() {
        closeAll();
    }

    @Test
    public void searchListsResultsAndPreviewsTheRoute() throws Exception {
        // The search action is the second in the home screen's action strip.
        Action search = ((PlaceListNavigationTemplate) shown(session)).getActionStrip().getActions().get(1);
        search.getOnClickListener().onClick();
        shown(session);
        // The search screen loads recents before taking a query; submitting office then waits for
        // the engine's search reply.
        answerApi("get_recents", "{\"history\":\"pizza\",\"places\":[]}");
        SearchTemplate template = (SearchTemplate) shown(session);
        template.getSearchCallback().onSearchSubmitted("office");
        answerApi("search", "{\"places\":[" + PLACE + "]}");

        Row result = (Row) ((SearchTemplate) shown(session)).getItemList().getItems().get(0);
        assertEquals("Office", result.getTitle().toString());
        result.getOnClickListener().onClick();
        // Clicking a result asks the engine for alternatives to it, and the preview lists both
        // routes of the reply.
        answer("calc_alternatives", null, ALTERNATIVES);
        RoutePreviewNavigationTemplate preview = (RoutePreviewNavigationTemplate) shown(session);
        assertEquals(2, preview.getItemList().getItems().size());
    }

    @Test
    public void routePreviewStartsNavigation() throws Exception {
        // The selection screen is pushed straight from a parsed reply, without going through
        // search.
        RouteResponse alternatives = RouteResponse.fromJson(new JSONObject("{" + ALTERNATIVES + "}"));
        screens(session).push(new RouteSelectScreen(session.getCarContext(), alternatives));
        RoutePreviewNavigationTemplate preview = (RoutePreviewNavigationTemplate) shown(session);
        // Selecting index 1 before navigating makes select_alternative carry 1 as its second
        // argument, with alt1 among its arguments.
        preview.getItemList().getOnSelectedListener().onSelected(1);
        preview.getNavigateAction().getOnClickListener().onClick();
        assertEquals(1, pending("select_alternative", "alt1").getJSONArray("arguments").getInt(1));

        answer("select_alternative", "alt1", "\"route\":" + ROUTE);
        // Above home only the navigate screen is left, two screens in all, and the alternatives
        // are cancelled in the engine.
        assertTrue(screens(session).getTop() instanceof NavigateScreen);
        assertEquals(2, screens(session).getStackSize());
        assertTrue(trace().contains("cancel_alternatives"));
    }

    @Test
    public void navigateScreenShowsThePushedManeuver() throws Exception {
        // The active route is set before the screen is pushed, and its only place, Office, becomes
        // the trip's destination.
        Utils.setActiveRoute(Route.fromJson(new JSONObject(ROUTE)));
        screens(session).push(new NavigateScreen(session.getCarContext()));
        // The advice notification gives the current step its cue from advice_text, and the test
        // expects maneuver type 9 for its advice_type of 1.
        push("android_auto_svc", 2, ADVICE);

        RoutingInfo info = (RoutingInfo) ((NavigationTemplate) shown(session)).getNavigationInfo();
        assertEquals("Turn right", info.getCurrentStep().getCue().toString());
        assertEquals(9, info.getCurrentStep().getManeuver().getType());
        NavigationManager navigation = session.getCarContext().getCarService(NavigationManager.class);
        assertEquals("Office", navigation.getTrip().getDestinations().get(0).getName().toString());

        // The end action is the third in the navigation action strip; once the engine confirms
        // end_navigation only the home screen is left.
        Action end = ((NavigationTemplate) shown(session)).getActionStrip().getActions().get(2);
        end.getOnClickListener().onClick();
        answer("end_navigation", null, "");
        assertEquals(1, screens(session).getStackSize());
    }

    @Test
    public void activeRouteFromTheEngineOpensNavigation() throws Exception {
        // A type 1 notification carrying an active route opens the navigate screen and puts the
        // navigation manager into navigating.
        push("android_auto_svc", 1, ROUTE);
        assertTrue(screens(session).getTop() instanceof NavigateScreen);
        assertTrue(session.getCarContext().getCarService(NavigationManager.class).isNavigating());
    }

    @Test
    public void geoIntentPreviewsTheRouteThere() throws Exception {
        // A geo URI with coordinates, unlike one with a q query, goes straight to an alternatives
        // request and a route selection screen.
        session.onNewIntent(new Intent(CarContext.ACTION_NAVIGATE, Uri.parse("geo:45.81,15.98")));
        answer("calc_alternatives", null, ALTERNATIVES);
        assertTrue(screens(session).getTop() instanceof RouteSelectScreen);
    }
}
