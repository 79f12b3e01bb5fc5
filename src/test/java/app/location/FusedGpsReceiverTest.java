package app.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import hr.zalritro.arthur.common.EngineTrace;

/**
 * The renderer's location source: Google's fused provider when Google services are there, else
 * the phone's LocationManager.
 */
@RunWith(RobolectricTestRunner.class)
public class FusedGpsReceiverTest {
    private Application app;
    private LocationManager locations;

    @Before
    public void phone() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        EngineTrace.clear();
    }

    @Test
    public void withoutGoogleServicesThePhoneGpsFeedsTheEngine() throws Exception {
        FrameRenderer renderer = new FrameRenderer(app);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.5);
        fix.setLongitude(16.25);
        fix.setTime(1700000000000L);
        shadowOf(locations).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        renderer.refresh();

        assertTrue(EngineTrace.text(), EngineTrace.text().contains("setLocation(45.500000, 16.250000, 1700000000000"));
    }

    @Test
    public void withGoogleServicesTheFusedProviderIsUsed() throws Exception {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(gms);
        new FrameRenderer(app);

        assertEquals(0, shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).size());
    }
}
