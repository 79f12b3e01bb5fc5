/*
 * Robolectric tests of the settings screens. @Before grants location, opens a main-display
 * session, answers the home screen's items, opens settings through the first action of the home
 * template's action strip and answers the voice list. Each test then flips rows and checks the
 * JSON arguments of the pending request that the flip queued.
 */
package hr.zalritro.plugins.android_auto;

import static hr.zalritro.plugins.android_auto.CarHost.*;
import static org.junit.Assert.*;

import androidx.car.app.Session;
import androidx.car.app.SessionInfo;
import androidx.car.app.model.Item;
import androidx.car.app.model.ListTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.SearchTemplate;
import androidx.car.app.navigation.model.PlaceListNavigationTemplate;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    Session session;

    @Before
    public void openSettings() throws Exception {
        HomeScreenTest.grantLocation();
        session = open(SessionInfo.DISPLAY_TYPE_MAIN);
        answerApi("main_screen_items", HomeScreenTest.ITEMS);
        ((PlaceListNavigationTemplate) shown(session)).getActionStrip().getActions().get(0).getOnClickListener().onClick();
        // There are two voices and only v1 is marked selected. This is why the first settings row
        // is expected to read "Anna".
        answer("get_installed_voices", null, "\"voices\":[{\"id\":\"v1\",\"name\":\"Anna\",\"language\":\"en\",\"selected\":true},"
                + "{\"id\":\"v2\",\"name\":\"Ivo\",\"language\":\"hr\"}]");
    }

    @After
    public void close() {
        closeAll();
    }

    static Row row(List<Item> items, int index) {
        // Throws ClassCastException when the item at index is not a Row, for example a grid item.
        return (Row) items.get(index);
    }

    List<Item> rows() {
        // The shown template is read again on each call, so after a push or pop the rows belong to
        // the new top screen. That screen must show a ListTemplate.
        return ((ListTemplate) shown(session)).getSingleList().getItems();
    }

    @Test
    public void routeAndAudioTogglesReachTheEngine() throws Exception {
        row(rows(), 1).getOnClickListener().onClick();
        // The route toggles are only checked after this reply arrives. A mask of 4 is expected to
        // check row 1.
        answer("get_route_settings", null, "\"avoid_mask\":4");
        assertTrue(row(rows(), 1).getToggle().isChecked());
        row(rows(), 0).getToggle().getOnCheckedChangeListener().onCheckedChange(true);
        assertEquals("[0,5]", pending("set_route_settings", null).getJSONArray("arguments").toString());

        screens(session).pop();
        row(rows(), 2).getOnClickListener().onClick();
        answer("get_setting", "audio_alert", "\"value\":{\"speed\":2}");
        // A mute_guidance value of 0 is expected to leave row 0 checked. Unchecking row 0 below is
        // expected to send mute_guidance [true].
        answer("get_setting", "mute_guidance", "\"value\":0");
        List<Item> audio = rows();
        assertTrue(row(audio, 0).getToggle().isChecked());
        assertTrue(row(audio, 1).getToggle().isChecked());
        row(audio, 2).getToggle().getOnCheckedChangeListener().onCheckedChange(true);
        assertEquals("[2,2]", pending("set_audio_alerts", null).getJSONArray("arguments").toString());
        row(audio, 0).getToggle().getOnCheckedChangeListener().onCheckedChange(false);
        assertEquals("[true]", pending("mute_guidance", null).getJSONArray("arguments").toString());
    }

    @Test
    public void chosenVoiceIsSetAndSettingsClose() throws Exception {
        assertEquals("Anna", row(rows(), 0).getTexts().get(0).toString());
        row(rows(), 0).getOnClickListener().onClick();
        SearchTemplate voices = (SearchTemplate) shown(session);
        // "hr" occurs only in v2's fields, not in "Anna" or "en", so exactly one row is expected.
        voices.getSearchCallback().onSearchTextChanged("hr");
        // The template is fetched again because the search screen may have been redrawn after its
        // text changed.
        List<Item> matching = ((SearchTemplate) shown(session)).getItemList().getItems();
        assertEquals(1, matching.size());

        row(matching, 0).getOnClickListener().onClick();
        assertEquals("[\"v2\"]", pending("set_voice", null).getJSONArray("arguments").toString());
        // Picking a voice is expected to close both the voice list and settings, which leaves
        // HomeScreen on top.
        assertTrue(screens(session).getTop() instanceof HomeScreen);
    }
}
