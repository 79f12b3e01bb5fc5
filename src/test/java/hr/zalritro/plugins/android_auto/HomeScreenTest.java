/*
 * Covers the main car screen: it asks the engine for its items, lists home, work and
 * engine-defined buttons, opens search for a navigate intent with a query or an unset home, and
 * shows a gate message when the engine reports the app not configured or location permission is
 * denied. Tests that expect the list call grantLocation before opening a session, and every test
 * closes its sessions afterwards. The link registry marks the plugin's link active only while a
 * session is open.
 */
package hr.zalritro.plugins.android_auto;

import static hr.zalritro.plugins.android_auto.CarHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;

import androidx.car.app.CarContext;
import androidx.car.app.Session;
import androidx.car.app.SessionInfo;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.MessageTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.SearchTemplate;
import androidx.car.app.navigation.model.PlaceListNavigationTemplate;
import androidx.lifecycle.Lifecycle;

import hr.zalritro.arthur.common.carlink.CarLinks;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    /**
     * Both home and work get the PLACE fixture, plus one engine button whose method, favorites,
     * names the API call made when it is clicked.
     */
    static final String ITEMS = "{\"home\":" + PLACE + ",\"work\":" + PLACE
            + ",\"buttons\":[{\"title\":\"#favorites\",\"icon\":\"symbol.svg#i_star\",\"method\":\"favorites\"}]}";

    @After
    public void close() {
        closeAll();
    }

    /**
     * Granting both fine and coarse location is needed for the home list; with them denied the
     * gate message shows instead, as the last test checks.
     */
    static void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @Test
    public void theAndroidAutoLinkIsCurrentWhileTheSessionRuns() {
        String link = "hr.zalritro.plugins.android_auto.AndroidAutoPlugin";
        open(SessionInfo.DISPLAY_TYPE_MAIN);
        assertTrue(CarLinks.getInstance().isLinkActive(link));
        // After closing, no link is active at all, not just this plugin's.
        closeAll();
        assertFalse(CarLinks.getInstance().hasActiveLink());
    }

    @Test
    public void listsHomeWorkAndButtonsFromTheEngine() throws Exception {
        grantLocation();
        int mark = trace().length();
        Session session = open(SessionInfo.DISPLAY_TYPE_MAIN);
        // Opening reports carStateChanged(1, 1) to the engine, and the list shows as loading until
        // main_screen_items is answered.
        assertTrue(trace().substring(mark).contains("carStateChanged(1, 1)"));
        assertTrue(((PlaceListNavigationTemplate) shown(session)).isLoading());

        answerApi("main_screen_items", ITEMS);
        ItemList list = ((PlaceListNavigationTemplate) shown(session)).getItemList();
        // Home and work rows come first with titles from the app's own text keys, not the place
        // names; the engine's button follows with the title it gave.
        assertEquals(3, list.getItems().size());
        assertEquals("#carplay-home", ((Row) list.getItems().get(0)).getTitle().toString());
        assertEquals("#carplay-work", ((Row) list.getItems().get(1)).getTitle().toString());
        assertEquals("#favorites", ((Row) list.getItems().get(2)).getTitle().toString());

        ((Row) list.getItems().get(2)).getOnClickListener().onClick();
        // Clicking the button issues the favorites call, and its places reply pushes a
        // PlacesScreen.
        answerApi("favorites", "{\"places\":[" + PLACE + "]}");
        assertTrue(screens(session).getTop() instanceof PlacesScreen);
    }

    @Test
    public void aNavigateIntentWithAQueryOpensItsSearchOverHome() {
        grantLocation();
        Session session = open(SessionInfo.DISPLAY_TYPE_MAIN,
                new Intent(CarContext.ACTION_NAVIGATE, Uri.parse("geo:0,0?q=pizza")));
        // The geo query q=pizza pushes a search over home, so the stack holds two screens.
        assertTrue(shown(session) instanceof SearchTemplate);
        assertEquals(2, screens(session).getStackSize());
    }

    @Test
    public void unsetHomeIsSetThroughSearch() throws Exception {
        grantLocation();
        Session session = open(SessionInfo.DISPLAY_TYPE_MAIN);
        // An empty items object leaves home unset, so its row shows the not-set text.
        answerApi("main_screen_items", "{}");
        Row home = (Row) ((PlaceListNavigationTemplate) shown(session)).getItemList().getItems().get(0);
        assertEquals("#home-not-set", home.getTexts().get(0).toString());

        home.getOnClickListener().onClick();
        shown(session);
        // Clicking the unset home opens a search that first loads recents; picking a recent sends
        // set_home_or_work with 0 as its second argument, as the home row was clicked.
        answerApi("get_recents", "{\"places\":[" + PLACE + "]}");
        ItemList recents = ((SearchTemplate) shown(session)).getItemList();
        ((Row) recents.getItems().get(0)).getOnClickListener().onClick();
        assertEquals(0, pending("set_home_or_work", null).getJSONArray("arguments").getInt(1));
        // Once the engine confirms, the search is gone and only the home screen is left.
        answer("set_home_or_work", null, "");
        assertEquals(1, screens(session).getStackSize());
    }

    @Test
    public void purchaseGateShowsItsMessage() throws Exception {
        grantLocation();
        Session session = open(SessionInfo.DISPLAY_TYPE_MAIN);
        // not_configured true replaces the list with a prompt message.
        answerApi("main_screen_items", "{\"not_configured\":true}");
        MessageTemplate prompt = (MessageTemplate) shown(session);
        assertEquals("#carplay-configure-prompt", prompt.getMessage().toString());

        // The prompt's second action ends the car app, leaving the session's lifecycle DESTROYED.
        prompt.getActions().get(1).getOnClickListener().onClick();
        assertEquals(Lifecycle.State.DESTROYED, session.getLifecycle().getCurrentState());
    }

    @Test
    public void withoutLocationPermissionTheGateShowsToo() throws Exception {
        // Even with full items from the engine, denied location permissions show the message
        // template instead of the list.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Session session = open(SessionInfo.DISPLAY_TYPE_MAIN);
        answerApi("main_screen_items", ITEMS);
        assertTrue(shown(session) instanceof MessageTemplate);
    }
}
