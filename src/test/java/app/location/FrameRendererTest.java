/*
 * Tests how phone and car-link locations reach the engine: each test rebuilds the frame scheduler
 * as a new process would, feeds a fix through Robolectric's LocationManager or a Plugins location
 * override, drains the main looper and reads the engine calls from EngineTrace.
 */
package app.location;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;

import hr.zalritro.arthur.common.EngineTrace;
import hr.zalritro.arthur.common.FrameScheduler;
import hr.zalritro.arthur.common.plugins.IPluginLocation;
import hr.zalritro.arthur.common.plugins.Plugins;

@RunWith(RobolectricTestRunner.class)
public class FrameRendererTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds a GPS fix with accuracy 5, which shows up as the fourth setLocation argument in the
     * traces checked below.
     */
    private static Location fix(double lat, double lon, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(time);
        location.setAccuracy(5);
        return location;
    }

    /**
     * Runs main-looper work due within 600 ms of simulated time, so posted and delayed location
     * work happens before the trace is read.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /** A new app process: FrameScheduler is made again, and with it the renderer. */
    static void newProcess() throws Exception {
        // Clears the private singleton by reflection so that getInstance below builds a new
        // scheduler instead of returning the old one.
        Field instance = FrameScheduler.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        FrameScheduler.getInstance();
    }

    /** Made at the app's start, before the user allowed the location; the fix comes after. */
    @Test
    public void aPhoneFixReachesTheEngineOnceThePermissionIsGranted() throws Exception {
        EngineTrace.clear();
        // The restart comes before the permission is granted, so the renderer has to pick up the
        // grant later rather than at start-up.
        newProcess();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        idle();

        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix(45.815, 15.982, 1000));
        idle();

        String trace = EngineTrace.text();
        // Latitude and longitude are printed with six decimals, followed by the fix time 1000 and
        // accuracy 5.
        assertTrue(trace, trace.contains("setLocation(45.815000, 15.982000, 1000, 5,"));
        assertTrue(trace, trace.contains("setGpsStatus(1)"));
    }

    @Test
    public void aCarLinksLocationWinsOverThePhones() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        newProcess();
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix(45.815, 15.982, 1000));
        Location car = fix(48.2, 16.37, 2000);
        Plugins.getInstance().setLocationOverride(new IPluginLocation() {
            public int externalLocationType() { return 0; }
            public Location getLocation() { return car; }
            public boolean hasLocation() { return true; }
            public long locationTimestamp() { return car.getTime(); }
            public void startLocationUpdates(int primary) { }
            public void stopLocationUpdates() { }
        });
        // The trace is cleared after the phone fix is simulated, so only what the engine gets
        // during idle counts; finally removes the override so it does not stay in the Plugins
        // singleton for later tests.
        try {
            EngineTrace.clear();
            idle();
        } finally {
            Plugins.getInstance().setLocationOverride(null);
        }
        String trace = EngineTrace.text();
        assertTrue(trace, trace.contains("setLocation(48.200000, 16.370000, 2000,"));
        // The phone's fix at 45.815 must not be sent at all while the override has a location.
        assertFalse(trace, trace.contains("setLocation(45.815000"));
    }
}
