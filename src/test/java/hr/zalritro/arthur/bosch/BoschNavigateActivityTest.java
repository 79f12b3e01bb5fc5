/*
 * Checks that a head-unit navigation intent handled by BoschNavigateActivity becomes a
 * try_navigate_to request to the engine, with its address fields carried over.
 */
package hr.zalritro.arthur.bosch;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import hr.zalritro.arthur.common.EngineTrace;
import hr.zalritro.arthur.common.StartTest;

@RunWith(RobolectricTestRunner.class)
public class BoschNavigateActivityTest {
    private static final String EXTRA = "com.bosch.myspin.EXTRA_NAVIGATION_DESTINATION_";

    @Test
    public void headUnitDestinationGoesToTheEngine() throws Exception {
        StartTest.start();
        EngineTrace.clear();
        Location location = new Location("mySPIN");
        location.setLatitude(45.815);
        location.setLongitude(15.9819);
        // Each extra's key is the EXTRA prefix plus a field name; the city has spaces around it.
        Intent intent = new Intent("com.bosch.myspin.action.INITIATE_NAVIGATION")
                .putExtra(EXTRA + "LOCATION", location)
                .putExtra(EXTRA + "CITY", " Zagreb ")
                .putExtra(EXTRA + "POSTCODE", "10000");

        // The activity is already finishing after create; the idle that follows lets its request
        // reach the engine.
        assertTrue(Robolectric.buildActivity(BoschNavigateActivity.class, intent).create().get().isFinishing());
        BoschCarlinkTest.idle();
        String trace = EngineTrace.text();
        assertTrue(trace, trace.contains("\"action\":\"try_navigate_to\""));
        // The city arrives trimmed, and the postcode arrives under the key PLZ.
        assertTrue(trace, trace.contains("\"city\":\"Zagreb\""));
        assertTrue(trace, trace.contains("\"PLZ\":\"10000\""));
        assertTrue(trace, trace.contains("\"latitude\":45.815"));
    }
}
