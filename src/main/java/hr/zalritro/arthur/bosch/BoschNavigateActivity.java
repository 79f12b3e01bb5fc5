/*
 * Handles mySPIN launch intents. A MAIN action starts the app's main activity, and an
 * INITIATE_NAVIGATION action becomes a Place built from the intent's coordinates and address
 * extras, which is passed to navigateTo. finish() is called on each path, so the activity shows no
 * UI.
 */
package hr.zalritro.arthur.bosch;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import hr.zalritro.arthur.common.App;

import app.navigation.Place;

public class BoschNavigateActivity extends Activity {
    private static final String TAG = "BoschNavigateActivity";

    /**
     * Absent or null extras become an empty string and present values are trimmed, so each address
     * field of the Place is non-null.
     */
    private String extractString(Intent intent, String name) {
        final String o = intent.hasExtra(name) ? intent.getStringExtra(name) : null;
        return o == null ? "" : o.trim();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        Intent intent = getIntent();
        if (intent == null) {
            Log.e(TAG, "onCreate : no calling INTENT");
            finish();
            return;
        }
        if ("com.bosch.myspin.action.MAIN".equals(intent.getAction())) {
            Log.e(TAG, "onCreate : MAIN");
            App.startMainActivity(this);
            finish();
        }
        // A MAIN intent also reaches this check; its action differs, so it finishes here and
        // returns before any Place is built.
        if (!"com.bosch.myspin.action.INITIATE_NAVIGATION".equals(intent.getAction())) {
            finish();
            return;
        }
        Place p = new Place();

        Location loc = (Location) intent.getParcelableExtra("com.bosch.myspin.EXTRA_NAVIGATION_DESTINATION_LOCATION");
        // Without a location extra, no coordinates are set here, and only the address fields below
        // describe the destination.
        if ( loc != null )
        {
            // Place takes longitude first.
            p.setCoordinates(loc.getLongitude(), loc.getLatitude());
        }
        else
        {
            Log.d(TAG, "received an address destination");
        }
        p.country = extractString(intent, "com.bosch.myspin.EXTRA_NAVIGATION_DESTINATION_COUNTRY");
        p.street = extractString(intent, "com.bosch.myspin.EXTRA_NAVIGATION_DESTINATION_STREET");
        p.houseNumber =extractString(intent, "com.bosch.myspin.EXTRA_NAVIGATION_DESTINATION_HOUSENO");
        p.city = extractString(intent, "com.bosch.myspin.EXTRA_NAVIGATION_DESTINATION_CITY");
        p.postalCode = extractString(intent, "com.bosch.myspin.EXTRA_NAVIGATION_DESTINATION_POSTCODE");
        p.name = extractString(intent, "com.bosch.myspin.EXTRA_NAVIGATION_DESTINATION_DESCRIPTION");
        // Uses the shared, lazily created client from BoschCarlink, the same one that receives
        // display-mode changes.
        BoschCarlink.zalritroApi().navigateTo(p, false, null);
        finish();
    }
}
