/*
 * Checks that opening a main-display car session paints engine frames onto the car surface, that a
 * scroll gesture on that surface becomes a map_pan call to the engine, and that the car link
 * registry loads the plugin. Sessions come from CarHost and are all closed after each test.
 */
package hr.zalritro.plugins.android_auto;

import static hr.zalritro.plugins.android_auto.CarHost.*;
import static org.junit.Assert.*;

import androidx.car.app.AppManager;
import androidx.car.app.Session;
import androidx.car.app.SessionInfo;
import androidx.car.app.SurfaceCallback;

import hr.zalritro.arthur.common.carlink.CarLinks;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidAutoSurfaceViewTest {
    @After
    public void close() {
        closeAll();
    }

    @Test
    public void engineDrawsOnTheCarSurfaceAndGesturesPanTheMap() throws Exception {
        // mark limits the trace checks to what opening this session wrote.
        int mark = trace().length();
        Session session = open(SessionInfo.DISPLAY_TYPE_MAIN);
        SurfaceCallback map = session.getCarContext().getCarService(AppManager.class).getSurfaceCallback();
        assertTrue(trace().substring(mark).contains("pauseScreen("));
        assertTrue(trace().substring(mark).contains("paintFrame("));

        // A scroll of (10, 5) leaves a pending android_auto_api map_pan request whose second
        // argument is 10, and position tracking is off afterwards.
        map.onScroll(10, 5);
        assertEquals(10, pending("android_auto_api", "map_pan").getJSONArray("arguments").getDouble(1), 0);
        assertFalse(Utils.isTracking());
    }

    @Test
    public void carLinksLoadsTheAndroidAutoLink() {
        assertTrue(CarLinks.getInstance().isPluginLoaded("hr.zalritro.plugins.android_auto.AndroidAutoPlugin"));
    }
}
