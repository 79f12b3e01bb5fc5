/*
 * Drives the main car screen session. onCreateScreen sets up the native screen and the map surface
 * callback, registers this object as a lifecycle observer, pushes HomeScreen and then sends the
 * launch intent through onNewIntent, the same path later intents take. A START_APP intent only
 * cancels a notification. A navigate intent with a geo URI either starts route calculation to its
 * coordinates or, when no usable coordinates are found, opens a search with its q= text. Lifecycle
 * events are forwarded to serviceCreated, serviceStarted, serviceStopped and serviceDestroyed,
 * which keep the static AppInForeground flag, the native car state and the current car link in
 * step.
 */
package hr.zalritro.plugins.android_auto;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.car.app.AppManager;
import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.ScreenManager;
import androidx.car.app.Session;
import androidx.core.app.NotificationManagerCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import app.navigation.EasyApiClient;
import app.navigation.Place;
import app.navigation.Route;
import app.navigation.RouteResponse;

import hr.zalritro.arthur.common.Natives;
import hr.zalritro.arthur.common.carlink.CarLinks;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Session for the main car screen. It listens to the lifecycle, handles incoming
 * intents and hands out the initial screen, which is the home screen.
 */
public class AndroidAutoAppSession extends Session implements LifecycleEventObserver
{
    /** Whether the app is currently in foreground. */
    static boolean AppInForeground;

    private static final String TAG = "AndroidAutoAppService";

    //------------------------------------------------------------------
    // Methods for interacting with the host
    //------------------------------------------------------------------

    /** Navigate to the location specified for Android Auto. */
    private boolean startNavigation(String coordinates)
    {
        // Returning false here, as for malformed or zero coordinates below, lets onNewIntent fall
        // back to the q= search.
        if( coordinates == null || coordinates.length() == 0)
            return false;

        // Only the part before the first ';' is used, so for "45.81,15.98;u=10" the split yields
        // ["45.81", "15.98"], giving lat 45.81 and lon 15.98.
        String[] latlon = coordinates.split(";")[0].split(",");
        if( latlon.length != 2 )
            return false;

        float lat = Float.parseFloat(latlon[0]);
        float lon = Float.parseFloat(latlon[1]);
        // A 0,0 position counts as no coordinates, so "geo:0,0?q=cafe" goes on to a search for
        // "cafe".
        if( lon == 0.0f && lat == 0.0f )
            return false;

        // Place.of takes longitude first. The result arrives asynchronously in this callback,
        // after startNavigation has already returned true.
        Utils.api().calculateAlternatives(Place.of(lon, lat), true, (status, dummy) -> {
            RouteResponse route = (RouteResponse)dummy;

            final CarContext ctx = getCarContext();
            ScreenManager screenManager = ctx.getCarService(ScreenManager.class);
            // Popping to the root first leaves the new screen directly above the home screen,
            // whatever was stacked before.
            screenManager.popToRoot();
            if (status == 0) {
                screenManager.push(new RouteSelectScreen(ctx, route));
            } else {
                // On a nonzero status the error title and description carried by the response are
                // macro-expanded and shown instead of a route list.
                String title = Utils.expandMacro(route.errorTitle);
                String msg = Utils.expandMacro(route.errorDescription);
                screenManager.push(new MessageScreen(ctx, title, msg));
            }
        });

        return true;
    }

    @Override
    public void onCarConfigurationChanged(@NonNull Configuration newConfiguration)
    {
        super.onCarConfigurationChanged(newConfiguration);
        int darkthemeflags = newConfiguration.uiMode & Configuration.UI_MODE_NIGHT_MASK;

        int mode;
        // NIGHT_NO maps to 1 and NIGHT_YES to 2. UNDEFINED, and any other value through the
        // default label that falls into the same case, maps to 0.
        switch( darkthemeflags ) {
            case Configuration.UI_MODE_NIGHT_NO:
                mode = 1;
                break;

            case Configuration.UI_MODE_NIGHT_YES:
                mode = 2;
                break;

            default:
            case Configuration.UI_MODE_NIGHT_UNDEFINED:
                mode = 0;
                break;
        }

        Utils.api().setDisplayMode(mode, (s) -> Log.d(TAG, "display mode changed"));
    }

