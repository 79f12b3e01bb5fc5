package app.location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The renderer's location source: Google's fused provider when Google services are there, else
 * the phone's LocationManager (FrameRendererTest).
 */
@RunWith(RobolectricTestRunner.class)
public class FusedGpsReceiverTest {
    /**
     * The fused provider first checks the location settings with Google services; these, not signed
     * by Google, refuse, and with the phone's GPS on the receiver turns to it ('Device Only' mode).
     */
    @Test
    public void withGoogleServicesTheFusedProviderIsUsed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(gms);
        LocationManager locations = app.getSystemService(LocationManager.class);
        FrameRendererTest.newProcess();

        assertEquals(0, shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).size());
        for (int i = 0; i < 100 && shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).size());
    }
}
