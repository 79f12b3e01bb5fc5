package hr.zalritro.plugins.android_auto;

import static hr.zalritro.plugins.android_auto.CarHost.*;
import static org.junit.Assert.*;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import androidx.car.app.AppManager;
import androidx.car.app.Session;
import androidx.car.app.SessionInfo;
import androidx.car.app.SurfaceCallback;
import androidx.car.app.SurfaceContainer;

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
        int mark = trace().length();
        Session session = open(SessionInfo.DISPLAY_TYPE_MAIN);
        SurfaceCallback map = session.getCarContext().getCarService(AppManager.class).getSurfaceCallback();
        map.onSurfaceAvailable(new SurfaceContainer(new Surface(new SurfaceTexture(false)), 800, 480, 160));
        idle();
        assertTrue(trace().substring(mark).contains("createRenderer("));

        map.onScroll(10, 5);
        assertEquals(10, pending("android_auto_api", "map_pan").getJSONArray("arguments").getDouble(1), 0);
        assertFalse(Utils.isTracking());
    }

    @Test
    public void carLinksLoadsTheAndroidAutoLink() {
        assertTrue(CarLinks.getInstance().isPluginLoaded("hr.zalritro.plugins.android_auto.AndroidAutoPlugin"));
    }
}