    @Override
    public @NonNull Screen onCreateScreen(@NonNull Intent intent)
    {
        Log.d(TAG, "onCreateScreen");
        AppInForeground = true;
        Configuration config = getCarContext().getResources().getConfiguration();

        Log.d(TAG, "screen (" + config.screenWidthDp + " x " + config.screenHeightDp + ", dpi = " + config.densityDpi + ")");
        // Runs before the surface callback is built, because that callback's constructor looks up
        // the ScreenData matching the same FLAGS and logs an error when none exists.
        Utils.createScreen(AndroidAutoSurfaceView.FLAGS, config.screenWidthDp, config.screenHeightDp, config.densityDpi);

        AppManager appManager = getCarContext().getCarService(AppManager.class);
        appManager.setSurfaceCallback(new AndroidAutoSurfaceView(AndroidAutoSurfaceView.FLAGS));

        // The observer is added only here, and a lifecycle observer is brought up to the current
        // state when added, so it still receives ON_CREATE and ON_START.
        getLifecycle().addObserver(this);

        ScreenManager screenManager = getCarContext().getCarService(ScreenManager.class);
        screenManager.push(new HomeScreen(getCarContext()));

        // The launch intent is handled after HomeScreen is pushed, so a search screen opened from
        // it sits above the home screen.
        onNewIntent(intent);

        // Returns whatever is on top, which is SearchScreen when the launch intent carried a
        // query, and HomeScreen otherwise.
        return screenManager.getTop();
    }

    @Override
    public void onNewIntent(@NonNull Intent intent)
    {
        Log.d(TAG, "onNewIntent");
        if( "START_APP".equals(intent.getAction()) ) {
            Log.i(TAG, "app started");
            // Cancel the notification that we sent.
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getCarContext());
            // Cancels the notification with id 44.
            notificationManager.cancel(44);
        } else if( CarContext.ACTION_NAVIGATE.equals(intent.getAction()) ) {
            final Uri data = intent.getData();
            if( data != null && data.getScheme().equals("geo") ) {
                String datastr = intent.getDataString();
                int end = datastr.indexOf('?');
                if( end < 0 )
                    end = datastr.length();
                // substring(4, end) skips the four characters "geo:" and stops before any '?'
                // query, so "geo:45.8,15.9?q=x" passes "45.8,15.9".
                if( startNavigation(datastr.substring(4, end)) )
                    return;  // do not search if we poked a place

                // getQuery returns the decoded query, and URLDecoder decodes it again, so
                // "q=coffee+shop" searches for "coffee shop".
                final String query2 = data.getQuery();
                if( query2 != null && query2.startsWith("q=") ) {
                    try {
                        String searchtext = URLDecoder.decode(query2.substring(2), "UTF-8");

                        final CarContext ctx = getCarContext();
                        ScreenManager screenManager = ctx.getCarService(ScreenManager.class);
                        screenManager.push(new SearchScreen(ctx, "#maps-search-placeholder", searchtext));
                    } catch( UnsupportedEncodingException ex ) {
                        // bad string, ignore it then
                    }
                }
            } else {
                Log.e(TAG, "onNewIntent - no data or not a geo scheme");
            }
        }
    }

    //------------------------------------------------------------------
    // Lifecycle methods
    //------------------------------------------------------------------

    @Override
    public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event)
    {
        // Only these four events are handled; ON_RESUME, ON_PAUSE and ON_ANY are ignored.
        switch( event ) {
            case ON_CREATE:
                serviceCreated();
                break;

            case ON_START:
                serviceStarted();
                break;

            case ON_STOP:
                serviceStopped();
                break;

            case ON_DESTROY:
                serviceDestroyed();
                break;
        }
    }

    /** Service has been created. */
    void serviceCreated()
    {
        Log.d(TAG, "serviceCreated");
        // The notifications handler is created here because serviceStarted and serviceDestroyed
        // later reach it through NotificationsHandler.instance().
        NotificationsHandler.create(getCarContext());
        // Looks up the loaded link by the fully qualified name of AndroidAutoPlugin and makes it
        // current until serviceDestroyed clears it.
        CarLinks.getInstance().setCurrentLink(CarLinks.getInstance().getLoadedLink("hr.zalritro.plugins.android_auto.AndroidAutoPlugin"));
    }

    /** Service has been destroyed. */
    public void serviceDestroyed()
    {
        NotificationsHandler.instance().destroy();
        // Sends the same native state as serviceStopped, so a destroy without a prior stop still
        // reports the car state as off.
        Natives.carStateChanged(1, 0);
        CarLinks.getInstance().setCurrentLink(null);

        Utils.DEMO_MODE = false;
    }

    /** Service was started, ready for foreground operation. */
    void serviceStarted()
    {
        AppInForeground = true;
        Natives.carStateChanged(1, 1);

        EasyApiClient api = Utils.api();
        // The active route is fetched asynchronously, and the handler is updated only when the
        // call succeeds and a route exists.
        api.getActiveRoute((status, dummy) -> {
            Route route = (Route)dummy;
            if( status == 0 && route != null) {
                // restart guidance & current guidance update
                NotificationsHandler.instance().routeChanged(route);
            }
        });
    }

    /** Service was stopped (moved into background), did not destroy yet. */
    void serviceStopped()
    {
        Natives.carStateChanged(1, 0);
        AppInForeground = false;
    }
}
