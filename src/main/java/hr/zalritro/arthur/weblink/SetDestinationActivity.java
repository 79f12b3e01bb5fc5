/*
 * Receives destination URIs with the "mireodaf" scheme and stores or clears a destination in the
 * "daf" shared preferences. onCreate sets a result code with a message and finishes at once.
 * checkDestination, which DafVehicleIdService runs each second, reads the stored point, clears it
 * and asks WeblinkService.api() to navigate there. The longitude, latitude and name keys are the
 * state the activity and the check share, and the static synchronized methods all lock on the
 * class.
 */
package hr.zalritro.arthur.weblink;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import app.navigation.Place;

import hr.zalritro.arthur.common.AppClass;
import hr.zalritro.arthur.wlcommon.WeblinkService;

public class SetDestinationActivity extends Activity {

    private static final String TAG = "SetDestinationActivity";

    /**
     * apply writes to disk in the background, but the in-memory preferences change at once, so the
     * next contains("longitude") already sees the key removed.
     */
    private static synchronized void clearAddress() {
        Context ctx = AppClass.getInstance();
        SharedPreferences pref = ctx.getSharedPreferences("daf",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove("longitude");
        editor.remove("latitude");
        editor.remove("name");
        editor.apply();
    }

    private static synchronized void writeAddress(float longitude, float latitude, String address) {
        Context ctx = AppClass.getInstance();
        SharedPreferences pref = ctx.getSharedPreferences("daf",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putFloat("longitude", longitude);
        editor.putFloat("latitude", latitude);
        // A null address removes the "name" key, since putString with null acts like remove.
        editor.putString("name",address);
        editor.apply();
    }

    /**
     * The point is cleared before navigateTo, so each stored destination is sent once even if
     * navigation fails, which is only logged. Example: longitude 16.0, latitude 45.8 and name
     * "Home" become Place.of(16.0, 45.8) named "Home". The next check then returns at contains.
     */
    static synchronized void checkDestination() {

        Context ctx = AppClass.getInstance();
        SharedPreferences pref = ctx.getSharedPreferences("daf", Context.MODE_PRIVATE);
        if (!pref.contains("longitude")) {
            return;
        }

        float longitude = pref.getFloat("longitude", 0);
        float latitude = pref.getFloat("latitude", 0);

        // (0, 0) counts as no destination and is left stored.
        if (latitude == 0 && longitude == 0) {
            return;
        }

        // A missing name, for example one written from a URI without a name parameter, gives "".
        String name = pref.getString("name", "");

        Place dest = Place.of(longitude, latitude);
        dest.name  = name;
        clearAddress();
        WeblinkService.api().navigateTo(dest, false, (errorCode, arg) -> {
            if (errorCode == 0) {
                Log.d(TAG, "navigateTo succeeded");
            } else {
                Log.e(TAG, "navigateTo failed s: " + errorCode);
            }
        });

    }

    private void processIntent(Intent intent) {

        if (intent == null) {
            Log.e(TAG, "intent is null");
            setResult(-1,new Intent().putExtra("message", "intent is null"));
            return;
        }
        Uri uri = intent.getData();
        Log.d(TAG, "URI: " + uri);
        if (null != uri && "mireodaf".equals(uri.getScheme())) {
            String host = uri.getHost();
            if ("destination".equals(host)) {
                try {
                    // A missing parameter gives null, and Float.parseFloat then throws, as it does
                    // for non-numeric text. Both cases end in -4 with the exception message.
                    float latitude = Float.parseFloat(uri.getQueryParameter("latitude"));
                    float longitude = Float.parseFloat(uri.getQueryParameter("longitude"));

                    if (latitude == 0  && longitude == 0) {
                        Log.e(TAG, "onCreate - wrong longitude and latitude");
                        setResult(-3,new Intent().putExtra("message", "Wrong longitude and latitude"));
                        return;
                    }
                    String address = uri.getQueryParameter("name");
                    writeAddress(longitude,latitude, address);
                    setResult(0,new Intent().putExtra("message", "destination saved"));
                    return;

                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                    setResult(-4,new Intent().putExtra("message", e.getMessage()));
                    return;
                }
            } else if ("delete".equals(host)) {
                Log.d(TAG, "delete destination");
                clearAddress();
                setResult(0,new Intent().putExtra("message", "destination cleared"));
                return;
            } else {
                Log.e(TAG, "intent host is wrong");
                // An unknown host leaves any stored destination as it is.
                setResult(-5,new Intent().putExtra("message", "unknown command"));
            }
        } else {
            Log.e(TAG, "Unknown command");
            setResult(-2,new Intent().putExtra("message", "Unknown command"));
            // A URI that is missing or has another scheme also removes any stored destination.
            clearAddress();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        processIntent(getIntent());
        // The activity shows no UI; it finishes right after setting its result.
        finish();
    }
}
